/*
 * Plain mutable holder for a running program's state, with the user id, user name and sequence id,
 * all ids kept as strings.
 */
package de.dortedex.lpsmanager;

/**
 * App-Speicher Objekt für das laufende Programm
 */
public class ProgramMemo {
    int     prgstate;
    String  userid;
    String  username;
    String  lpsid;

    // Konstruktor
    public ProgramMemo(int prgState, String userid, String username, String lpsid) {
        this.prgstate   = prgState;
        this.userid     = userid;
        this.username   = username;
        this.lpsid      = lpsid;
    }

    public int getPrgState()              { return prgstate; }
    public void setPrgState(int prgstate) {this.prgstate = prgstate; }

    public String getUserId()           { return userid; }
    public void setUserId(String userid) {this.userid = userid; }

    public String getUserName() { return username; }
    public void setUserName(String username) { this.username = username; }

    public String getLpsId() {return lpsid; }
    public void setLpsId(String lpsid) { this.lpsid = lpsid; }

    /**
     * Resets the state to 0 and the strings to empty rather than null, so the getters never return
     * null after this call.
     */
    public void clearProgramMemo() {
        this.prgstate   = 0;
        this.userid     = "";
        this.username   = "";
        this.lpsid      = "";
    }
}
