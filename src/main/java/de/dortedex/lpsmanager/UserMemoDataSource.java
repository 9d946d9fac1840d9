package de.dortedex.lpsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the three tables "user", "lps" and "application". Every method except the
 * constructor and close() uses the database field, which stays null until open() has been called.
 */
public class UserMemoDataSource {

    private static final String LOG_TAG = UserMemoDataSource.class.getSimpleName();

    public static final int THERAPY_SIZE = 30;

    // Datenbank
    private SQLiteDatabase database;
    private UserMemoDbHelper dbHelper;

    // Spalten der Tabellen
    private String[] usercolumns = { "_id", "username", "userkey", "userauth", "userstate" };
    private String[] lpscolumns = { "_id", "lpsuser", "lpsdate", "lpsdosage", "lpslimit", "lpselements", "lpsstate" };
    /**
     * The mapping methods find columns by name with getColumnIndex, so the order of names in these
     * arrays does not matter. A name left out of the projection gives index -1 in the mapper.
     */
    private String[] appcolumns = { "_id", "appuser", "applps", "appdevice", "appdosage", "applimit", "appexe", "appesc", "app_start", "app_end", "appesc", "appstate" };

    public UserMemoDataSource(Context context) {
        Log.d(LOG_TAG, "Unsere DataSource erzeugt jetzt den dbHelper.");
        // dbHelper erzeugt nun, falls notwendig, eine Datenbank und managed diese
        dbHelper = new UserMemoDbHelper(context);
    }

    /**
     * Must run before any query or write. getWritableDatabase() may create or upgrade the database
     * on first use, so the first call can be slow.
     */
    public void open() {
        Log.d(LOG_TAG, "Eine Referenz auf die Datenbank wird jetzt angefragt.");
        // Mit Hilfe des dbHelpers erhalten wir Zugriff auf unsere Datenbank
        database = dbHelper.getWritableDatabase();
        Log.d(LOG_TAG, "Datenbank-Referenz erhalten. Pfad zur Datenbank: " + database.getPath());
    }

    /**
     * Closing the helper also closes the database it handed out, so open() has to be called again
     * before further use.
     */
    public void close() {
        dbHelper.close();
        Log.d(LOG_TAG, "Datenbank mit Hilfe des DbHelpers geschlossen.");
    }

    // -----------------------------------------------------------------------------
    // *** USER DATEN
    // -----------------------------------------------------------------------------

    // Einen Anwender in die Datenbank einfügen
    public UserMemo createUserMemo(int userid, String username, String userkey, String userauthorisation, int userstate) {

        // Neue Werte anlegen
        ContentValues values = new ContentValues();
        // The caller supplies the primary key here, so it must not already exist in the table.
        // insert() returns -1 when the row cannot be written, and null is returned then.
        values.put("_id", userid);
        values.put("username", username);
        values.put("userkey", userkey);
        values.put("userauth", userauthorisation);
        values.put("userstate", userstate);

        // Neuen Eintrag in die Tabelle einfügen und die erzeugte ID benutzen
        long insertId = database.insert("user", null, values);

        Log.d(LOG_TAG, "USERdbInsert ID = " + insertId);

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("user", usercolumns, "_id=" + insertId, null, null, null, null);
        Log.d(LOG_TAG, "#CURSOR dbQuery = " + cursor);
        // erzeugten Eintrag lesen und in eine Variable vom Typ UserMemo einlesen
        UserMemo UserMemo = cursor.moveToFirst() ? cursorToUserMemo(cursor) : null;

        // Den Cursor schließen, er wird nun nicht mehr gebraucht
        cursor.close();

        Log.d(LOG_TAG, "#return UserMemo = " + UserMemo);

        // Den neuen Eintrag zurückgeben
        return UserMemo;
    }

    // Einen bestimmen Eintrag (User) löschen
    public void deleteUserMemo(int id) {

        // The ID is an int and goes straight into the WHERE clause. Deleting an ID that does not
        // exist removes nothing and raises no error.
        database.delete("user", "_id=" + id, null);

        Log.d(LOG_TAG, "Eintrag gelöscht! ID: " + id);
    }

