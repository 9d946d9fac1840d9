/*
 * Mutable record for one device, read and written only through plain accessors. It holds an id,
 * two pairs of version bytes, a current LPS id, an eight-slot table of further LPS ids, several
 * counters and a string. clearDeviceMemo puts every field into a defined starting state.
 */
package de.dortedex.lpsmanager;

public class DeviceMemo
{
    int device_id;
    byte device_version_major;
    byte device_version_minor;
    byte device_hardware_major;
    byte device_hardware_minor;
    int device_lpsid;
    /**
     * Fixed at eight slots and indexed with a byte by the accessors, so any index outside 0 to 7,
     * including a negative byte, throws ArrayIndexOutOfBoundsException.
     */
    int[] device_lpsid_list = new int[8];
    int device_dosage;
    int device_items;
    int device_used;
    int device_cancelled;
    String device_lps;

    public int getDeviceId(){ return( device_id ); }
    public void setDeviceId( int id) { device_id = id; }
    public byte getDeviceMajorV(){ return( device_version_major ); }
    public void setDeviceMajorV( byte version) { device_version_major = version; }
    public byte getDeviceMinorV(){ return( device_version_minor ); }
    public void setDeviceMinorV( byte version) { device_version_minor = version; }
    public byte getDeviceHardwareMajV(){ return( device_hardware_major ); }
    public void setDeviceHardwareMajV( byte version) { device_hardware_major = version; }
    public byte getDeviceHardwareMinV(){ return( device_hardware_minor ); }
    public void setDeviceHardwareMinV( byte version) { device_hardware_minor = version; }
    public int getDeviceLpsId(){ return( device_lpsid ); }
    public void setDeviceLpsId( int id){ device_lpsid = id; }
    public int getDeviceLpsIdItem( byte prg){ return( device_lpsid_list[prg] ); }
    public void setDeviceLpsIdItem(byte prg, int id ){ device_lpsid_list[prg] = id; }
    public int getDeviceDosage(){ return( device_dosage ); }
    public void setDeviceDosage( int dosage){ device_dosage = dosage; }
    public int getDeviceItems(){ return( device_items ); }
    public void setDeviceItems( int items){ device_items = items; }
    public int getDeviceUsed(){ return( device_used ); }
    public void setDeviceUsed( int used){ device_used = used; }
    public int getDeviceCancelled(){ return( device_cancelled ); }
    public void setDeviceCancelled( int cancelled){ device_cancelled = cancelled; }
    public String getDeviceLps(){ return( device_lps ); }
    public void setDeviceLps( String lps){ device_lps = lps; }

    /**
     * A fresh instance holds 0 in every number and null in device_lps. After this call the LPS ids
     * and counters are -1, the ids and versions 0 and the string empty, so a fresh object and a
     * cleared one are not equal in content.
     */
    public void clearDeviceMemo(){
        device_id = 0;
        device_version_major = 0;
        device_version_minor = 0;
        device_hardware_major = 0;
        device_hardware_minor = 0;
        device_lpsid = -1;
        device_dosage = -1;
        device_items = -1;
        device_used = -1;
        device_cancelled = -1;
        device_lps = "";
        for( byte i=0; i<8; i++){
            device_lpsid_list[i] = -1;
        }
    }
}
