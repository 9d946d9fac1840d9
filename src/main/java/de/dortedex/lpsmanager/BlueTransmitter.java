package de.dortedex.lpsmanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// Activity zur Prüfung der Bluetooth-Verbindung und Datenübertragung
public class BlueTransmitter extends AppCompatActivity {

    private static final int STATELINE_CONNECT = 1;     // Verbinde mit Gerät
    private static final int STATELINE_INIT = 2;        // Initialisiere Daten lesend/schreibend
    private static final int STATELINE_OK = 3;          // Datentransfer beendet

    private static final int STATELINE_NOCONNECT = 301; // Fehlgeschlagene Verbindung mit Gerät
    private static final int STATELINE_NOINIT = 302;    // Fehlgeschlagene Initialisierung mit Gerät
    private static final int STATELINE_ERROR_RW = 303;  // Fehlgeschlagener Datentransfer
    private static final int STATELINE_NOLPS = 310;     // Keine Sequenz in der ausgewählten Therapie
    private static final int STATELINE_ERROR_LPS = 311; // Ungültige LPS-Sequenz
    private static final int STATELINE_ALREADYUSED = 312; // Sequenz bereits verwendet
    private static final int STATELINE_ERROR_PRG = 313; // Fehlgeschlagene Programmwahl auf Gerät

    private static final int NOTIFY_OK = 0;             // Zustand OK
    private static final int NOTIFY_ACTIVE = 1;         // Zustand aktiv blau (ok)
    private static final int NOTIFY_WARNING = 2;        // Zustand rot (Fehler)

    public static final int DEVICE_APPSIZE = 8;         // Anzahl der Programmblöcke im Gerät

    /**
     * The leading zero makes these octal literals. For digits below 8 the value equals the decimal
     * one, but a value written as 08 would not compile.
     */
    public static final int DEVICE_ID_LPS1403ME = 03;   // Device ID LPS-1403ME
    public static final int DEVICE_ID_LPS1603MEF = 04;  // Device ID LPS-1603MEF
    public static final int DEVICE_ID_LPS1803MEA = 05;  // Device ID LPS-1803MEA

    public static final String DEVICE_TYP_LPS1403ME = "LPS-1403ME";     // Device Typ LPS-1403ME
    public static final String DEVICE_TYP_LPS1603MEF = "LPS-1603MEF";   // Device Typ LPS-1603MEF
    public static final String DEVICE_TYP_LPS1803MEA = "LPS-1803MEA";   // Device Typ LPS-1803MEA

    private static final byte  BT_CMD_DUMMY = (byte)0xFF;   // Dummy Command

    private static final byte  BT_CMD_ESC = 0x1B;       // Escape Zeichen vor jedem Command
    private static final byte  BT_CMD_INIT = 0x3F;      // Command zum initialisieren der Verbindung
    private static final byte  BT_CMD_ISINIT = 0x21;    // Returncommand "Ist initialisiert"
    private static final byte  BT_CMD_CLOSE = 0x45;     // Command zum beenden der Verbindung

    private static final byte  BT_CMDW_LPSID = 0x50;    // Command zum schreiben der LPS-ID (pro Programmblock)
    private static final byte  BT_CMDW_NAME = 0x4E;     // Command zum schreiben des Namens (pro Programmblock)
    private static final byte  BT_CMDW_DOSAGE = 0x44;   // Command zum schreiben der Dosierung
    private static final byte  BT_CMDW_ITEMS = 0x49;    // Command zum schreiben der Anzahl der möglichen Anwendungen
    private static final byte  BT_CMDW_CLEAR = 0x43;    // Command zum Löschen der Zähler
    private static final byte  BT_CMDW_SEQUENCE = 0x53; // Command zum schreiben der LPS-Sequenz (pro Programmblock)
    private static final byte  BT_CMDW_PRG = 0x23;      // Command zur Wahl des Programmblocks 1..8

    private static final byte  BT_CMDR_DEVINFO = 0x78;  // Command zum auslesen der Geräte-Information
    private static final byte  BT_CMDR_LPSID = 0x70;    // Command zum auslesen der LPS-ID (pro Programmblock)
    private static final byte  BT_CMDR_ALIDS = 0x7A;    // Command zum auslesen aller 8 LPS-IDs
    private static final byte  BT_CMDR_ANAMES = 0x61;   // Command zum auslesen aller Namen
    private static final byte  BT_CMDR_DOSAGE = 0x64;   // Command zum auslesen der Dosis
    private static final byte  BT_CMDR_ITEMS = 0x69;    // Command zum auslesen der maximalen Anwendungen
    private static final byte  BT_CMDR_USED = 0x75;     // Command zum auslesen der verwendeten Sitzungen
    private static final byte  BT_CMDR_CANCELLED = 0x63; // Command zum auslesen der abgebrochenen Sitzungen
    private static final byte  BT_CMDR_SEQUENCE = 0x73; // Command zum auslesen der LPS-Sequenz (pro Programmblock)

    private static final byte  BT_CMD_EOF = (byte)0xFF; // End-Of-File Markierung

    /**
     * These are the data lengths sent in read and write headers. Every reply carries one checksum
     * byte on top.
     */
    private static final int BT_LEN_DEVINFO = 8;        // Datenlänge Geräte-Info
    private static final int BT_LEN_NAME = 8;           // Datenlänge des Namens (pro Programmblock)
    private static final int BT_LEN_ANAMES = 64;        // Datenlänge der 8 Namen (alle Programmblöcke)
    private static final int BT_LEN_DOSAGE = 1;         // Datenlänge Dosierung
    private static final int BT_LEN_ITEMS = 1;          // Datenlänge der maximalen Anwendungen
    private static final int BT_LEN_CLEAR = 1;          // Datenlänge für Clear
    /**
     * Matches the longest sequence setTherapyData accepts.
     */
    private static final int BT_LEN_SEQUENCE = 1000;    // Datenlänge der Sequenz
    private static final int BT_LEN_USED = 1;           // Datenlänge der verwendeten Sitzungen
    private static final int BT_LEN_CANCELLED = 1;      // Datenlänge der abgebrochenen Sitzungen
    private static final int BT_LEN_ALLIDS = 32;        // Datenlänge der 8 IDs (alle Programmblöcke)
    /**
     * Reading returns 4 ID bytes plus the block number, while writing sends only the 4 ID bytes.
     */
    private static final int BT_LEN_R_LPSID = 5;        // Datenlänge LPS-ID lesen (inkl. Programmblock Byte)
    private static final int BT_LEN_W_LPSID = 4;        // Datenlänge LPS-ID schreiben

    private String appName;                                 // Name aus Programmblock für Text-Anzeige in der App
    private int currentUserId;                              // User-ID des letzten Users
    private String currentMac;                              // MAC Adresse des Lese-/Schreibgerätes (BT Specification XX:XX:XX:XX:XX:XX)
    private int currentLpsId;                               // LPS-ID des letzten Users
    private int currentDeviceId;                            // Geräte ID des Lese-/Schreibgerätes
    private int currentDeviceTyp;                           // Geräte Typ (siehe Device ID LPS1xx3)
    private int currentDosage;                              // Dosierung des letzten Users
    private int currentLimit;                               // Anzahl Anwendungen des letzten Users
    private int currentPrg;                                 // Programmblock des letzten Users
    private String currentLps;                              // Sequenz des letzten Users

    List<ProgramMemo> ProgramMemoList = new ArrayList<ProgramMemo>();   // Liste aller 8 Programmblöcke mit ihren wichtigsten Informationen

    TherapyMemo TherapyMemo;
    lpsMemo lpsMemo;                                        // Daten der ausgewählten Sequenz

    private int lps_state;                                  // Status der ausgwählten Sequenz
    private boolean is_limit;                               // true, wenn die ausgewählte Sequenz begrenzt ist
    private boolean add_limit;                              // true, wenn die ausgewählte Sequenz aufgrund der Anzahl der Anwendungen erweitert werden kann
    private boolean is_ready;                               // true, wenn alle Daten gelesen und geschrieben wurden
    private boolean is_read;                                // true, wenn alle Daten des Gerätes gelesen wurden
    private boolean is_deviceprg;                           // true, wenn ausgewählte Sequenz und Nutzer bereits im Gerät ist
    private boolean set_write;                              // true, wenn Programmwechsel aktiv ist
    private int act_appid;                                  // ID des letzten Eintrages in TABLE_APPLICATION

    private UserMemoDataSource dataSource;                  // Datenquelle, Verbindung zur SQL-Datenbank

    // Private Definitionen
    private static final String LOG_TAG = "BT-Transmitter"; // TAG für Debug LOGs
    private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");    // Standard UUID für SPP-Bluetooth (Serial Port)
    private BluetoothAdapter adapter = null;                // Objekt für den Adapter
    private BluetoothSocket socket = null;                  // Objekt für den Verbindungs-Socket
    private OutputStream stream_out = null;                 // Byte Stream zum Gerät
    private InputStream stream_in = null;                   // Byte Stream vom Gerät
    private boolean is_connected = false;                   // true, wenn Verbindung zum Gerät aufgebaut wurde
    private boolean is_init = false;                        // true, wenn Verbindung zum Gerät initialisiert wurde
    DeviceMemo DeviceMemo = new DeviceMemo();               // Enthält alle ausgelesenen Daten des Gerätes
    List<String> nameList = new ArrayList<String>();        // Liste der Namen aller 8 Programmblöcke

    private ProgressDialog pDialog;                         // Fortschrittsanzeige
    private Menu menu_deviceinfo;                           // Objekt Menüleiste