    // Die Login-ID eines Anwenders ändern, seine Sequenzen und Therapien gehen mit
    public void changeUserId(int userid, int newid) {
        String[] where = { String.valueOf(userid) };
        ContentValues values = new ContentValues();
        values.put("_id", newid);
        database.update("user", values, "_id=?", where);
        values = new ContentValues();
        values.put("lpsuser", String.valueOf(newid));
        database.update("lps", values, "lpsuser=?", where);
        values = new ContentValues();
        values.put("appuser", String.valueOf(newid));
        database.update("application", values, "appuser=?", where);
    }

    // Einen bestimmten Eintrag (User) bearbeiten
    public UserMemo updateUserMemo(long userid, String username, String userkey, String userauthorisation, int userstate ) {

        // Werte anlegen
        ContentValues values = new ContentValues();

        // Daten konfigurieren
        values.put("username", username);
        // _id is not put into the values, so the primary key of the row never changes on update.
        values.put("userkey", userkey);
        values.put("userauth", userauthorisation);
        values.put("userstate", userstate);

        // Eintrag aktualisieren
        database.update("user", values, "_id=" + userid, null);

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("user", usercolumns, "_id=" + userid, null, null, null,null);
        // Eintrag lesen und in eine Variable vom Typ UserMemo einlesen, null ohne Eintrag
        UserMemo UserMemo = cursor.moveToFirst() ? cursorToUserMemo(cursor) : null;

        // Den Cursor schließen, er wird nun nicht mehr gebraucht
        cursor.close();

        // UserMemo zurückgeben
        return UserMemo;
    }

    /**
     * Aus einem Cursor die ausgelesenen Daten erhalten und einen neuen user erzeugen
     */
    private UserMemo cursorToUserMemo(Cursor cursor) {

        // Read ID
        int idUserId = cursor.getColumnIndex("_id");
        int idName = cursor.getColumnIndex("username");
        int idKey = cursor.getColumnIndex("userkey");
        int idAuthorisation = cursor.getColumnIndex("userauth");
        int idState = cursor.getColumnIndex("userstate");

        // create return values
        int userid = cursor.getInt(idUserId);
        String username = cursor.getString(idName);
        String userkey = cursor.getString(idKey);
        String userauthorisation = cursor.getString(idAuthorisation);
        int userstate = cursor.getInt(idState);

        UserMemo userMemo = new UserMemo(userid, username, userkey, userauthorisation, userstate);

        return userMemo;
    }

    // Einen bestimmten user  auslesen
    public UserMemo getUserMemo(int userid) {

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("user", usercolumns, "_id=" + userid, null, null, null,null);
        UserMemo UserMemo;

        // Returns null when no user has this ID, so callers must check the result before use.
        if (cursor != null && cursor.moveToFirst()) {

            // Daten in eine Variable vom Typ UserMemo einlesen
            UserMemo = cursorToUserMemo(cursor);

            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();

            // Log some data
           Log.d(LOG_TAG, "ID: " + UserMemo.getUserId() + ", Inhalt: " + UserMemo.toString());

       } else {
           // We could not find the ID
           UserMemo = null;
           if (cursor != null) cursor.close();
       }

        return UserMemo;
    }

    // Liste aller user auslesen
    public List<UserMemo> getAllUserMemos() {
        List<UserMemo> UserMemoList = new ArrayList<UserMemo>();

        // Die Datenbank abfragen
        Cursor cursor = database.query("user",
                usercolumns, null, null, null, null, "username ASC");

        // On an empty result moveToFirst() fails and isAfterLast() is true, so the loop is skipped
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            UserMemo UserMemo = cursorToUserMemo(cursor);
            UserMemoList.add(UserMemo);

            cursor.moveToNext();
        }
        // Diese Falle den Cursor schließen (am Ende eine Abfrage)!
        // Sehr wichtig! Speicherlecks sind hier an der Tagesordnung!
        cursor.close();

