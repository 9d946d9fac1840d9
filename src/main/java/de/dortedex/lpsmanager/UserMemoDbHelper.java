/*
 * Describes the SQLite schema for the app's database: names for three tables (users, LPS entries
 * and applications), names for their columns, and CREATE TABLE statements built from those names.
 * The framework calls onCreate only when the database file has no schema yet. Each statement runs
 * in its own try block, so a failing table is logged and the remaining tables are still attempted.
 * Other classes build their queries from the public column constants. Changing a constant's value
 * therefore changes the on-disk column name only for databases created afterwards, because
 * onCreate does not run again on an existing file.
 */
package de.dortedex.lpsmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UserMemoDbHelper extends SQLiteOpenHelper {

    /**
     * Tag taken from the simple class name, so every log line from this helper reads
     * "UserMemoDbHelper".
     */
    private static final String LOG_TAG = UserMemoDbHelper.class.getSimpleName();

    /**
     * Both values are handed to SQLiteOpenHelper, which creates or opens this file in the app's
     * private database directory and compares the stored schema version with DB_VERSION on each
     * open.
     */
    public static final String DB_NAME = "photonic.db";
    public static final int DB_VERSION = 1;

    // Tabelle 'user'
    public static final String TABLE_USER = "user";
    // User-ID
    public static final String COLUMN_USERID = "_id";
    // Nutzername
    public static final String COLUMN_USERNAME = "username";
    // Schlüssel des Nutzers
    public static final String COLUMN_USERKEY = "userkey";
    // Berechtigungen des Nutzers
    public static final String COLUMN_USERAUTHORISATION = "userauth";
    // Status des Nutzereintrags
    public static final String COLUMN_USERSTATE = "userstate";

    // Tabelle 'lps'
    public static final String TABLE_LPS = "lps";
    // LPS-ID in der Anwendung
    public static final String COLUMN_LPSID = "_id";
    // Nutzername
    public static final String COLUMN_LPSUSER = "lpsuser";
    // Datum des LPS-Eintrages
    public static final String COLUMN_LPSDATE = "lpsdate";
    // Gesamtdosierung aller Elemente zusammen
    public static final String COLUMN_LPSDOSAGE = "lpsdosage";
    // Gesamtdosierungsgrenze
    public static final String COLUMN_LPSLIMIT = "lpslimit";
    // Kombination genutzter Elemente
    public static final String COLUMN_LPSELEMENTS = "lpselements";
    // Status des LPS-Eintrags
    public static final String COLUMN_LPSSTATE = "lpsstate";

    // Tabelle 'application'
    public static final String TABLE_APPLICATION = "application";
    // Anwendungs-ID
    public static final String COLUMN_APPID = "_id";
    // Nutzername
    public static final String COLUMN_APPUSER = "appuser";
    // LPS-ID
    public static final String COLUMN_APPLPS = "applps";
    // Bluetooth-Modul
    public static final String COLUMN_APPDEVICE = "appdevice";
    // Dosierung pro Durchführung
    public static final String COLUMN_APPDOSAGE = "appdosage";
    // Maximale Anzahl an Durchführungen
    public static final String COLUMN_APPLIMIT = "applimit";
    // Anzahl an Durchführungen
    public static final String COLUMN_APPEXE = "appexe";
    // Anzahl an Abbrüchen bei der Durchführung
    public static final String COLUMN_APPESC = "appesc";
    // Zeitpunkt der ersten Durchführung
    public static final String COLUMN_APPSTART = "app_start";
    // Zeitpunkt der letzten Durchführung oder des Abbruches
    public static final String COLUMN_APPEND = "app_end";
    // Status der Anwendung
    public static final String COLUMN_APPSTATE = "appstate";

    // Anweisungen zum Anlegen der Datenbanktabellen
    public static final String SQL_CREATE_USER = "CREATE TABLE " + TABLE_USER + "(" +
            COLUMN_USERID + " INTEGER PRIMARY KEY, " +
            COLUMN_USERNAME + " TEXT NOT NULL, " +
            COLUMN_USERKEY + " TEXT, " +
            COLUMN_USERAUTHORISATION + " TEXT NOT NULL, " +
            COLUMN_USERSTATE + " INTEGER);";

    /**
     * Column types follow SQLite's dynamic typing: TEXT for user, date and element combination,
     * INTEGER for dosage, limit and state.
     */
    public static final String SQL_CREATE_LPS = "CREATE TABLE " + TABLE_LPS + "(" +
            COLUMN_LPSID + " INTEGER PRIAMRY KEY, " +
            COLUMN_LPSUSER + " TEXT NOT NULL, " +
            COLUMN_LPSDATE + " TEXT, " +
            COLUMN_LPSDOSAGE + " INTEGER, " +
            COLUMN_LPSLIMIT + " INTEGER, " +
            COLUMN_LPSELEMENTS + " TEXT NOT NULL, " +
            COLUMN_LPSSTATE + " INTEGER);";

    /**
     * AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are deleted.
     * The user, LPS and device columns are TEXT NOT NULL, so an insert lacking any of them fails
     * with a constraint error. The LPS reference is stored as text even though LPS ids are
     * integers elsewhere.
     */
    public static final String SQL_CREATE_APPLICATION = "CREATE TABLE " + TABLE_APPLICATION + "(" +
            COLUMN_APPID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_APPUSER + " TEXT NOT NULL, " +
            COLUMN_APPLPS + " TEXT NOT NULL, " +
            COLUMN_APPDEVICE + " TEXT NOT NULL, " +
            COLUMN_APPDOSAGE + " INTEGER, " +
            COLUMN_APPLIMIT + " INTEGER, " +
            COLUMN_APPEXE + " INTEGER, " +
            COLUMN_APPESC + " INTEGER, " +
            COLUMN_APPSTART + " TEXT, " +
            COLUMN_APPEND + " TEXT, " +
            COLUMN_APPSTATE + " INTEGER);";

    /**
     * Passing null selects the default cursor factory. The file itself is opened or created lazily
     * on the first getReadableDatabase or getWritableDatabase call, not in this constructor.
     */
    public UserMemoDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        Log.d(LOG_TAG, "DbHelper hat die Datenbank: " + getDatabaseName() + " erzeugt.");
    }

    /**
     * Runs inside a transaction opened by the framework. Because every exception is caught here,
     * the transaction still commits and the version is recorded. A table that failed to be created
     * is therefore not retried on later opens.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase){
        // Tabelle 'user'
        try {
            Log.d(LOG_TAG, "Tabelle " + TABLE_USER + " wird mit SQL-Befehl: " + SQL_CREATE_USER + " angelegt.");
            sqLiteDatabase.execSQL(SQL_CREATE_USER);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Fehler beim Anlegen der Tabelle " + TABLE_USER +": " + ex.getMessage());
        }
        // Tabelle 'LPS'
        try {
            Log.d(LOG_TAG, "Tabelle " + TABLE_LPS + " wird mit SQL-Befehl: " + SQL_CREATE_LPS + " angelegt.");
            sqLiteDatabase.execSQL(SQL_CREATE_LPS);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Fehler beim Anlegen der Tabelle " + TABLE_LPS +": " + ex.getMessage());
        }
        // Tabelle 'Application'
        try {
            Log.d(LOG_TAG, "Tabelle " + TABLE_APPLICATION + " wird mit SQL-Befehl: " + SQL_CREATE_APPLICATION + " angelegt.");
            sqLiteDatabase.execSQL(SQL_CREATE_APPLICATION);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Fehler beim Anlegen der Tabelle " + TABLE_APPLICATION +": " + ex.getMessage());
        }

        }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion){
    }
}
