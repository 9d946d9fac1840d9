/*
 * Holds one therapy application record as plain fields, each with a getter and setter: id, user,
 * LPS, device, dosage, limit, the appexe and appesc values, start and end text, and a state value.
 * toString joins all of them into one "~"-separated line in constructor order.
 */
package de.dortedex.lpsmanager;

public class TherapyMemo {
    /**
     * Strings are stored as given. A "~" inside one of them would add extra separators to the
     * output of toString.
     */
    String app_start, app_end, applps, appdevice, appuser;
    int appid, appdosage, applimit, appexe, appesc, appstate;

    /**
     * The parameter order differs from the field declarations but matches the order in which
     * toString writes the values.
     */
    public TherapyMemo(int appid, String appuser, String applps, String appdevice, int appdosage, int applimit,
                       int appexe, int appesc, String app_start, String app_end, int appstate) {
        this.appid = appid;
        this.appuser = appuser;
        this.applps = applps;
        this.appdevice = appdevice;
        this.appdosage = appdosage;
        this.applimit = applimit;
        this.appexe = appexe;
        this.appesc = appesc;
        this.app_start = app_start;
        this.app_end = app_end;
        this.appstate = appstate;
    }

    public int getAppId() {
        return appid;
    }

    public void setAppId(int appid) {
        this.appid = appid;
    }

    public String getAppUser() {
        return appuser;
    }

    public void setAppUser(String appuser) {
        this.appuser = appuser;
    }

    public String getAppLps() {
        return applps;
    }

    public void setAppLps(String applps) {
        this.applps = applps;
    }

    public String getAppDevice() {
        return appdevice;
    }

    public void setAppDevice(String appdevice) {
        this.appdevice = appdevice;
    }

    public int getAppDosage() {
        return appdosage;
    }

    public void setAppDosage(int appdosage) {
        this.appdosage = appdosage;
    }

    public int getAppLimit() {
        return applimit;
    }

    public void setAppLimit(int applimit) {
        this.applimit = applimit;
    }

    public int getAppExe() {
        return appexe;
    }

    public void setAppExe(int appexe) {
        this.appexe = appexe;
    }

    public int getAppEsc() {
        return appesc;
    }

    public void setAppEsc(int appesc) {
        this.appesc = appesc;
    }

    public String getAppStart() {
        return app_start;
    }

    public void setAppStart(String app_start) {
        this.app_start = app_start;
    }

    public String getAppEnd() {
        return app_end;
    }

    public void setAppEnd(String app_end) {
        this.app_end = app_end;
    }

    public int getAppState() {
        return appstate;
    }

    public void setAppState(int appstate) {
        this.appstate = appstate;
    }

    /**
     * Ausgabe der LPS-Applikation als Zeichenkette mit "~" als Trennzeichen
     */
    public String toString() {
        String output;
        //Ablegen der Daten in der Zeichenkette
        output = appid + "~" + appuser + "~" + applps + "~" + appdevice + "~" + appdosage + "~" + applimit + "~" + appexe
                + "~" + appesc+ "~" + app_start + "~" + app_end + "~" + appstate;
        return output;
    }
}