        return UserMemoList;
    }

    // -----------------------------------------------------------------------------
    // *** sequence data
    // -----------------------------------------------------------------------------

    // Eine Sequenz in die Datenbank einfügen
    public lpsMemo createLpsMemo(int lpsid, String lpsuser, String lpsdate, int lpsdosage, int lpslimit, String lpselements, int lpsstate) {

        // Neue Werte anlegen
        ContentValues lpsvalues = new ContentValues();
        lpsvalues.put("_id", lpsid);
        lpsvalues.put("lpsuser", lpsuser);
        lpsvalues.put("lpsdate", lpsdate);
        lpsvalues.put("lpsdosage", lpsdosage);
        lpsvalues.put("lpslimit", lpslimit);
        lpsvalues.put("lpselements", lpselements);
        lpsvalues.put("lpsstate", lpsstate);

        // Neuen Eintrag in die Tabelle einfügen und die erzeugte ID benutzen
        long insertId = database.insert("lps", null, lpsvalues);

        Log.d(LOG_TAG, "LPSdbInsert ID = " + insertId);

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("lps", lpscolumns, "_id=" + insertId, null, null, null, null);
        lpsMemo LpsMemo;
        // Null here means the row could not be read back after the insert, so the caller gets no
        // memo.
        if (cursor != null && cursor.moveToFirst()) {
            // Daten in eine Variable vom Typ lpsMemo einlesen
            LpsMemo = cursorToLpsMemo(cursor);
            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();
            Log.d(LOG_TAG, "#return lpsMemo = " + LpsMemo.getLpsid());
        } else {
            LpsMemo = null;
            Log.e(LOG_TAG, "!CURSOR = " + cursor);
            if (cursor != null) cursor.close();
        }

            // Den neuen Eintrag zurückgeben
        return LpsMemo;
    }

    // Einen bestimmen Eintrag (sequence User) löschen
    public void deleteLpsMemo(int lpsid) {
        database.delete("lps", "_id=" + lpsid, null);
        Log.d(LOG_TAG, "Sequenz gelöscht! ID: " + lpsid);
    }

    // Alle lps Einträge eines Benutzers löschen
    public void deleteAllUserLpsMemos(int userid) {
        // This removes every sequence whose lpsuser matches, not a single row. Zero matches is not
        // an error.
        database.delete("lps", "lpsuser=" + userid, null);
        Log.d(LOG_TAG, "Alle Sequenzen des Anwenders gelöscht! ID: " + userid);

    }

    // Einen bestimmten Eintrag (sequence user) bearbeiten
    public lpsMemo updateLpsMemo(int lpsid, String lpsdate, int lpsdosage, int lpslimit, String lpselements, int lpsstate ) {

        // Werte anlegen
        ContentValues values = new ContentValues();

        // Daten konfigurieren
        values.put("lpsdate", lpsdate);
        values.put("lpsdosage", lpsdosage);
        values.put("lpslimit", lpslimit);
        values.put("lpselements", lpselements);
        values.put("lpsstate", lpsstate);

        // Eintrag aktualisieren
        database.update("lps", values, "_id=" + lpsid, null);

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("lps", lpscolumns,
                "_id=" + lpsid, null, null, null,null);

        // Sequenz auslesen
        lpsMemo LpsMemo;
        // Returns null when no sequence has this ID. The update before it then changed nothing.
        if (cursor != null && cursor.moveToFirst()) {
            // Daten in eine Variable vom Typ lpsMemo einlesen
            LpsMemo = cursorToLpsMemo(cursor);
            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();
            Log.d(LOG_TAG, "#return lpsMemo = " + LpsMemo.getLpsid());
        } else {
            LpsMemo = null;
            Log.e(LOG_TAG, "!CURSOR = " + cursor);
            if (cursor != null) cursor.close();
        }

        // lpsMemo zurückgeben
        return LpsMemo;
    }

    // Update lps Status
    public lpsMemo updateStateLpsMemo(int extlpsid, int extlpsstate ) {
        // Werte anlegen
        ContentValues values = new ContentValues();
        // Daten konfigurieren
        values.put("lpsstate", extlpsstate);
        // Eintrag verändern
        database.update("lps", values, "_id=" + extlpsid, null);
        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("lps", lpscolumns,"_id=" + extlpsid, null, null, null,null);
        // Sequenz auslesen
        lpsMemo LpsMemo;
        if (cursor != null && cursor.moveToFirst()) {
            // Daten in eine Variable vom Typ lpsMemo einlesen
            LpsMemo = cursorToLpsMemo(cursor);
            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();
            Log.d(LOG_TAG, "Sequenz: " + LpsMemo.getLpsid() + ", neuer Status = " + LpsMemo.getLpsstate());
        } else {
            LpsMemo = null;
            Log.e(LOG_TAG, "!CURSOR = " + cursor);
            if (cursor != null) cursor.close();
        }

        // lpsMemo zurückgeben
        return LpsMemo;
        }

    /**
     * Aus einem Cursor die ausgelesenen Daten erhalten und einen neuen lpsMemo-Eintrag
     */
    private lpsMemo cursorToLpsMemo(Cursor cursor) {

        // Einlesen, die aktuellen Spaltenindizes
        int idLpsid = cursor.getColumnIndex("_id");
        int idLpsuser = cursor.getColumnIndex("lpsuser");
        int idLpsdate = cursor.getColumnIndex("lpsdate");
        int idLpsdosage = cursor.getColumnIndex("lpsdosage");
        int idLpslimit = cursor.getColumnIndex("lpslimit");
        int idLpselements = cursor.getColumnIndex("lpselements");
        int idLpsstate = cursor.getColumnIndex("lpsstate");

        // Rückgabewerte definieren
        int lpsid = cursor.getInt(idLpsid);                 // LPS ID
        String lpsuser = cursor.getString(idLpsuser);       // LPS User
        String lpsdate = cursor.getString(idLpsdate);       // LPS Date
        int lpsdosage = cursor.getInt(idLpsdosage);         // LPS Dosage
        int lpslimit = cursor.getInt(idLpslimit);           // LPS Limit
        String lpselements = cursor.getString(idLpselements); // LPS Elements
        int lpsstate = cursor.getInt(idLpsstate);           // LPS State

        // lpsMemo zurückgeben
        lpsMemo lpsMemo = new lpsMemo(lpsid, lpsuser, lpsdate, lpsdosage, lpslimit, lpselements, lpsstate);
        return lpsMemo;
    }

    // Count lps entries per user
    public long countLps(String lpsuser) {

            long count;
            // Counts the rows whose lpsuser matches the bound value. Returns 0 when the user has
            // no sequences.
            count = DatabaseUtils.queryNumEntries(database, "lps", "lpsuser=?", new String[] { String.valueOf(lpsuser) });

            return count;
    }

    // Einen bestimmten Eintrag (sequence User) auslesen
    public lpsMemo getDataLpsMemo(int lpsid) {

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("lps", lpscolumns, "_id=" + lpsid, null, null, null, null);
        lpsMemo LpsMemo;
        if (cursor != null && cursor.moveToFirst()) {
            // Daten in eine Variable vom Typ lpsMemo einlesen
            LpsMemo = cursorToLpsMemo(cursor);
            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();
            Log.d(LOG_TAG, "#return lpsMemo = " + LpsMemo.getLpsid());
        } else {
            LpsMemo = null;
            if (cursor != null) cursor.close();
        }

        return LpsMemo;
    }

    // Liste aller Sequenz-Daten des Anwenders
    public List<lpsMemo> getAllUserLpsMemos(String lpsuser) {
        List<lpsMemo> LpsMemoList = new ArrayList<lpsMemo>();

        // Die Datenbank abfragen
        Cursor cursor = database.query("lps", lpscolumns, "lpsuser=?", new String[] { String.valueOf(lpsuser) }, null, null, "lpsdate DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lpsMemo LpsMemo = cursorToLpsMemo(cursor);
            LpsMemoList.add(LpsMemo);

            // Log some data
            Log.d(LOG_TAG, "ID: " + LpsMemo.getLpsid() + ", Inhalt: " + LpsMemo.toString());

            cursor.moveToNext();
        }
        // Diese Falle den Cursor schließen (am Ende eine Abfrage)!
        // Sehr wichtig! Speicherlecks sind hier an der Tagesordnung!
        cursor.close();

        return LpsMemoList;
    }

    // Liste aller Sequenz-Daten
    public List<lpsMemo> getAllLpsMemos() {
        List<lpsMemo> LpsMemoList = new ArrayList<lpsMemo>();

        // Die Datenbank abfragen
        Cursor cursor = database.query("lps", lpscolumns, null, null, null, null, "lpsdate DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lpsMemo LpsMemo = cursorToLpsMemo(cursor);
            LpsMemoList.add(LpsMemo);

            // Log some data
            Log.d(LOG_TAG, "ID: " + LpsMemo.getLpsid() + ", Inhalt: " + LpsMemo.toString());

            cursor.moveToNext();
        }
        // Diese Falle den Cursor schließen (am Ende eine Abfrage)!
        // Sehr wichtig! Speicherlecks sind hier an der Tagesordnung!
        cursor.close();

        return LpsMemoList;
    }

    // -----------------------------------------------------------------------------
    // *** Therapy data
    // -----------------------------------------------------------------------------

    // Eine Therapie in die Datenbank einfügen
    public TherapyMemo createTherapyMemo(String app_user, String app_lps, String app_device, int app_dosage, int app_limit, int app_pos, int app_esc, String app_start, String app_end, int app_state) {

        // Neue Werte anlegen
        ContentValues Appvalues = new ContentValues();
        // No _id is given here, so SQLite assigns the key. Reading the row back by the value
        // insert() returns requires _id to be the table's rowid.
        Appvalues.put("appuser", app_user);
        Appvalues.put("applps", app_lps);
        Appvalues.put("appdevice", app_device);
        Appvalues.put("appdosage", app_dosage);
        Appvalues.put("applimit", app_limit);
        Appvalues.put("appexe", app_pos);
        Appvalues.put("appesc", app_esc);
        Appvalues.put("app_start", app_start);
        Appvalues.put("app_end", app_end);
        Appvalues.put("appstate", app_state);

        // Neuen Eintrag in die Tabelle einfügen und die erzeugte ID benutzen
        long Appid = database.insert("application", null, Appvalues);

        Log.d(LOG_TAG, "APPdbInsert ID = " + Appid);

        // Den neuen Eintrag aus der DB holen
        Cursor cursor = database.query("application", appcolumns, "_id=" + Appid, null, null, null, null);

        // Therapie auslesen
        TherapyMemo TherapyMemo;
        // Null means the insert failed or the row could not be read back.
        if (cursor != null && cursor.moveToFirst()) {
            // Daten in eine Variable vom Typ TherapyMemo einlesen
            TherapyMemo = cursorToTherapyMemo(cursor);
            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();
            Log.d(LOG_TAG, "#return TherapyMemo = " + TherapyMemo.getAppId() + " = " + TherapyMemo.toString());
        } else {
            TherapyMemo = null;
            Log.e(LOG_TAG, "!CURSOR = " + cursor);
            if (cursor != null) cursor.close();
        }

        // Den neuen Eintrag zurückgeben
        return TherapyMemo;
    }

    // Einen bestimmten Eintrag (app end) bearbeiten
    public TherapyMemo updateEndTherapyMemo(int appid, String app_end) {

        // Werte anlegen
        ContentValues values = new ContentValues();
        // Daten konfigurieren
        values.put("app_end", app_end);
        // Eintrag aktualisieren
        database.update("application", values, "_id=" + appid, null);
        // Die Datenbank abfragen
        Cursor cursor = database.query("application", appcolumns, "_id=" + appid, null, null, null, null);
        // Therapie auslesen
        TherapyMemo TherapyMemo;
        if (cursor != null && cursor.moveToFirst()) {
            // Daten in eine Variable vom Typ TherapyMemo einlesen
            TherapyMemo = cursorToTherapyMemo(cursor);
            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();
            Log.d(LOG_TAG, "Therapie: " + TherapyMemo.getAppId() + ", Ende = " + TherapyMemo.getAppEnd());
        } else {
            TherapyMemo = null;
            Log.e(LOG_TAG, "!CURSOR = " + cursor);
            if (cursor != null) cursor.close();
        }

        // therapyMemo zurückgeben
        return TherapyMemo;
    }

    // Update therapy event memo state - insert number of items; reached position; end therapy
    public TherapyMemo updateTherapyMemo(int appid, int app_limit, int app_pos, int app_esc, String app_end) {

        // Werte anlegen
        ContentValues values = new ContentValues();
        // Daten konfigurieren
        values.put("applimit", app_limit);
        values.put("appexe", app_pos);
        values.put("appesc", app_esc);
        values.put("app_end", app_end);
        // Eintrag aktualisieren
        database.update("application", values, "_id=" + appid, null);
        // Die Datenbank abfragen
        Cursor cursor = database.query("application", appcolumns, "_id=" + appid, null, null, null, null);
        // Therapie auslesen
        TherapyMemo TherapyMemo;
        if (cursor != null && cursor.moveToFirst()) {
            // Daten in eine Variable vom Typ TherapyMemo einlesen
            TherapyMemo = cursorToTherapyMemo(cursor);
            // Den Cursor schließen, er wird nun nicht mehr gebraucht
            cursor.close();
            Log.d(LOG_TAG, "Therapie: " + TherapyMemo.getAppId() + ", Ende = " + TherapyMemo.getAppEnd());
        } else {
            TherapyMemo = null;
            Log.e(LOG_TAG, "!CURSOR = " + cursor);
            if (cursor != null) cursor.close();
        }

        // therapyMemo zurückgeben
        return TherapyMemo;
    }

    // Einen bestimmen Eintrag (Therapie) löschen
    public void deleteTherapyMemo(int appid) {
        // Deleting by _id removes at most one therapy row.
        database.delete("application", "_id=" + appid, null);
        Log.d(LOG_TAG, "Therapiedaten gelöscht! ID: " + appid);
    }

    // Alle Therapie-Einträge eines Benutzers löschen
    public void deleteAllUserTherapyMemos(int app_user) {
        // This removes every therapy row of the user, across all sequences and devices.
        database.delete("application", "appuser=" + app_user, null);
        Log.d(LOG_TAG, "Therapiedaten des Anwenders gelöscht! ID: " + app_user);
    }

    // Anzahl der Therapie-Einträge einer Sequenz
    public long countTherapy(int lpsid) {
        // Counts the therapy rows linked to the sequence. Returns 0 when none exist.
        return DatabaseUtils.queryNumEntries(database, "application", "applps=" + lpsid);
    }

        // Eine bestimmen Eintrag aus der Datenbank holen
    public TherapyMemo getDataLpsTherapyMemo(int lpsid) {

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("application", appcolumns, "applps=" + lpsid, null, null, null, "app_start ASC");
        TherapyMemo TherapyMemo = null;
        if (cursor != null && cursor.moveToFirst()) {
           while (!cursor.isAfterLast()) {
                // Daten in eine Variable vom Typ TherapyMemo einlesen
                TherapyMemo = cursorToTherapyMemo(cursor);
                Log.d(LOG_TAG, "#TherapyMemo = " + TherapyMemo.getAppId());
                cursor.moveToNext();
            }
           // Den Cursor schließen, er wird nun nicht mehr gebraucht
           cursor.close();
           } else if (cursor != null) {
               cursor.close();
           }

            return TherapyMemo;
    }

        // Eine bestimmen Eintrag aus der Datenbank holen
    public TherapyMemo getDataTherapyMemo(int appid) {

        // Den Eintrag aus der DB holen
        Cursor cursor = database.query("application", appcolumns, "_id=" + appid, null, null, null, null);
        // Stays null when no therapy row has this ID.
        TherapyMemo TherapyMemo = null;
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Daten in eine Variable vom Typ TherapyMemo einlesen
                TherapyMemo = cursorToTherapyMemo(cursor);
                // Den Cursor schließen, er wird nun nicht mehr gebraucht
                cursor.close();
                Log.d(LOG_TAG, "#TherapyMemo = " + TherapyMemo.getAppId());
                cursor.moveToNext();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return TherapyMemo;
           }

    // Liste aller Therapiedaten zu einer Sequenz
    public List<TherapyMemo> getAllLpsTherapyMemos(int lpsid) {

        List<TherapyMemo> TherapyMemoList = new ArrayList<TherapyMemo>();

        // Die Datenbank abfragen
        Cursor cursor = database.query("application", appcolumns, "applps=" + lpsid, null, null, null, "app_start DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TherapyMemo TherapyMemo = cursorToTherapyMemo(cursor);
            TherapyMemoList.add(TherapyMemo);

            // Log some data
            Log.d(LOG_TAG, "ID: " + TherapyMemo.getAppId() + ", Inhalt: " + TherapyMemo.toString());

            cursor.moveToNext();
        }
        // Diese Falle den Cursor schließen (am Ende eine Abfrage)!
        // Sehr wichtig! Speicherlecks sind hier an der Tagesordnung!
        cursor.close();

        return TherapyMemoList;
    }

    // Liste aller Therapiedaten eines Anwenders
    public List<TherapyMemo> getAllUserTherapyMemos( int app_user ) {
        List<TherapyMemo> TherapyMemoList = new ArrayList<TherapyMemo>();

        // Die Datenbank abfragen
        Cursor cursor = database.query("application", appcolumns, "appuser=" + app_user, null, null, null, "app_start DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TherapyMemo TherapyMemo = cursorToTherapyMemo(cursor);
            TherapyMemoList.add(TherapyMemo);

            // Log some data
            Log.d(LOG_TAG, "ID: " + TherapyMemo.getAppId() + ", Inhalt: " + TherapyMemo.toString());

            cursor.moveToNext();
        }
        // Diese Falle den Cursor schließen (am Ende eine Abfrage)!
        // Sehr wichtig! Speicherlecks sind hier an der Tagesordnung!
        cursor.close();

        return TherapyMemoList;
    }

    // Liste aller Therapiedaten eines Geräts
    public List<TherapyMemo> getAllDeviceTherapyMemos( int app_device ) {

        List<TherapyMemo> TherapyMemoList = new ArrayList<TherapyMemo>();

        // Die Datenbank abfragen
        Cursor cursor = database.query("application", appcolumns, "appdevice=" + app_device, null, null, null, "app_start DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TherapyMemo TherapyMemo = cursorToTherapyMemo(cursor);
            TherapyMemoList.add(TherapyMemo);

            // Log some data
            Log.d(LOG_TAG, "ID: " + TherapyMemo.getAppId() + ", Inhalt: " + TherapyMemo.toString());

            cursor.moveToNext();
        }
        // Diese Falle den Cursor schließen (am Ende eine Abfrage)!
        // Sehr wichtig! Speicherlecks sind hier an der Tagesordnung!
        cursor.close();

        return TherapyMemoList;
   }

    /**
     * Aus einem Cursor die ausgelesenen Daten erhalten und einen neuen TherapyMemo-Eintrag
     */
    private TherapyMemo cursorToTherapyMemo(Cursor cursor) {

        // Einlesen, zu welchem user, device, lps das Event gehört und welchen Status das Event hat
        int idAppId = cursor.getColumnIndex("_id");
        int idUser = cursor.getColumnIndex("appuser");
        int idLps = cursor.getColumnIndex("applps");
        int idDevice = cursor.getColumnIndex("appdevice");
        int idDosage = cursor.getColumnIndex("appdosage");

        int idLimit = cursor.getColumnIndex("applimit");
        int idPos = cursor.getColumnIndex("appexe");
        int idEsc = cursor.getColumnIndex("appesc");
        int idStart = cursor.getColumnIndex("app_start");
        int idEnd = cursor.getColumnIndex("app_end");
        int idState = cursor.getColumnIndex("appstate");

        // Rückgabewerte definieren
        int appid = cursor.getInt(idAppId);                 // APP ID
        String appuser = cursor.getString(idUser);          // APP user ID
        String applps = cursor.getString(idLps);            // APP LPS ID
        String appdevice = cursor.getString(idDevice);      // APP device ID
        int appdosage = cursor.getInt(idDosage);            // APP dosage
        int applimit = cursor.getInt(idLimit);              // APP number of therapy elements
        int appexe = cursor.getInt(idPos);                  // APP Position
        int appesc = cursor.getInt(idEsc);                  // APP Exit Program
        String app_start = cursor.getString(idStart);       // start of the event
        String app_end = cursor.getString(idEnd);           // end of the event
        int appstate = cursor.getInt(idState);              // APP State

        // TherapyMemo zurückgeben
        TherapyMemo TherapyMemo = new TherapyMemo(appid, appuser, applps, appdevice, appdosage, applimit, appexe, appesc, app_start, app_end, appstate);
        return TherapyMemo;
    }


}
