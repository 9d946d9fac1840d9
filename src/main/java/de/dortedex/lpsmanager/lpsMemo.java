/*
 * Plain data holder for one row of the lps table: one field per column, getters and setters, and a
 * toString that joins the values with "~". Fields are package-private, so classes in the same
 * package can also read and write them directly.
 */
package de.dortedex.lpsmanager;

// Diese Klasse beschreibt den Aufbau eines LPS-Eintrages der Datenbank
public class lpsMemo {

    // LPS-ID
    int lpsid;
    // Nutzername mit dem der Eintrag erstellt wurde
    String lpsuser;
    // Datum des Eintrags
    String lpsdate;
    // Gesamtdosierung aller Elemente zusammen
    int lpsdosage;
    // Gesamtdosierungsgrenze
    int lpslimit;
    // Kombination genutzter Elemente
    String lpselements;
    // Status des LPS-Eintrags
    int lpsstate;

    /**
     * Parameters follow the table's column order. Values are stored as given, without any checks,
     * so null strings are kept.
     */
    public lpsMemo(int lpsid, String lpsuser, String lpsdate, int lpsdosage, int lpslimit, String lpselements, int lpsstate ) {
        this.lpsid = lpsid;
        this.lpsuser = lpsuser;
        this.lpsdate = lpsdate;
        this.lpsdosage = lpsdosage;
        this.lpslimit = lpslimit;
        this.lpselements = lpselements;
        this.lpsstate = lpsstate;

    }

    public int getLpsid() {
        return lpsid;
    }

    public void setLpsid(int lpsid) {
        this.lpsid = lpsid;
    }

    public String getLpsuser() {
        return lpsuser;
    }

    public void setLpsuser(String lpsuser) {
        this.lpsuser = lpsuser;
    }

    public String getLpsdate() {
        return lpsdate;
    }

    public void setLpsdate(String lpsdate) {
        this.lpsdate = lpsdate;
    }

    public int getLpsdosage() {
        return lpsdosage;
    }

    public void setLpsdosage(int lpsdosage) {this.lpsdosage = lpsdosage;}

    public int getLpslimit() {
        return lpslimit;
    }

    public void setLpslimit(int lpslimit) {
        this.lpslimit = lpslimit;
    }

    public String getLpselements() {
        return lpselements;
    }

    public void setLpselements(String lpselements) {
        this.lpselements = lpselements;
    }

    public int getLpsstate() {return lpsstate;}

    public void setLpsstate(int lpsstate) {
        this.lpsstate = lpsstate;
    }

    @Override
    public String toString() {
        // State comes before the elements here, unlike the column order, and every value is
        // enclosed in "~". For example, user "u", id 3, date "d", dosage 10, limit 20, state 1 and
        // elements "AB" give "~u~3~d~10~20~1~AB~". Null strings appear as "null".
        String output = "~" + lpsuser + "~" + lpsid + "~" + lpsdate + "~" + lpsdosage + "~" +lpslimit + "~" + lpsstate + "~" + lpselements + "~";
        return output;
    }

}
