/*
 * Holds a user id and name, an LPS id with dosage and limit, a device id and MAC, and an integer
 * state code as fields of an Application subclass, so they live as long as that object. Accessors
 * read and write the fields without any checks. Two clear methods reset either the three LPS
 * values alone or every field including the state.
 */
package de.dortedex.lpsmanager;

import android.app.Application;

public class GlobalData extends Application {

    /**
     * State codes are grouped by tens: 0 for clear, 1x for user editing, 2x for downloads and 30
     * for the device. setState accepts any int, not only these.
     */
    public static final int GLOBALSTATE_CLEAR = 0 ;
    public static final int GLOBALSTATE_EDITUSER_OK = 11 ;
    public static final int GLOBALSTATE_EDITUSER_SAVE = 10 ;
    public static final int GLOBALSTATE_EDITUSER_ERROR = 12 ;
    public static final int GLOBALSTATE_DOWNLOAD_NEW = 21 ;
    public static final int GLOBALSTATE_DOWNLOAD_OK = 20 ;
    public static final int GLOBALSTATE_DOWNLOAD_ERROR = 22 ;
    public static final int GLOBALSTATE_DEVICE_READY = 30 ;

    private int user_id;
    private String user_name;
    private int lps_id;
    private int lps_dosage;
    private int lps_limit;
    private int device_id;
    private String device_mac;

    private int state ;

    public int getUserId(){ return( user_id ); }
    public void setUserId( int user) { user_id = user; }

    public String getUserName(){ return( user_name ); }
    public void setUserName( String name) { user_name = name; }

    public int getLpsId(){ return( lps_id ); }
    public void setLpsId( int lps) { lps_id = lps; }

    public int getLpsDosage(){ return( lps_dosage ); }
    public void setLpsDosage( int dosage) { lps_dosage = dosage; }

    public int getLpsLimit(){ return( lps_limit ); }
    public void setLpsLimit( int limit) { lps_limit = limit; }

    public int getDeviceId(){ return( device_id ); }
    public void setDeviceId( int device)
    {
        device_id = device;
    }

    public String getDeviceMac(){ return( device_mac ); }
    public void setDeviceMac( String mac) { device_mac = mac; }

    public int getState(){ return( state ); }
    public void setState( int mState) { state = mState; }

    /**
     * Leaves user, device and state untouched.
     */
    public void clearTherapyData(){
        lps_id = 0;
        lps_dosage = 0;
        lps_limit = 0;
    }

    /**
     * After this, the state is GLOBALSTATE_CLEAR, and the strings become "" rather than the null a
     * fresh instance holds.
     */
    public void clearGlobalData(){
        user_id = 0;
        user_name = "";
        lps_id = 0;
        lps_dosage = 0;
        lps_limit = 0;
        device_id = 0;
        device_mac = "";
        state = GLOBALSTATE_CLEAR;
    }
}