    ImageButton imageButton_transmitt;                      // Grafisches-Tast-Element zum starten der Software
    TextView textView_appstate;                             // Text-Element für die Statusanzeige
    ImageView imageView_appstate;                           // Grafisches-Element für den Notify
    TextView textView_applpsid;                             // Text-Element für die LPS-ID
    TextView textView_username;                             // Text-Element für den Nutzernamen
    TextView textView_appdosage;                            // Text-Element für die Dosierung
    TextView textView_apptime;                              // Text-Element für die Therapiezeit
    TextView textView_appitems;                             // Text-Element für die verbleibende Anzahl an Behandlungen
    TextView textView_appprg;                               // Text-Element für das Wort "Programm"
    TextView textView_appdevice;                            // Text-Element für den Gerätenamen
    Spinner spinner_appprg;                                 // Auswahlfeld für den Programmblock im Gerät
    ProgramMemo ProgramMemo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writedevice); // Bindet XML-Layout

        Log.d(LOG_TAG, "Das Datenquellen-Objekt wird angelegt.");
        dataSource = new UserMemoDataSource(this);

        // Wähle bei Scrollen in der Dropdown-Liste das entsprechende Element
        OnSpinnerItemSelection();
    }

    @Override
    protected void onResume() {
        // Dieser Aufruf öffnet die Datenquelle onResume, um in onPause
        // wieder geschlossen zu werden.
        super.onResume();
        Log.d(LOG_TAG, "Die Datenquelle wird geöffnet.");
        // The data source must be open before setTherapyData reads from it.
        dataSource.open();

        setTherapyData(); // Neue Datenübertragung initialisieren
    }

    @Override
    protected void onPause() {
        // Die Datenquelle wird geschlossen.
        super.onPause();
        Log.d(LOG_TAG, "Die Datenquelle wird geschlossen.");
        dataSource.close();

        // Verbindung abbrechen
        Log.d(LOG_TAG, "Trenne Verbindung, falls vorhanden");
        // The connection is closed whenever the activity leaves the foreground, and onResume
        // connects again through setTherapyData.
        DisconnectDevice();
    }

    @Override
    protected void onDestroy() {
        // Activity wurde beendet
        super.onDestroy();
        // Verbindung abbrechen
        Log.d(LOG_TAG, "Trenne Verbindung, falls vorhanden");
        // DisconnectDevice clears is_connected first, so this call after onPause only logs.
        DisconnectDevice();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initialisiert die Inhalte der Action-Leiste
        getMenuInflater().inflate(R.menu.menu_deviceinfo, menu);
        menu_deviceinfo = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Klick-Aktionen der Buttons der Action-Leiste
        // Die Behandlung der Aktions-Leisten-Elemente wird von der Arbeitsteilung
        // der Eltern-Activities bestimmt.
        // Als Eltern-Activity sollte der Wert gesetzt werden - View Therapy Activity

        Intent edit_therapyIntent;
        Intent view_therapyIntent;

        int id = item.getItemId();
        boolean bRueck = true;
        switch (id) {
            case R.id.action_deviceinfo:
                ViewDeviceInfo();
                break;
            case R.id.action_appedit:
                // Editing a therapy is offered only for unlimited sequences, and for limited ones
                // this item does nothing.
                if (!is_limit) {
                    // Eine neue Therapie für den Nutzer wird gestartet
                    Log.d(LOG_TAG, "startSetTherapyActivity");
                    edit_therapyIntent = new Intent(this, SetTherapyActivity.class);
                    startActivity(edit_therapyIntent);
                }
                break;
            case R.id.action_appview:
                // Es wird eine Therapie für den Nutzer aufgerufen
                Log.d(LOG_TAG, "startViewTherapyActivity");
                view_therapyIntent = new Intent(this, ViewTherapyActivity.class);
                startActivity(view_therapyIntent);
                break;
            default:
                bRueck = super.onOptionsItemSelected(item);
        }
        return bRueck;
    }

    private void ViewDeviceInfo() {
        // Verbindung wurde vorher bereits beim initialisieren von der
        // Activity erstellt.
        if (is_connected) {
            // ReadInfoTask runs its own init and close handshake, so it needs the open connection
            // but no prior read.
            new ReadInfoTask().execute();
        }
    }

    /**
     * Resets the transfer flags and reloads everything from GlobalData and the database. This runs
     * on every onResume, so returning from another activity repeats all checks and, if they pass,
     * connects again.
     */
    private void setTherapyData() {
        // True, wenn ausgewählte Sequenz gespeichert ist
        is_ready = false;
        // True, wenn Programm-Wechsel auf dem Gerät aktiv ist
        set_write = true;

        // Suche alle UI Elemente
        textView_username = (TextView) findViewById(R.id.textView_username);
        textView_appprg = (TextView) findViewById(R.id.textView_appprg);
        spinner_appprg = (Spinner) findViewById(R.id.spinner_appprg);
        textView_applpsid = (TextView) findViewById(R.id.textView_applpsid);
        textView_appdosage = (TextView) findViewById(R.id.textView_appdosage);
        textView_apptime = (TextView) findViewById(R.id.textView_apptime);
        textView_appitems = (TextView) findViewById(R.id.textView_appitems);
        textView_appdevice = (TextView) findViewById(R.id.textView_appdevice);
        imageButton_transmitt = (ImageButton) findViewById(R.id.imageButton_transmitt);

        String LpsIdStatus;     // Text zum Statusbalken

        // Initialisiere alle Geräte-Daten
        DeviceMemo.clearDeviceMemo();
        // True, wenn alle Nutzerdaten aus dem Speicher geladen wurden
        is_read = false;

        // Lade von der aktuellen Klasse und deren Aktivitäten verfügbare Daten (globale Aktivitäts-Daten)
        final GlobalData globalData = ((GlobalData) getApplicationContext());

        // Prüfe, ob überhaupt eine Sequenz vorhanden ist
        if (globalData.getLpsId() > 0) {
            // Status der Sequenz prüfen
            if(globalData.getState() == LpsActivity.LPSSTATE_ACTIVE) {
                // Status der Sequenz ist aktiv
                lps_state = LpsActivity.LPSSTATE_ACTIVE;
                LpsIdStatus = " "+getResources().getString(R.string.textView_app_lpsid_active);
                textView_applpsid.setTextColor(android.graphics.Color.BLUE);
            } else {
                // Status der Sequenz ist neu
                lps_state = LpsActivity.LPSSTATE_NEW;
                LpsIdStatus = " "+getResources().getString(R.string.textView_app_lpsid_new);
                textView_applpsid.setTextColor(android.graphics.Color.rgb(0, 90, 0));
            }
            // User ID des Nutzers
            currentUserId = globalData.getUserId();
            // Zeige den Nutzernamen auf dem Bildschirm an
            textView_username.setText(globalData.getUserName());
            // Pads with eight spaces and cuts to eight chars to fit the fixed 8-byte name slot on
            // the device. "Anna" becomes "Anna    ", and longer names are cut.
            appName = globalData.getUserName() + "        ";
            appName = appName.substring(0, 8);
            // LPS-ID ausgewählten Sequenz
            currentLpsId = globalData.getLpsId();
            textView_applpsid.setText(String.valueOf(currentLpsId) + LpsIdStatus);
            // Herstell-Nr. des Gerätes
            currentDeviceId = globalData.getDeviceId();
            String strDeviceTyp = "";
            // Geräte-Typ prüfen
            currentDeviceTyp = getDeviceTyp(currentDeviceId);
            if (currentDeviceTyp > 0) {
                switch (currentDeviceTyp) {
                    case DEVICE_ID_LPS1603MEF:
                        // Spinner einblenden
                        spinner_appprg.setVisibility(Spinner.VISIBLE);
                        textView_appprg.setVisibility(TextView.VISIBLE);
                        strDeviceTyp = DEVICE_TYP_LPS1603MEF;
                        currentPrg = 1;     // Default Programmblock
                        break;
                    case DEVICE_ID_LPS1803MEA:
                        // Spinner ausblenden
                        spinner_appprg.setVisibility(Spinner.INVISIBLE);
                        textView_appprg.setVisibility(TextView.INVISIBLE);
                        strDeviceTyp = DEVICE_TYP_LPS1803MEA;
                        currentPrg = 1;     // Default Programmblock
                        break;
                    case DEVICE_ID_LPS1403ME:
                        // Spinner ausblenden
                        spinner_appprg.setVisibility(Spinner.INVISIBLE);
                        textView_appprg.setVisibility(TextView.INVISIBLE);
                        strDeviceTyp = DEVICE_TYP_LPS1403ME;
                        currentPrg = 0;
                        break;
                    default:
                        Log.e(LOG_TAG, "Unbekanntes Gerät! Type " + currentDeviceTyp);
                        currentPrg = 0;
                }
                textView_appdevice.setText(String.valueOf(currentDeviceId) + " " + strDeviceTyp);
            } else {
                textView_appdevice.setText(String.valueOf(currentDeviceId));
            }

            // MAC Adresse des zu verbindenen Gerätes
            currentMac = globalData.getDeviceMac();

            // Greife auf den SQLite Helfer zu, um aus der TABLE_LPS zu lesen
            lpsMemo = dataSource.getDataLpsMemo(currentLpsId);

            // Setze Icon und Text für Anwendungen (wenn diese begrenzt sind)
            if (lpsMemo.getLpslimit() < 255) {
                // Anwednungen sind begrenzt
                is_limit = true;
            } else {
                // Anwendnungen sind unbegrenzt
                is_limit = false;
            }

            // Schreibe die Dosierung in das UI Element
            if (globalData.getLpsDosage() == 0) {
                // Wenn der Code 0 als neue Dosierung annimmt, lese aus TABLE_LPS
                currentDosage = lpsMemo.getLpsdosage();
            } else {
                // ansonsten verwende den Code
                currentDosage = globalData.getLpsDosage();
            }
            textView_appdosage.setText(String.valueOf(currentDosage));

            // Schreibe die Anwendungen in das UI Element
            if (globalData.getLpsLimit() == 0) {
                // Wenn der Code 0 als verbleibene Anwendungen annimmt, lese aus TABLE_LPS
                currentLimit = lpsMemo.getLpslimit();
            } else {
                // ansonsten verwende den Code
                currentLimit = globalData.getLpsLimit();
            }
            // 255 means unlimited throughout. Any value below 255 counts as limited, both here and
            // for is_limit.
            if (currentLimit < 255) {
                textView_appitems.setText(String.valueOf(currentLimit));
            } else {
                textView_appitems.setText(getResources().getString(R.string.textView_appitems_unlimited));
            }

            // Prüfe, ob der Sequenz weitere Anwendungen hinzugefügt werden können
            add_limit = false;
            // More uses can be added only when the sequence is limited and its stored state equals
            // the number of therapy entries for this LPS-ID.
            if (is_limit && lpsMemo.getLpsstate() == dataSource.countTherapy(currentLpsId)) {
                // Anwednungen sind begrenzt und Status ist abgeschlossen
                // Anwendungen können aufgrund der bisherigen Gesamtanwendungen hinzugefügt werden
                add_limit = true;
            }

            Log.d(LOG_TAG, "Lade Sequenz");

            // Lade die Sequenz
            currentLps = lpsMemo.getLpselements();

            // Prüfe ob die Sequenz gültige Zeichen enthält
            boolean bRueck = true;
            // Each character is read as one hex digit, and only 0 to d (0 to 13) are accepted. A
            // character that is no hex digit reads as -1.
            for (int i = 0; i < currentLps.length(); i++) {
                // Ungültige Zeichen lösen Fehler aus
                int val = Character.digit(currentLps.charAt(i), 16);
                if (val < 0 || val > 13) {
                    // Ungültiges Element innerhalb der LPS-Sequenz gefunden!
                    bRueck = false;
                }
            }
            // Ungültige Sequenz
            if (!bRueck) {
                // Characters are checked before the length, so a sequence with both problems
                // reports STATELINE_ERROR_LPS.
                Log.e(LOG_TAG, "Ungültiges Element in Sequenz! " + currentLpsId);
                // Sequenz ist ungültig
                SetStateLine(STATELINE_ERROR_LPS);
            } else if (currentLps.length() < 3 || currentLps.length() > BT_LEN_SEQUENCE) {
                // Ungültige Sequenz Länge
                Log.e(LOG_TAG, "Ungültige Länge! [" + currentLps.length() + "] Sequenz " + currentLpsId);
                // Sequenz ist ungültig
                SetStateLine(STATELINE_NOLPS);
            } else {
                // Sequenz ist grundsätzlich gültig
                // 60 Sekunden * Anzahl der Sequenztöne * Dosis Einstellung / 1000 Impulse = Dauer
                int time_s = (60 * currentLps.length() * currentDosage) / 1000;
                // Example: 500 elements at dosage 10 give 60 * 500 * 10 / 1000 = 300 s, shown as
                // "00h 05min 00s". Integer division drops any fraction of a second.
                textView_apptime.setText(String.format("%02dh %02dmin %02ds",
                        time_s / 3600, (time_s % 3600) / 60, time_s % 60));

                // Lade die Programmblöcke des Gerätes
                // Anzahl der Programmblöcke im Gerät
                int size = DEVICE_APPSIZE;
                // Beginne die gesamte Liste mit Nullen zu füllen
                ProgramMemoList.clear();
                // All eight slots start as one shared placeholder with state 0. Slots taken by
                // open entries are replaced with new objects below, so the placeholder must not be
                // changed through the list.
                ProgramMemo = new ProgramMemo(0,"","","");
                for (int i = 0; i < size; i++) {
                    ProgramMemoList.add(ProgramMemo);
                }
                List<TherapyMemo> TherapyMemoList = dataSource.getAllDeviceTherapyMemos(currentDeviceId);

                // The current user's open entry decides the block. Otherwise the first free slot
                // is used, and if all eight are taken by other users it stays 0 and no selection
                // is set.
                currentPrg = 0;
                act_appid = 0;
                // Only entries for this device with an empty end date count. Block numbers 1 to 8
                // are placed in the list at index block minus one.
                for (int i = 0; i < TherapyMemoList.size(); i++) {
                    // Wertet die aktuellen Programmblöcke aus
                    if (TherapyMemoList.get(i).getAppEnd().equals("")) {
                        // Prüfe zunächst, ob der Programmblock gültig ist
                        if (TherapyMemoList.get(i).getAppState() > 0 && TherapyMemoList.get(i).getAppState() <= size) {
                            ProgramMemo = new ProgramMemo(0, "", "", "");
                            // Setze alle entsprechenden Daten für die Liste der Programmblöcke
                            ProgramMemo.setUserId(TherapyMemoList.get(i).getAppUser());
                            // Lese den Nutzernamen aus
                            UserMemo UserMemo = dataSource.getUserMemo(Integer.parseInt(TherapyMemoList.get(i).getAppUser()));
                            ProgramMemo.setUserName(UserMemo.getUsername());
                            // State 2 marks the current user's block, 1 another user's block, 0 a
                            // free one.
                            if (TherapyMemoList.get(i).getAppUser().equals(String.valueOf(currentUserId))) {
                                // Aktueller Nutzer im Gerät
                                ProgramMemo.setPrgState(2);
                                currentPrg = TherapyMemoList.get(i).getAppState(); // Der Aktuelle Nutzer wird beschrieben
                            } else {
                                // Anderer Nutzer im Gerät
                                ProgramMemo.setPrgState(1);
                            }
                            // Der aktuelle Programmblock hat +1 Index, da die Liste bei 0 beginnt
                            ProgramMemoList.set(TherapyMemoList.get(i).getAppState() - 1, ProgramMemo);
                        }
                        // act_appid comes from the current user's open entry even when its block
                        // number is outside 1 to 8. ReadTask stores the device counters there.
                        if (TherapyMemoList.get(i).getAppUser().equals(String.valueOf(currentUserId))) {
                            // Anwendnungsdaten des Nutzers
                            act_appid = TherapyMemoList.get(i).getAppId();
                        }
                    }
                }

                // Liste für den Programmblock
                List<String> prgList = new ArrayList<String>();

                // Erstelle das Array für Bezeichnungen im Dropdown-Memo
                for (int i = 0; i < size; i++) {
                    // Prüfe zuerst, ob Programmblock aktuell ausgewählt wurde
                    if (currentPrg == 0 && ProgramMemoList.get(i).getPrgState() == 0) {
                        // Markiere den ersten gefundenen freien Programmblock
                        currentPrg = i + 1;
                    }

                    // Position 0 to 7 in the dropdown stands for block 1 to 8.
                    if (ProgramMemoList.get(i).getPrgState() > 0) {
                        // "Programmblock P: belegt @Nutzer: Name
                        prgList.add("P" + String.valueOf(i + 1) + " @" + ProgramMemoList.get(i).getUserName());
                    } else {
                        // "Programmblock P: frei
                        prgList.add("P" + String.valueOf(i + 1) + " frei");
                    }
                }

                // Fülle das Spinner-Element mit Daten
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, prgList);
                // Ändert das Layout, wenn das Drop-Down-Menu offen ist (Dropdown Layout Style)
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_appprg.setAdapter(dataAdapter);

                // Startwert auf den gewählten Block legen
                if (currentPrg>0 && (currentPrg - 1) < spinner_appprg.getCount()) {
                    // The listener set in OnSpinnerItemSelection turns a selected position back
                    // into currentPrg = pos + 1, so the two stay one apart.
                    spinner_appprg.setSelection(currentPrg - 1);
                }

                // Starte die Verbindung, wenn Initialisierung erfolgreich war
                if (InitTransmitter()) {
                    // Aktiviere Verbindung
                    new ConnectTask().execute(currentMac);
                }
            }
        } else {
            textView_appdevice.setText(String.valueOf(globalData.getDeviceId()));
            // Keine gültige Sequenz gewählt
            SetStateLine(STATELINE_NOLPS);
        }
    }

    // Wechsel auf einen anderen Programmblock
    public void OnSpinnerItemSelection() {
        spinner_appprg = (Spinner) findViewById(R.id.spinner_appprg);
        spinner_appprg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Erstelle für die Spinner-Auswahl die aktuelle Programmblocknummer
                // Optionen werden beim Erstellen von der Therapiedaten erstellt
                if(pos>=0) {
                    // Hält den ausgewählten Lps-Block
                    currentPrg = pos + 1;
                }
                // The spinner choice matters only for the LPS-1603MEF. The spinner is hidden for
                // other types, and ReadTask replaces the block for the 1803MEA.
                Log.d("#TEST", "Ausgewählt P" + currentPrg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Hier tut sich nichts
            }
        });
    }

    // Gerätetyp aufgrund der Nummer bestimmen
    public static int getDeviceTyp(int devid) {
        // 0 means unknown type. It is also the result when CheckNumber.checkDevIdNumber rejects
        // the decimal string.
        int devtyp = 0;
        // Geräte-Typ finden
        if(CheckNumber.checkDevIdNumber(String.valueOf(devid))) {
            // Gerätetyp = (Nummer / 100000) - 700
            devtyp = (devid/100000)-700;
            // Only types 1 to 99 are kept. Any device number below 70100000 or at 80000000 and
            // above yields 0.
            if(devtyp<=0 || devtyp>=100) {
                // Unbekannte Serien-Nr.
                devtyp = 0;
            }
        }

        return  devtyp;
    }

    // Button-Klick: Datentransfer starten
    public void WriteDevice(View view) {
        // Button für Datentransfer zum initialisieren der Datenübertragung
        // Verschiedene Schritte
        // 1. Bluetooth Verbindung wurde nicht aufgebaut -> Verbinde automatisch!!!
        // 2. Daten wurden noch nicht vom Gerät gelesen -> Lese Gerätedaten für Daten-Übernahme
        // 3. Daten wurden vom Gerät gelesen, aber Übertragung ist unvollständig (Therapie wird überschrieben) -> Schreibe Gerätedaten!!!
        // 4. Daten wurden komplett in das Gerät geschrieben und Übertragung ist abgeschlossen

        if(!is_connected) {
            // Verbindung ist abgebrochen
            // Starte die Verbindung
            Log.d(LOG_TAG, "Gerät: "+ currentMac +" <-> wieder verbinden");
            // Aktiviere Verbindung
            new ConnectTask().execute(currentMac);
        } else if(is_ready) {
            // Die Übertragung war erfolgreich -> Activity beenden
            final GlobalData globalData = ((GlobalData) getApplicationContext());
            // is_ready is checked before set_write. After a successful write, or when an unchanged
            // unlimited sequence was found, the press closes the activity instead of transferring
            // again.
            globalData.setState(GlobalData.GLOBALSTATE_DEVICE_READY);    // Datenübertragung komplett
            finish();
        } else if(!set_write) {
            // Lese zunächst Therapiedaten und wechsle dann den Programmblock
            Log.d(LOG_TAG, "Gerät: "+ currentMac +" <-- Therapiedaten lesen");
            // Starte Task für Datentransfer lesend
            new ReadTask().execute();
        } else {
            // Writing is reached only when connected, not finished and set_write is true.
            // set_write is false after a connect that ends in STATELINE_CONNECT with no completed
            // read, so the first press after connecting reads. The next press writes once a read
            // has set is_read.
            Log.d(LOG_TAG, "Gerät: "+ currentMac +" --> Therapiedaten schreiben");
            // Starte Task für Datentransfer schreibend
            new WriteLpsTask().execute(currentLps);
        }
    }


    // Liest die Geräte-Information und zeigt sie in einem Dialog an
    public class ReadInfoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(BlueTransmitter.this);
            pDialog.setTitle(getResources().getString(R.string.progress_read_device_title));
            pDialog.setMessage(getResources().getString(R.string.progress_read_device_text));
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Init and close wrap the single info read, as for every other transfer.
                if (!InitDevice()) {
                    return false;   // Initialisierung fehlgeschlagen
                }

                if (readDeviceInfo() == 0) {
                    return false;   // Lesen der Geräte-Informationen fehlgeschlagen
                }

                if (!CloseDevice()) {
                    return false;   // Schließen der Datenübertragung fehlgeschlagen
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
            if (result) {
                // Zeige die Geräte-Information an
                final Dialog dialog = new Dialog(BlueTransmitter.this);
                dialog.setContentView(R.layout.dialog_info);
                dialog.setTitle(getResources().getString(R.string.dialog_info_title));
                TextView dialog_text = (TextView) dialog.findViewById(R.id.dialog_text);
                dialog_text.setText(getResources().getString(R.string.dialog_info_device_no) + " "
                        + DeviceMemo.getDeviceId() + "\n"
                        + getResources().getString(R.string.dialog_info_device_mac) + " "
                        + currentMac + "\n"
                        + getResources().getString(R.string.dialog_info_device_version) + " "
                        + (int) DeviceMemo.getDeviceMajorV() + "."
                        + (int) DeviceMemo.getDeviceMinorV());
                Button dialog_ButtonOK = (Button) dialog.findViewById(R.id.dialog_ButtonOK);
                dialog_ButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // Lesen fehlgeschlagen
                Toast toast = Toast.makeText(BlueTransmitter.this, getResources().getString(R.string.device_errorMessage_infofailed), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }


    public class ConnectTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(BlueTransmitter.this);
            pDialog.setTitle(getResources().getString(R.string.progress_connectdevicetitle));
            pDialog.setMessage(getResources().getString(R.string.progress_connectdevicetext));
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The MAC passed to execute is not read; the field currentMac is used instead.
            try {
                // Starte die Verbindungssuche
                ConnectDevice(currentMac);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pDialog.dismiss();
            // The outcome is read from is_connected, because doInBackground returns nothing.
            if (is_connected) {
                SetStateLine(STATELINE_CONNECT);      // Verbindung wurde mit dem Gerät hergestellt
            } else {
                SetStateLine(STATELINE_NOCONNECT);    // Keine Verbindung mit LPS möglich
            }
        }
    }


    // Liest die Therapiedaten vom Gerät
    public class ReadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(BlueTransmitter.this);
            pDialog.setTitle(getResources().getString(R.string.progress_read_device_title));
            pDialog.setMessage(getResources().getString(R.string.progress_read_device_text));
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!InitDevice()) {
                    return false;   // Initialisierung fehlgeschlagen
                }

                // LPS-1603MEF: read all IDs, select the block chosen in the app, then check
                // through readDeviceLpsId that the device reports that same block. The ID stored
                // there goes into DeviceMemo for the comparison in onPostExecute.
                if(currentDeviceTyp == DEVICE_ID_LPS1603MEF) {
                    // Lese die Liste aller IDs in allen Programm-Blöcken
                    if (!readDeviceAllLpsId()) {
                        return false;   // Lesen aller IDs fehlgeschlagen
                    }

                    if (currentPrg < 1 || currentPrg > DEVICE_APPSIZE) {
                        return false;   // Ungültiger Programmblock
                    }

                    // Wähle den nachfolgenden freien Programm-Block, am besten den aktuellen Nutzerblock
                    if (!selectDevicePrg(currentPrg)) {
                        return false;   // Wahl des Programmblocks fehlgeschlagen
                    }

                    int devicePrg = readDeviceLpsId(); // Lese LPS-ID und Programmblock-Nr.
                    if (devicePrg < 1) {
                        return false;   // Lesen der aktuellen LPS-ID fehlgeschlagen
                    } else if (devicePrg != currentPrg) {
                        return false;   // Der gelesene Programmblock stimmt nicht mit dem gewählten überein
                    }

                    // Initialisiere die Variable, damit diese nicht dauerhaft auf einem
                    // vorher ausgewähltem Wert bleibt!
                    is_deviceprg = false;

                    // is_deviceprg later picks the refresh icon in SetStateLine when the selected
                    // block already holds this LPS-ID.
                    if (DeviceMemo.getDeviceLpsId() == currentLpsId) {
                        // Das ausgewählte Gerät ist auf die selbe Sequenz wie ausgewählte Sequenz eingestellt
                        is_deviceprg = true;
                    }

                } else if(currentDeviceTyp == DEVICE_ID_LPS1803MEA) {
                    // LPS-1803MEA: the block is found on the device by name and replaces the
                    // spinner choice. The slot whose 8-char name equals appName is taken first,
                    // otherwise the first empty slot.
                    if (!readDeviceAllNames()) {
                        return false;   // Lesen aller Namen fehlgeschlagen
                    }

                    currentPrg = 0;
                    int freePrg = 0;

                    // Wähle den Programmblock mit dem entsprechendem Namen aus oder den nachfolgenden freien Programm-Block
                    for (byte n = 0; n < nameList.size(); n++) {
                        if (appName.equals(nameList.get(n))) {
                            // Nutzername ist als Name im Gerät gespeichert
                            currentPrg = n + 1;
                            break;
                        } else if (nameList.get(n).equals("") && freePrg == 0) {
                            // Wähle den Programm-Block aus, der als erstes gefunden wurde
                            freePrg = n + 1;
                        }
                    }

                    // Lese die Liste aller IDs in allen Programm-Blöcken
                    if (!readDeviceAllLpsId()) {
                        return false;   // Lesen aller IDs fehlgeschlagen
                    }

                    if (currentPrg == 0) {
                        // Nutzername wurde noch nicht gefunden
                        currentPrg = freePrg;
                    }

                    // With no matching name and no free slot, the device is closed and true is
                    // returned with currentPrg at 0. onPostExecute reports this as
                    // STATELINE_ERROR_PRG instead of a read error.
                    if (currentPrg == 0) {
                        // Nutzername wurde nicht gefunden und alle Programm-Blöcke sind voll
                        // Abbruch -> fehlender Programm-Block mit dem Nutzernamen
                        if (!CloseDevice()) {
                            return false;   // Schließen der Datenübertragung fehlgeschlagen
                        }
                        return true;
                    }

                    if (currentPrg < 1 || currentPrg > DEVICE_APPSIZE) {
                        return false;   // Ungültiger Programmblock
                    }

                    // Wähle den nachfolgenden freien Programm-Block, am besten den aktuellen Nutzerblock
                    if (!selectDevicePrg(currentPrg)) {
                        return false;   // Wahl des Programmblocks fehlgeschlagen
                    }

                    int devicePrg = readDeviceLpsId(); // Lese LPS-ID und Programmblock-Nr.
                    if (devicePrg < 1) {
                        return false;   // Lesen der aktuellen LPS-ID fehlgeschlagen
                    } else if (devicePrg != currentPrg) {
                        return false;   // Der gelesene Programmblock stimmt nicht mit dem gewählten überein
                    }

                    // Initialisiere die Variable, damit diese nicht dauerhaft auf einem
                    // vorher ausgewähltem Wert bleibt!
                    is_deviceprg = false;

                    if (DeviceMemo.getDeviceLpsId() == currentLpsId) {
                        // Das ausgewählte Gerät ist auf die selbe Sequenz wie ausgewählte Sequenz eingestellt
                        is_deviceprg = true;
                    }
                }

                // These reads run for every device type, and each fails on a negative result (the
                // device info on 0). Only the 1403ME reaches this point without a block having
                // been selected.
                if (readDeviceInfo() == 0) {
                    return false;   // Lesen der Geräte-Informationen fehlgeschlagen
                } else if (readDeviceDosage() < 0) {
                    return false;   // Lesen der Dosierung fehlgeschlagen
                } else if (readDeviceItems() < 0) {
                    return false;   // Lesen der Anzahl Anwendungen fehlgeschlagen
                } else if (readDeviceUsedItems() < 0) {
                    return false;   // Lesen der Anzahl verwendeter Anwendungen fehlgeschlagen
                } else if (readDeviceCancelledItems() < 0) {
                    return false;   // Lesen der Anzahl abgebrochener Anwendungen fehlgeschlagen
                } else if (readDeviceLps() < 0) {
                    return false;   // Lesen der Sequenz fehlgeschlagen
                }

                if (!CloseDevice()) {
                    return false;   // Schließen der Datenübertragung fehlgeschlagen
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
            if (result) {
                // Lesen war erfolgreich
                Toast toast = Toast.makeText(BlueTransmitter.this, getResources().getString(R.string.text_toast_read), Toast.LENGTH_SHORT);
                toast.show();

                // This check comes first so that is_read stays false when no block was found on an
                // LPS-1803MEA.
                if ((currentDeviceTyp == DEVICE_ID_LPS1803MEA) && (currentPrg == 0)) {
                    // Gerät hat keinen freien Programmblock
                    SetStateLine(STATELINE_ERROR_PRG);
                } else {
                    is_read = true;     // Daten des Gerätes wurden gelesen
                    // Datenbank mit neuen Anwendungs-Daten füllen
                    if ( act_appid > 0 ) {
                        // Aktualisiere alle Daten des aktuellen appid Eintrages
                        dataSource.updateTherapyMemo(act_appid, DeviceMemo.getDeviceItems(),
                                DeviceMemo.getDeviceUsed(), DeviceMemo.getDeviceCancelled(), "");
                        // The device counters from this read are stored once in the user's open
                        // entry. act_appid is cleared so that a later read does not update the
                        // entry again.
                        act_appid = 0;
                    }
                    // Wähle die Programmwechsel-Option
                    if(currentDeviceTyp==DEVICE_ID_LPS1403ME) {
                        // An LPS-1403ME is matched by sequence content, and all other types by
                        // LPS-ID. The comparison ignores case because elements read back are
                        // lowercase hex, while the stored sequence may use either case.
                        if(DeviceMemo.getDeviceLps().toLowerCase().equals(currentLps.toLowerCase())) {
                            // Die Sequenz ist bereits im Gerät
                            if (is_limit) {
                                if (!add_limit) {
                                    // Gefundene Sequenz des Gerätes ist bereits
                                    // in der Therapiedatenbank enthalten und aktiv
                                    is_read = false; // Überschreibe das komplette Lesen der Daten -> es ist bereits auf dem Gerät
                                    // With is_read false, set_write stays false, so pressing the
                                    // button again reads the device instead of writing to it.
                                    SetStateLine(STATELINE_ALREADYUSED);
                                } else {
                                    SetStateLine(STATELINE_CONNECT);    // Therapiedaten kann eingespielt werden
                                }
                            } else {
                                // Es ist bereits die korrekte Sequenz im Gerät!
                                is_read = false; // Überschreibe das komplette Lesen der Daten -> es ist bereits auf dem Gerät
                                // The sequence is unlimited and already identical, so nothing
                                // needs writing. is_ready makes the next button press finish the
                                // activity.
                                is_ready = true; // Setze die Übertragung als komplett
                                SetStateLine(STATELINE_OK);
                            }
                        } else {
                            SetStateLine(STATELINE_CONNECT);    // Therapiedaten kann eingespielt werden
                        }
                    } else {
                        if(DeviceMemo.getDeviceLpsId()==currentLpsId) {
                            if (is_limit) {
                                if (!add_limit) {
                                    // Gefundene LPS-ID des Gerätes ist bereits
                                    // in der Therapiedatenbank enthalten und aktiv
                                    is_read = false; // Überschreibe das komplette Lesen der Daten -> es ist bereits auf dem Gerät
                                    SetStateLine(STATELINE_ALREADYUSED);
                                } else {
                                    SetStateLine(STATELINE_CONNECT);    // Therapiedaten kann geschrieben werden
                                }
                            } else {
                                SetStateLine(STATELINE_CONNECT);        // Therapiedaten kann geschrieben werden
                            }
                        } else {
                            SetStateLine(STATELINE_CONNECT);            // Therapiedaten kann geschrieben werden
                        }
                    }
                }
            } else {
                // Lesen fehlgeschlagen
                SetStateLine(STATELINE_ERROR_RW);
            }
        }
    }


    // Schreibt die Therapiedaten in das Gerät
    public class WriteLpsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(BlueTransmitter.this);
            pDialog.setTitle(getResources().getString(R.string.progress_write_device_title));
            pDialog.setMessage(getResources().getString(R.string.progress_write_device_text));
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The order on the device is: choose the block, then the name (1803MEA only), then
                // the LPS-ID, then dosage, uses, counter reset and sequence, then close. Name and
                // ID go into the selected block, so the block must be selected first. Any failed
                // step stops the task with false and leaves the remaining steps unsent.
                if (!InitDevice()) {
                    return false;   // Initialisierung fehlgeschlagen
                }

                // Schreibe die Daten zum Gerät, bei 1603MEF und 1803MEA muss der Programmblock gewählt werden
                if (currentDeviceTyp == DEVICE_ID_LPS1803MEA) {
                    if (currentPrg < 1 || currentPrg > DEVICE_APPSIZE) {
                        return false;   // Ungültiger Programmblock
                    }

                    if (!selectDevicePrg(currentPrg)) {
                        return false;   // Wahl des Programmblocks fehlgeschlagen
                    }

                    if (!writeDeviceAppName(appName)) {
                        return false;   // Schreiben des Namens fehlgeschlagen
                    }

                    if (!writeDeviceLpsId(currentLpsId)) {
                        return false;   // Schreiben der LPS-ID fehlgeschlagen
                    }

                } else if (currentDeviceTyp == DEVICE_ID_LPS1603MEF) {
                    if (currentPrg < 1 || currentPrg > DEVICE_APPSIZE) {
                        return false;   // Ungültiger Programmblock
                    }

                    if (!selectDevicePrg(currentPrg)) {
                        return false;   // Wahl des Programmblocks fehlgeschlagen
                    }

                    if (!writeDeviceLpsId(currentLpsId)) {
                        return false;   // Schreiben der LPS-ID fehlgeschlagen
                    }

                } else if (currentDeviceTyp == DEVICE_ID_LPS1403ME) {
                    // Erst ab Geräte-Nr. 70300246 wird die LPS-ID geschrieben
                    if (currentDeviceId >= 70300246) {
                        // On an LPS-1403ME the LPS-ID is written only from device number 70300246
                        // on. writeDeviceLps uses the same limit to choose block transfer.
                        if (!writeDeviceLpsId(currentLpsId)) {
                            return false;   // Schreiben der LPS-ID fehlgeschlagen
                        }
                    }
                }

                // The casts keep only the low 8 bits. A limit of 255, which setTherapyData treats
                // as unlimited, is sent as 0xFF, and values above 255 wrap around.
                if (!writeDeviceDosage((byte) currentDosage)) {
                    return false;   // Schreiben der Dosierung fehlgeschlagen
                } else if (!writeDeviceItems((byte) currentLimit)) {
                    return false;   // Schreiben der Anzahl Anwendungen fehlgeschlagen
                } else if (!clearDeviceCounter()) {
                    return false;   // Zurücksetzen der Sitzungen auf 0 fehlgeschlagen
                } else if (!writeDeviceLps(currentLps)) {
                    return false;   // Schreiben der Sequenz fehlgeschlagen
                }

                if (!CloseDevice()) {
                    return false;   // Schließen der Datenübertragung fehlgeschlagen
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
            if (result) {
                // Schreiben war erfolgreich
                // Setze alle offenen Einträge von diesem Nutzer auf abgeschlossen
                List<TherapyMemo> TherapyMemoList = dataSource.getAllUserTherapyMemos(currentUserId);
                // Every open entry of the user gets today's end date. If the entry belongs to
                // another sequence, that sequence is also set to state -1; otherwise the sequence
                // stays active.
                for (int n = 0; n < TherapyMemoList.size(); n++) {
                    if (TherapyMemoList.get(n).getAppEnd().equals("")) {
                        if(Integer.parseInt(TherapyMemoList.get(n).getAppLps())!=currentLpsId) {
                            // Setze das Enddatum in der TABLE_APPLICATION
                            dataSource.updateEndTherapyMemo(TherapyMemoList.get(n).getAppId(), DateTime.getDateFormat("yyyy.MM.dd"));
                            // Deaktiviere die alte Sequenz
                            dataSource.updateStateLpsMemo(Integer.parseInt(TherapyMemoList.get(n).getAppLps()), LpsActivity.LPSSTATE_CLOSED);
                        } else {
                            // Setze das Enddatum in der TABLE_APPLICATION, die Sequenz bleibt aktiv
                            dataSource.updateEndTherapyMemo(TherapyMemoList.get(n).getAppId(), DateTime.getDateFormat("yyyy.MM.dd"));
                        }
                    }
                    // Lösche alle Einträge des Nutzers ab dem 30. Eintrag
                    if (n >= UserMemoDataSource.THERAPY_SIZE) {
                        // Entries at list position 30 and beyond are deleted, keeping the first 30
                        // in the order returned by getAllUserTherapyMemos.
                        dataSource.deleteTherapyMemo(TherapyMemoList.get(n).getAppId());
                        Log.d("#TEST", "n("+n+") >= 30 Löschen!");
                    }
                }
                // Erstelle eine neue Behandlung für den aktuellen Nutzer
                // Protokolliere das erfolgreiche Programmieren des Gerätes
                // Dazu gehören die Nutzer-ID, die Sequenz-ID, die Geräte-ID
                dataSource.createTherapyMemo(Integer.toString(currentUserId), Integer.toString(currentLpsId),
                        Integer.toString(currentDeviceId), currentDosage, currentLimit, 0, 0, DateTime.getDateFormat("yyyy.MM.dd"), "", currentPrg);
                // The entry created above has counters 0 and an empty end date. It is the open
                // entry the next setTherapyData picks up for this device and block.
                is_ready = true;
                SetStateLine(STATELINE_OK); // Übertragung erfolgreich
            } else {
                SetStateLine(STATELINE_ERROR_RW);   // Schreiben fehlgeschlagen
            }
        }
    }

    // Hole Verbindungsdaten aus den zugewiesenen Daten
    public boolean InitTransmitter() {
        boolean bRueck = true;

        // Hole das Adapter Objekt
        adapter = BluetoothAdapter.getDefaultAdapter();

        // Prüfe Status
        if (adapter != null && adapter.isEnabled()) {
            Log.d(LOG_TAG, "onCreate: Bluetooth-Adapter ist bereit");
        } else {
            Log.e(LOG_TAG, "onCreate: Bluetooth Fehler: Deaktiviert oder nicht vorhanden");
            bRueck = false;
        }

        return bRueck;
    }

    public boolean ConnectDevice(String mac_adresse) {
        Log.d(LOG_TAG, "Verbinde mit " + mac_adresse);

        // The MAC must have the form XX:XX:XX:XX:XX:XX. getRemoteDevice throws
        // IllegalArgumentException for other forms, which ConnectTask catches.
        BluetoothDevice remote_device = adapter.getRemoteDevice(mac_adresse);

        try {
            // Opens an RFCOMM channel to the serial-port service given by uuid.
            socket = remote_device.createInsecureRfcommSocketToServiceRecord(uuid);

            Log.d(LOG_TAG, "Socket erstellt UUID: " + uuid);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Socket Erstellung fehlgeschlagen: " + e.toString());
        }

        // Discovery is stopped before connecting, since a running discovery slows down the
        // connection.
        adapter.cancelDiscovery();

        try {
            socket.connect();

            Log.d(LOG_TAG, "Socket verbunden");
            is_connected = true;
        } catch (IOException e) {
            is_connected = false;
            Log.e(LOG_TAG, "Socket kann nicht verbinden: " + e.toString());
        }

        // After a failed connect the socket is closed. is_connected stays false, so the stream
        // lookups below cannot turn the result into success.
        if(!is_connected) {
            try {
                socket.close();
            } catch(Exception e) {
                Log.e(LOG_TAG, "Socket kann nicht beendet werden: " + e.toString());
            }
        }

        try {
            stream_out = socket.getOutputStream();

            Log.d(LOG_TAG, "OutputStream erstellt");
        } catch (IOException e) {
            Log.e(LOG_TAG, "OutputStream Fehler: " + e.toString());
            is_connected = false;
        }

        try {
            stream_in = socket.getInputStream();

            Log.d(LOG_TAG, "InputStream erstellt");
        } catch (IOException e) {
            Log.e(LOG_TAG, "InputStream Fehler: " + e.toString());
            is_connected = false;
        }

        if(is_connected) {
            Log.d(LOG_TAG, "Verbunden mit " + mac_adresse);
        } else {
            Log.e(LOG_TAG, "Verbindungsfehler mit " + mac_adresse);
        }

        // ConnectTask ignores this return value and reads is_connected instead.
        return is_connected;
    }

    public void DisconnectDevice()
    {
        // Only acts on an open connection. The flag is cleared before closing, so repeated calls
        // do nothing.
        if(is_connected && stream_out!=null) {
            is_connected = false;
            Log.d(LOG_TAG, "Trennen: Beende Verbindung");
            try {
                // Verbindung schließen
                stream_out.flush();
                socket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Fehler beim beenden des Streams und schliessen des Sockets: " + e.toString());
            }
        } else {
            Log.d(LOG_TAG, "Trennen: Keine Verbindung zum beenden");
        }
    }

    /**
     * Does nothing when not connected and only logs write errors. A failed send therefore shows up
     * later as a missing or wrong reply.
     */
    public void SendData(byte[] buff) {
        if( is_connected )    {
            Log.d(LOG_TAG, "Sende " + buff.length +" Bytes: ");
            try {
                stream_out.write(buff);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception beim Senden: " + e.toString());
            }
        }
    }

    /**
     * Polls up to 10 times with 200 ms pauses, about 2 seconds at most. Only one read is made, of
     * at most 1024 bytes. The result is whatever had arrived by then, so a reply that arrives in
     * parts comes back short and fails the caller's length check. A read error ends the polling at
     * once.
     */
    public byte[] ReceiveData() {
        byte[] buff = new byte[1024];
        byte[] rx = null;

        for(int t=0; t<10; t++) {
            try {
                if(stream_in.available()>0) {
                    int size = stream_in.read(buff);
                    rx = Arrays.copyOfRange(buff, 0, size);
                    Log.d(LOG_TAG, "Anzahl empfangender Bytes: "+String.valueOf(size));
                    break;
                } else {
                    Log.d(LOG_TAG, "Keine Bytes empfangen");
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "Fehler beim Empfangen: "+e.toString());
                break;
            }
            wait(200);
        }
        // Never returns null. A timeout or a read error yields an empty array, which every length
        // check rejects.
        if(rx == null) {
            rx = new byte[0];
        }
        return rx;
    }

    public void SendByte(byte txb) {
        byte[] buff = {txb};

        if( is_connected )    {
            try {
                stream_out.write(buff);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception beim Senden: "+e.toString());
            }
        }
    }

    public byte ReceiveByte() {
        byte[] buff = new byte[1];
        // After about 2 seconds without data, or after a read error, 0 is returned. Callers
        // compare the result with their checksum, so this 0 cannot be told apart from a received 0
        // byte.
        byte rx = 0;

        for(int t=0; t<10; t++) {
            try {
                if(stream_in.available()>0) {
                    stream_in.read(buff);
                    rx = buff[0];
                    return rx;
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "Fehler beim Empfangen: "+e.toString());
                break;
            }
            wait(200);
        }
        Log.d(LOG_TAG, "Kein Byte empfangen!");
        return rx;
    }

    public boolean InitDevice()
    {
        boolean bRueck = false;
        byte[] txb;
        byte[] rxb;

        Log.d(LOG_TAG, "Grät wird für Datenübertragung initialisiert!");

        txb = new byte[1];

        // The init byte goes out alone, without ESC, length or checksum.
        txb[0] = BT_CMD_INIT;

        // 10 Versuche, wenn das Gerät sich nicht initialisiert
        for(int t=0; t<10; t++) {
            // Each attempt waits 200 ms and then polls for up to about 2 seconds. Ten failed
            // attempts therefore take roughly 22 seconds.
            SendData(txb);

            // Warte 200ms zwischen Transfer
            wait(200);

            rxb = ReceiveData();
            for (int i = 0; i < rxb.length; i++) {

                // Any byte of the reply may be the ready marker, and the bytes around it are
                // ignored.
                if (rxb[i] == BT_CMD_ISINIT) {
                    Log.d(LOG_TAG, "Grät ist für Datenübertragung bereit!");
                    is_init = true;
                    bRueck = true;
                    break;
                }
            }
            if (bRueck) {
                break;
            }
        }
        if(!bRueck) {
            Log.e(LOG_TAG, "Grät nicht für Datenübertragung initialisiert!");
            is_init = false;
        }

        return bRueck;
    }

    public boolean CloseDevice()
    {
        boolean bRueck = false;
        byte[] txb;
        byte   rxb;
        byte   chk;

        // Beende die Datenübertragung
        txb = new byte[6];

        Log.d(LOG_TAG, "Datenübertragung schließen");

        // The close frame is ESC, the command, length 1 as 0x01 0x00, one 0xFF byte and a checksum
        // over the five bytes before it. Example: 0x1B + 0x45 + 0x01 + 0x00 + 0xFF = 0x160, kept
        // as 0x60. The device must answer with that same byte.
        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMD_CLOSE;
        chk += txb[1];
        txb[2] = IntToBytes(1)[0];
        chk += txb[2];
        txb[3] = IntToBytes(1)[1];
        chk += txb[3];
        txb[4] = BT_CMD_EOF;
        chk += txb[4];
        txb[5] = chk;

        SendData(txb);
        wait(100);
        rxb = ReceiveByte();

        if(chk!=rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
        } else {
            Log.d(LOG_TAG, "Datenübertragung geschlossen");
            bRueck = true;
        }

        return bRueck;
    }

    public int readDeviceInfo()
    {
        int ret = 0;
        byte[] txb;
        byte[] rxb;
        byte   chk;
        byte[] bytefield;

        txb = new byte[4];

        Log.d(LOG_TAG, "Geräteinfo lesen");

        // A read command is ESC, the command, then the requested length as low byte and high byte,
        // with no checksum byte sent. chk starts as the byte sum of these four header bytes and
        // wraps modulo 256 because it is a byte. Example: 0x1B + 0x78 + 0x08 + 0x00 = 0x9B.
        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_DEVINFO;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_DEVINFO)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_DEVINFO)[1];
        chk += txb[3];

        SendData(txb);
        wait(100);
        rxb = ReceiveData();
        // The reply must be exactly the 8 requested data bytes plus one checksum byte. Anything
        // else fails here and the method returns 0, including the empty array left by a timeout.
        if(rxb.length != BT_LEN_DEVINFO+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_DEVINFO+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme
            for(int i=0; i<rxb.length-1; i++) {
                // The reply checksum also covers the header that was sent. chk keeps the header
                // sum and adds every reply byte except the last, and the result must equal that
                // last byte.
                chk += rxb[i];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+ Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                // Lese die Geräte-Nr. und konvertiere sie
                bytefield = new byte[4];

                // [HB][ ][ ][LB] wird getauscht zu [LB][ ][ ][HB]
                bytefield[3] = rxb[0];
                bytefield[2] = rxb[1];
                bytefield[1] = rxb[2];
                bytefield[0] = rxb[3];
                // ByteArrayToInt reads bytefield[0] as the most significant byte, so after the
                // swap rxb[0] ends up least significant. Reply bytes 01 02 03 04 give 0x04030201.
                DeviceMemo.setDeviceId(ByteArrayToInt(bytefield));

                Log.d(LOG_TAG, "Ser.-Nr.: "+DeviceMemo.getDeviceId());

                // Lese die Software-Version aus
                DeviceMemo.setDeviceMajorV(rxb[4]);
                DeviceMemo.setDeviceMinorV(rxb[5]);

                Log.d(LOG_TAG, "MajorV: "+(int)DeviceMemo.getDeviceMajorV());
                Log.d(LOG_TAG, "MinorV: "+(int)DeviceMemo.getDeviceMinorV());

                // Lese die Hardware-Version aus
                DeviceMemo.setDeviceHardwareMajV(rxb[6]);
                DeviceMemo.setDeviceHardwareMinV(rxb[7]);

                Log.d(LOG_TAG, "MajorH: "+(int)DeviceMemo.getDeviceHardwareMajV());
                Log.d(LOG_TAG, "MinorH: "+(int)DeviceMemo.getDeviceHardwareMinV());

                // The device number doubles as the return value, so a device that reports number 0
                // is treated as a failed read.
                ret = DeviceMemo.getDeviceId();
            }
        }
        return ret;
    }

    // Welche ID ist im gewählten Programmblock hinterlegt? Liefert die Programmblock-Nr.
    public int readDeviceLpsId()
    {
        // -1 marks a length or checksum failure.
        int ret = -1;       // Fehler, wenn -1
        byte[] txb;
        byte[] rxb;
        byte   chk;
        byte[] bytefield;
        byte   intPrg;

        txb = new byte[4];

        Log.d(LOG_TAG, "LPS-ID lesen");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_LPSID;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_R_LPSID)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_R_LPSID)[1];
        chk += txb[3];

        SendData(txb);
        wait(100);
        rxb = ReceiveData();
        if(rxb.length != BT_LEN_R_LPSID+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_R_LPSID+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme ohne letztes Byte
            for(int i=0; i<rxb.length-1; i++) {
                chk += rxb[i];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                // Lese die ID und konvertiere sie
                bytefield = new byte[4];

                // [HB][ ][ ][LB] wird getauscht zu [LB][ ][ ][HB]
                bytefield[3] = rxb[0];
                bytefield[2] = rxb[1];
                bytefield[1] = rxb[2];
                bytefield[0] = rxb[3];
                DeviceMemo.setDeviceLpsId(ByteArrayToInt(bytefield));

                // Lese den ausgewählten Block aus
                intPrg = rxb[4];

                Log.d(LOG_TAG, "LPS-Nr.: "+DeviceMemo.getDeviceLpsId()+" auf P"+intPrg);

                // The fifth data byte is the block the device reports as selected, read as a
                // signed byte. Callers compare it with currentPrg and reject anything below 1.
                ret = (int)intPrg;
            }
        }
        return ret;
    }

    public boolean readDeviceAllLpsId()
    {
        boolean ret = false;
        byte[] txb;
        byte[] rxb;
        byte   chk;
        byte   i;
        byte[] bytefield;

        txb = new byte[4];

        Log.d(LOG_TAG, "Alle LPS-IDs lesen");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_ALIDS;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_ALLIDS)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_ALLIDS)[1];
        chk += txb[3];

        SendData(txb);
        wait(100);
        rxb = ReceiveData();
        // 32 data bytes are four per block for all eight blocks, plus one checksum byte.
        if(rxb.length != BT_LEN_ALLIDS+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_ALLIDS+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme ohne letztes Byte
            for(int i1=0; i1<rxb.length-1; i1++) {
                chk += rxb[i1];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                // Lese die IDs und konvertiere sie
                for(i=0; i<DEVICE_APPSIZE; i++) {
                    bytefield = new byte[4];

                    // [B3][B2][B1][B0]
                    bytefield[3] = rxb[i*4+3];
                    bytefield[2] = rxb[i*4+2];
                    bytefield[1] = rxb[i*4+1];
                    bytefield[0] = rxb[i*4];
                    // Unlike readDeviceInfo and readDeviceLpsId, no swap happens here. rxb[i*4]
                    // becomes the most significant byte, so bytes 01 02 03 04 give 0x01020304.
                    // Slots 0 to 7 stand for blocks 1 to 8.
                    DeviceMemo.setDeviceLpsIdItem(i, ByteArrayToInt(bytefield));

                    Log.d(LOG_TAG, "LPS-Nr. "+i+" = "+DeviceMemo.getDeviceLpsIdItem(i));
                }
                ret = true;
            }
        }
        return ret;
    }

    public boolean readDeviceAllNames()
    {
        boolean ret = false;
        byte[] txb;
        byte[] rxb;
        byte   chk;
        byte   i;
        String strName;

        txb = new byte[4];

        Log.d(LOG_TAG, "Alle Namen lesen");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_ANAMES;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_ANAMES)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_ANAMES)[1];
        chk += txb[3];

        SendData(txb);
        // The 65-byte reply is given 300 ms before polling instead of the usual 100 ms.
        wait(300);
        rxb = ReceiveData();
        if(rxb.length != BT_LEN_ANAMES+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_ANAMES+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme ohne letztes Byte
            for(int i1=0; i1<rxb.length-1; i1++) {
                chk += rxb[i1];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                // Lese die Namen und konvertiere sie
                for(i=0;i<DEVICE_APPSIZE;i++) {
                    strName = "";
                    for(byte m=0;m<BT_LEN_NAME;m++) {
                        // The first 0xFF byte marks the slot as empty and drops the characters
                        // read before it. A slot is therefore either its full 8 characters or "".
                        if(rxb[i*BT_LEN_NAME+m]==(byte)0xFF) {
                            // Leerer Programmblock
                            strName = "";
                            break;
                        } else {
                            // Bytes become chars one by one and trailing spaces are kept. This
                            // matters because ReadTask compares these names with appName, which is
                            // padded with spaces to 8 chars.
                            strName += String.valueOf((char) (rxb[i * BT_LEN_NAME + m] & 0xFF));
                        }
                    }
                    // nameList grows to eight entries on the first read and is overwritten by
                    // index afterwards, so it always holds the latest read in block order.
                    if(nameList.size()<DEVICE_APPSIZE) {
                        nameList.add(strName);
                    } else {
                        nameList.set(i, strName);
                    }

                    Log.d(LOG_TAG, "Name: '" + nameList.get(i) + "'");
                }

                ret = true;
            }
        }
        return ret;
    }

    public int readDeviceDosage()
    {
        int ret = -1;
        byte[] txb;
        byte[] rxb;
        byte   chk;

        txb = new byte[4];

        Log.d(LOG_TAG, "Dosierung lesen");

        // Example: the header sums to 0x1B + 0x64 + 0x01 + 0x00 = 0x80. A reply with dosage 0x0A
        // must then end with checksum 0x8A.
        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_DOSAGE;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_DOSAGE)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_DOSAGE)[1];
        chk += txb[3];

        SendData(txb);
        wait(100);
        rxb = ReceiveData();
        if(rxb.length != BT_LEN_DOSAGE+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_DOSAGE+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme ohne letztes Byte
            for(int i=0; i<rxb.length-1; i++) {
                chk += rxb[i];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                // Masking with 0xFF keeps the value in 0 to 255, so a negative return can only
                // mean failure. The counter reads below work the same way.
                DeviceMemo.setDeviceDosage(rxb[0]&0xFF);

                Log.d(LOG_TAG, "Dosierung: "+DeviceMemo.getDeviceDosage());
                ret = DeviceMemo.getDeviceDosage();
            }
        }
        return ret;
    }

    public int readDeviceItems()
    {
        int ret = -1;
        byte[] txb;
        byte[] rxb;
        byte   chk;

        txb = new byte[4];

        Log.d(LOG_TAG, "Verfügbare Anwendungen lesen");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_ITEMS;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_ITEMS)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_ITEMS)[1];
        chk += txb[3];

        SendData(txb);
        wait(100);
        rxb = ReceiveData();
        if(rxb.length != BT_LEN_ITEMS+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_ITEMS+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme ohne letztes Byte
            for(int i=0; i<rxb.length-1; i++) {
                chk += rxb[i];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                // Same rule as the dosage read: 0 to 255 on success, -1 on failure.
                DeviceMemo.setDeviceItems(rxb[0]&0xFF);

                Log.d(LOG_TAG, "Anwendungen: "+DeviceMemo.getDeviceItems());
                ret = DeviceMemo.getDeviceItems();
            }
        }
        return ret;
    }

    public int readDeviceUsedItems() {
        int ret = -1;
        byte[] txb;
        byte[] rxb;
        byte   chk;

        txb = new byte[4];

        Log.d(LOG_TAG, "Durchgeführte Anwendungen lesen");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_USED;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_USED)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_USED)[1];
        chk += txb[3];

        SendData(txb);
        wait(100);
        rxb = ReceiveData();
        if(rxb.length != BT_LEN_USED+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_USED+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme ohne letztes Byte
            for(int i=0; i<rxb.length-1; i++) {
                chk += rxb[i];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                DeviceMemo.setDeviceUsed(rxb[0]&0xFF);

                Log.d(LOG_TAG, "Verwendet: "+DeviceMemo.getDeviceUsed());
                ret = DeviceMemo.getDeviceUsed();
            }
        }

        return ret;
    }

    public int readDeviceCancelledItems() {
        int ret = -1;
        byte[] txb;
        byte[] rxb;
        byte   chk;

        txb = new byte[4];

        Log.d(LOG_TAG, "Abgebrochene Anwendungen lesen");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDR_CANCELLED;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_CANCELLED)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_CANCELLED)[1];
        chk += txb[3];

        SendData(txb);
        wait(100);
        rxb = ReceiveData();
        if(rxb.length != BT_LEN_CANCELLED+1) {
            Log.e(LOG_TAG, "Datenlängen Fehler! "+BT_LEN_CANCELLED+" != "+rxb.length);
        } else {
            // Berechne die Prüfsumme ohne letztes Byte
            for(int i=0; i<rxb.length-1; i++) {
                chk += rxb[i];
            }

            // Prüfsumme vergleichen
            if(chk!= rxb[rxb.length-1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb[rxb.length-1]&0xff));
            } else {
                DeviceMemo.setDeviceCancelled(rxb[0]&0xFF);

                Log.d(LOG_TAG, "Abgebrochen: "+DeviceMemo.getDeviceCancelled());
                ret = DeviceMemo.getDeviceCancelled();
            }
        }

        return ret;
    }

    // **** Speziell für den LPS-1403ME
    public int readDeviceLps() {
        int ret = 0;
        byte[] txb;
        byte[] rxb;
        byte   chk;
        String lps = "";
        int pos = 0;

        txb = new byte[4];

        Log.d(LOG_TAG, "Sequenz lesen");

        // **** Spezial für LPS1403ME -> verwendet kein Programm-Block!
        if(currentDeviceTyp == DEVICE_ID_LPS1403ME) {
            // Only the LPS-1403ME is asked for its sequence. For other types nothing is sent and 0
            // is returned, which callers accept because they only reject negative results.
            txb[0] = BT_CMD_ESC;
            chk = txb[0];
            txb[1] = BT_CMDR_SEQUENCE;
            chk += txb[1];
            txb[2] = IntToBytes(BT_LEN_SEQUENCE)[0];
            chk += txb[2];
            txb[3] = IntToBytes(BT_LEN_SEQUENCE)[1];
            chk += txb[3];

            SendData(txb);
            // 1000 elements plus the checksum need longer to arrive, hence 2000 ms before polling.
            // ReceiveData only returns what is there at its first read.
            wait(2000);     // Lese die Sequenz -> 1000 Zeichen lesen
            rxb = ReceiveData();
            // A wrong length is only logged here, and the checksum comparison below decides the
            // result.
            if (rxb.length != BT_LEN_SEQUENCE + 1) {
                Log.e(LOG_TAG, "Datenlängen Fehler! " + BT_LEN_SEQUENCE + " != " + rxb.length);
            }
            // Berechne die Prüfsumme ohne letztes Byte
            for (int i = 0; i < rxb.length - 1; i++) {
                chk += rxb[i];
            }

            // Prüfsumme vergleichen
            if (chk != rxb[rxb.length - 1]) {
                Log.e(LOG_TAG, "Prüfsummen Fehler! " + Integer.toHexString(chk & 0xff) + " != " + Integer.toHexString(rxb[rxb.length - 1] & 0xff));
                ret = -1;
            } else {
                // Elements 0 to 13 each become one lowercase hex character, "0" to "d", the same
                // range setTherapyData accepts. 0xFF ends the sequence, and any other value aborts
                // with -1.
                while (pos < rxb.length - 1) {
                    // Prüfe das Element auf Gültigkeit
                    if ((rxb[pos] & 0xFF) < 14) {
                        lps += Integer.toHexString(rxb[pos]);
                        // Nächstes Element
                        pos += 1;
                    } else if((rxb[pos]&0xFF) == 0xFF){
                        Log.d(LOG_TAG, "Sequenz Ende: "+lps.length()+" Elemente");
                        // Dies ist das Ende! Bearbeitung unterbrechen
                        break;
                    } else {
                        // Ungültiges Element innerhalb der LPS-Sequenz gefunden! Bearbeitung abbrechen und Fehler melden
                        Log.e(LOG_TAG, "Ungültiges Element in der Sequenz! "+(rxb[pos]&0xFF));
                        return -1;
                    }
                }
                DeviceMemo.setDeviceLps(lps);

                Log.d(LOG_TAG, "Sequenz: " + DeviceMemo.getDeviceLps());
                // Returns the element count, so a sequence that ends right at the first byte
                // returns 0.
                ret = lps.length(); // Hält die Anzahl der Elemente
            }
        } else {
            Log.d(LOG_TAG, "*Kein LPS-1403 ME Gerät");
        }
        return ret;
    }

    public boolean selectDevicePrg(int prg)
    {
        boolean ret = false;
        byte[] txb;
        byte rxb;
        byte   chk;

        txb = new byte[6];

        Log.d(LOG_TAG, "Programmblock-Nr. wählen");

        // A write frame is ESC, the command, the length low and high byte, the payload, then the
        // byte-sum checksum. The device answers with one byte that must equal that checksum. The
        // payload is the low byte of prg, block 1 to 8, and callers check that range before
        // calling.
        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDW_PRG;
        chk += txb[1];
        txb[2] = IntToBytes(1)[0];
        chk += txb[2];
        txb[3] = IntToBytes(1)[1];
        chk += txb[3];
        txb[4] = IntToBytes(prg)[0]; // 1-8
        chk += txb[4];
        txb[5] = chk;

        SendData(txb);
        wait(100);
        rxb = ReceiveByte();

        if(chk!= rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
        } else {
            ret = true;
        }

        return ret;
    }

    public boolean writeDeviceLpsId(int id)
    {
        boolean bRueck = false;
        byte[] txb;
        byte   rxb;
        byte   chk;

        // Schreibe die Sequenz-ID mit Prüfsumme
        txb = new byte[9];

        Log.d(LOG_TAG, "Sequenz-ID schreiben");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDW_LPSID;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_W_LPSID)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_W_LPSID)[1];
        chk += txb[3];
        // The ID goes out least significant byte first, all four bytes. Example: 1234 = 0x000004D2
        // is sent as D2 04 00 00.
        txb[4] = IntToBytes(id)[0]; // Least significant Byte
        chk += txb[4];
        txb[5] = IntToBytes(id)[1];
        chk += txb[5];
        txb[6] = IntToBytes(id)[2];
        chk += txb[6];
        txb[7] = IntToBytes(id)[3]; // Most Significant Byte
        chk += txb[7];
        txb[8] = chk;

        SendData(txb);
        wait(100);
        rxb = ReceiveByte();

        if(chk!= rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
        } else {
            // Daten geschrieben
            bRueck = true;
        }

        return bRueck;
    }

    public boolean writeDeviceAppName(String Name)
    {
        boolean bRueck = false;
        byte i;
        byte[] txb;
        byte   rxb;
        byte   chk;

        // Schreibe den Namen in den gewählten Programmblock
        txb = new byte[13];

        Log.d(LOG_TAG, "Name schreiben");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDW_NAME;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_NAME)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_NAME)[1];
        chk += txb[3];
        // Bearbeite den Namen
        for (i = 0; i < BT_LEN_NAME ; i++) {
            // The payload is always exactly 8 bytes. Longer names are cut and shorter ones padded
            // with spaces. Each char is cast to byte, which keeps only its low 8 bits.
            if( i<Name.length() ) {
                txb[i + 4] = (byte)Name.charAt(i);
            } else {
                // Standard Fill Character " " Hex 0x20
                txb[i + 4] = (byte)0x20;
            }
            chk += txb[i + 4]; // Addiere die Prüfsumme
        }
        txb[12] = chk; // Ende

        SendData(txb);
        wait(100);
        rxb = ReceiveByte();

        if(chk!= rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
        } else {
            // Daten geschrieben
            bRueck = true;
        }

        return bRueck;
    }

    public boolean writeDeviceDosage(byte dosage)
    {
        boolean bRueck = false;
        byte[] txb;
        byte   rxb;
        byte   chk;

        // Schreibe die Dosierung mit Prüfsumme
        txb = new byte[6];

        Log.d(LOG_TAG, "Dosierung schreiben");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDW_DOSAGE;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_DOSAGE)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_DOSAGE)[1];
        chk += txb[3];
        txb[4] = dosage; // Dosierung
        chk += txb[4];
        txb[5] = chk;

        // Sende die zusammengesetzte Message zum Gerät
        SendData(txb);

        // Warte 100ms
        wait(100);

        rxb = ReceiveByte();

        if(chk!= rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
        } else {
            // Daten geschrieben
            bRueck = true;
        }

        return bRueck;
    }

    public boolean writeDeviceItems(byte items)
    {
        boolean bRueck = false;
        byte[] txb;
        byte   rxb;
        byte   chk;

        // Schreibe die Anzahl Anwendungen mit Prüfsumme
        txb = new byte[6];

        Log.d(LOG_TAG, "Anwendungen schreiben");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDW_ITEMS;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_ITEMS)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_ITEMS)[1];
        chk += txb[3];
        txb[4] = items; // Anwendungen
        chk += txb[4];
        txb[5] = chk;

        // Sende die zusammengesetzte Message zum Gerät
        SendData(txb);

        // Warte 100ms
        wait(100);

        rxb = ReceiveByte();

        if(chk!= rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
        } else {
            // Daten geschrieben
            bRueck = true;
        }

        return bRueck;
    }

    public boolean clearDeviceCounter()
    {
        boolean bRueck = false;
        byte[] txb;
        byte   rxb;
        byte   chk;

        // Schreibe den Reset der Sitzungen mit Prüfsumme
        txb = new byte[6];

        Log.d(LOG_TAG, "Zähler löschen");

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDW_CLEAR;
        chk += txb[1];
        txb[2] = IntToBytes(BT_LEN_CLEAR)[0];
        chk += txb[2];
        txb[3] = IntToBytes(BT_LEN_CLEAR)[1];
        chk += txb[3];
        txb[4] = (byte)0xFF; // Reset Verwendet zu 0
        chk += txb[4];
        txb[5] = chk;

        // Sende die zusammengesetzte Message zum Gerät
        SendData(txb);

        // Warte 100ms
        wait(100);

        rxb = ReceiveByte();

        if(chk!= rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
        } else {
            // Daten geschrieben
            bRueck = true;
        }

        return bRueck;
    }

    public boolean writeDeviceLps(String lps)
    {
        boolean bRueck;
        byte[] txb;
        byte   rxb;
        int    b = 0;
        byte   elements[];
        byte   chk;
        int    len = lps.length();

        // Schreibe die Sequenz mit Prüfsumme
        txb = new byte[4];

        Log.d(LOG_TAG,"Sequenz schreiben: Länge = "+len);

        txb[0] = BT_CMD_ESC;
        chk = txb[0];
        txb[1] = BT_CMDW_SEQUENCE;
        chk += txb[1];
        // The length counts the elements plus the trailing 0xFF end byte. Example: 500 elements
        // give 501 = 0x01F5, sent as 0xF5, 0x01.
        txb[2] = IntToBytes(len + 1)[0]; // +1 wegen dem End-of-File Byte
        chk += txb[2];
        txb[3] = IntToBytes(len + 1)[1];
        chk += txb[3];

        // The header is sent without its own checksum. chk keeps running through every element and
        // the end byte. It is sent at the very end, and on older devices also after each
        // 128-element block.
        SendData(txb);

        // **** Spezial für LPS1403ME
        // Geräte unter Nr. 70300246 erhalten die Sequenz in Blöcken zu 128 Elementen mit 800ms Pause
        if(currentDeviceTyp == DEVICE_ID_LPS1403ME && currentDeviceId<70300246) {
            // On an LPS-1403ME below device number 70300246, elements go out in blocks of 128.
            // Each block is followed by the running checksum so far, not a sum of that block
            // alone. Each block must be echoed correctly after 800 ms, or the write stops with
            // false. Example: 300 elements give two full blocks (256) and a last frame of 44
            // elements, 0xFF and the checksum, 46 bytes.
            elements = new byte[len];
            // Each hex character becomes one byte from 0 to 15, and the check in setTherapyData
            // already limits them to 0 to 13. The device receives the values themselves, not ASCII
            // characters.
            for (int e = 0; e < len; e++) {
                // 1-Byte pro Hex-Wert
                elements[e] = Byte.parseByte(lps.substring(e, e + 1), 16);
            }

            // Übertrage in Blöcken von 128, dann Warte 800ms
            txb = new byte[128 + 1];

            for (int e = 0; e < elements.length; e++) {
                txb[b] = elements[e];
                chk += txb[b]; // Addiere die Prüfsumme
                b += 1;

                if (b == 128) {
                    txb[b] = chk;

                    SendData(txb);
                    b = 0; // Reset der Übertragung pro Block
                    // Warte 800ms
                    wait(800);

                    rxb = ReceiveByte();

                    if (chk != rxb) {
                        Log.e(LOG_TAG, "Prüfsummen Fehler! Block(" + b + ") " + Integer.toHexString(chk & 0xff) + " != " + Integer.toHexString(rxb & 0xff));
                        return false;
                    }
                }
            }
            // When the length is a multiple of 128, this last frame holds only 0xFF and the
            // checksum.
            txb[b] = BT_CMD_EOF; // Ende
            chk += txb[b]; // Addiere die Prüfsumme
            b++;
            txb[b] = chk;

            // Sende die zusammengesetzte Message zum Gerät
            byte[] sendbuffer = Arrays.copyOfRange(txb, 0, b + 1);

            SendData(sendbuffer);
        } else {
            // Übertrage jedes Byte nacheinander
            txb = new byte[1];

            // All other devices get one byte per element with a 1 ms gap, and only the final
            // checksum is confirmed.
            for (int e = 0; e < len; e++) {
                // 1-Byte pro Hex-Wert
                txb[0] = Byte.parseByte(lps.substring(e, e + 1), 16);

                chk += txb[0]; // Addiere die Prüfsumme
                SendData(txb);

                // Warte 1ms
                wait(1);
            }

            txb = new byte[2];

            txb[0] = BT_CMD_EOF; // Ende
            chk += txb[0]; // Addiere die Prüfsumme
            txb[1] = chk;

            SendData(txb);
        }

        // Warte 800ms vor der Bestätigung
        wait(800);
        // The answer to the final frame is read after an 800 ms pause, longer than the 100 ms used
        // by the short commands.
        rxb = ReceiveByte();

        if(chk!= rxb) {
            Log.e(LOG_TAG, "Prüfsummen Fehler! "+Integer.toHexString(chk&0xff)+" != "+Integer.toHexString(rxb&0xff));
            bRueck = false;
        } else {
            // Daten geschrieben
            bRueck = true;
        }

        return bRueck;
    }

    // Konvertiere einen Integer in 4 Byte
    public byte[] IntToBytes(int val)
    {
        // Little-endian: sb[0] is the least significant byte. Length fields go out as sb[0] then
        // sb[1], so 1000 = 0x03E8 is sent as 0xE8, 0x03. Only these two bytes are sent for a
        // length, so lengths must stay below 65536.
        byte[] sb = new byte[4];

        sb[0] = (byte) (val & 0xFF);    // LSB
        sb[1] = (byte) ((val >> 8) & 0xFF);
        sb[2] = (byte) ((val >> 16) & 0xFF);
        sb[3] = (byte) ((val >> 24) & 0xFF);    // MSB

        return sb;
    }

    /**
     * Big-endian, the opposite of IntToBytes: bytes[0] is the most significant byte. Each byte is
     * masked with 0xFF so that negative byte values do not sign-extend into the higher bits.
     */
    int ByteArrayToInt(byte [] bytes) {
        return bytes[3] & 0xFF |
                (bytes[2] & 0xFF) << 8 |
                (bytes[1] & 0xFF) << 16 |
                (bytes[0] & 0xFF) << 24;
    }

    // Ändere den Status des Textfeldes
    private void SetStateLine(int iState) {
        // Bindet Grafikelement
        imageView_appstate = (ImageView) findViewById(R.id.imageView_appstate);
        // Bindet Textfelder
        textView_appstate = (TextView) findViewById(R.id.textView_appstate);

        switch (iState) {
            case STATELINE_CONNECT:
                // Verbindung aufbauen
                SetNotify(NOTIFY_ACTIVE);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_connected));
                imageButton_transmitt.setImageResource(R.drawable.bt_readdevice3);
                // STATELINE_CONNECT sets the next button action. Before a completed read the
                // button reads; after one it writes, showing the refresh icon when the device
                // block already holds this LPS-ID.
                if(!is_read) {
                    // lese nun Therapiedaten
                    set_write = false;
                    imageButton_transmitt.setImageResource(R.drawable.bt_readdevice3);
                } else {
                    // Schreibe nun die Therapiedaten
                    set_write = true;
                    if(is_deviceprg) {
                        imageButton_transmitt.setImageResource(R.drawable.bt_refreshdevice3);
                    } else {
                        imageButton_transmitt.setImageResource(R.drawable.bt_writedevice3);
                    }
                }
                break;
            case STATELINE_INIT:
                // Initialisieren der Datenübertragung
                SetNotify(NOTIFY_ACTIVE);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_transfer));
                break;
            case STATELINE_OK:
                // Daten wurden gelesen oder geschrieben!
                SetNotify(NOTIFY_OK);
                imageView_appstate.setBackgroundColor(Color.rgb(0, 0, 255));
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_transferok));
                imageButton_transmitt.setImageResource(R.drawable.bt_deviceok3);
                break;
            case STATELINE_NOCONNECT:
                // Es konnte keine Verbindung aufgebaut werden
                SetNotify(NOTIFY_WARNING);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_notconnected)+" 301");
                imageButton_transmitt.setImageResource(R.drawable.bt_connectdevice3);
                break;
            case STATELINE_NOINIT:
                // Initialisierung nicht erfolgreich!
                SetNotify(NOTIFY_WARNING);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_transferfailed) + " 302");
                break;
            case STATELINE_ERROR_RW:
                // Fehler bei der Datenübertragung
                SetNotify(NOTIFY_WARNING);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_transferfailed)+" 303");
                break;
            case STATELINE_NOLPS:
                // Dem Nutzer wurde keine LPS zugewiesen
                SetNotify(NOTIFY_WARNING);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_nolps)+" 310");
                // Codes 310 and 311 hide the transmit button. Nothing in this class shows it
                // again, so no transfer can start from this screen.
                imageButton_transmitt.setVisibility(Button.INVISIBLE);
                break;
            case STATELINE_ERROR_LPS:
                // LPS hat ungültige Sequenz!
                SetNotify(NOTIFY_WARNING);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_errorlps) + " 311");
                imageButton_transmitt.setVisibility(Button.INVISIBLE);
                break;
            case STATELINE_ALREADYUSED:
                // Die LPS-ID wurde bereits verwendet!
                SetNotify(NOTIFY_WARNING);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_alreadyused)+" 312");
                break;
            case STATELINE_ERROR_PRG:
                // Fehler bei der Wahl des Programmblocks
                SetNotify(NOTIFY_WARNING);
                textView_appstate.setText(getResources().getString(R.string.textView_appstate_prgmemory)+" 313");
                break;
        }
    }

    // Wähle zwischen verschiedenen Benachrichtigungs-Ständen
    private void SetNotify(int notify) {
        // Bindet Grafikelement
        imageView_appstate = (ImageView) findViewById(R.id.imageView_appstate);
        // Bindet Textfelder
        textView_appstate = (TextView) findViewById(R.id.textView_appstate);

        switch (notify) {
            case NOTIFY_OK:
                // Setzt den Notify Status der Datenübertragung auf ok
                imageView_appstate.setImageResource(getResources().getIdentifier("android:drawable/stat_sys_data_bluetooth",
                        null,
                        null));
                imageView_appstate.setBackgroundColor(Color.rgb(0, 0, 255));  // blau
                textView_appstate.setTextColor(Color.BLACK);
                textView_appstate.setBackgroundColor(Color.GREEN);  // grün
                break;
            case NOTIFY_ACTIVE:
                // Setzt den Notify Status der Datenübertragung auf aktiv
                imageView_appstate.setImageResource(getResources().getIdentifier("android:drawable/stat_sys_data_bluetooth",
                        null,
                        null));
                imageView_appstate.setBackgroundColor(Color.rgb(0, 0, 255));  // blau
                textView_appstate.setTextColor(Color.WHITE);
                textView_appstate.setBackgroundColor(Color.BLUE);  // blau
                break;
            case NOTIFY_WARNING:
                // Setzt den Notify Status der Datenübertragung auf Fehler
                imageView_appstate.setImageResource(getResources().getIdentifier("android:drawable/stat_notify_error",
                        null,
                        null));
                imageView_appstate.setBackgroundColor(Color.rgb(204, 0, 0));
                textView_appstate.setTextColor(Color.WHITE);
                textView_appstate.setBackgroundColor(Color.RED);
                break;
        }
    }


    // Aktives Warten in Millisekunden
    public void wait(int ms)
    {
        // This busy-waits on the calling thread instead of sleeping, so it blocks for the whole
        // period. It overloads Object.wait(long) rather than overriding it. An int argument
        // selects this method, while a long argument would select Object.wait, which needs the
        // object's monitor. Every protocol call in this class runs inside an AsyncTask's
        // doInBackground, so the busy loop stays off the main thread.
        long zeit = System.currentTimeMillis()+ms;
        while( System.currentTimeMillis() < zeit );
    }

}
