/*
 * Shows the logged-in user's light program sequences in a list, filtered by a radio-button view
 * mode, and sends a tapped sequence on to the next screen. onCreate creates the data source and
 * attaches the list click handler once. onResume opens the data source, reads the user from the
 * application-wide GlobalData, rebuilds the list and colours the download button, and onPause
 * closes the data source again. Each list row is a text string of ID, date and state label, and
 * both the row colouring and the click handler parse that same string back, so its format ties the
 * three together.
 */
package de.dortedex.lpsmanager;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 *          Licht Programm Sequenz-Auswahl-Dialog
 */
public class LpsActivity extends AppCompatActivity {

    // Viewmodes
    // 0: All - Anzeigen von neuen und abgelegten Sequenzen
    // 1: New - Nur neue Sequenzen
    // 2: Available - Nur zu verwendene (neue und aktive) Sequenzen (Default)
    public static final int VIEWMODE_ALL = 0;
    public static final int VIEWMODE_NEW = 1;
    public static final int VIEWMODE_AVAILABLE = 2;

    // LPS-STATE
    // -1: Abgelegt (Im Schrank)
    // 0 : neu (frisch vom USB-Stick geladen
    // 1 : aktiv (bereits verwendet)
    public static final int LPSSTATE_CLOSED = -1;
    /**
     * The new/active split is not read directly: ListLpsData derives it by comparing the stored
     * state value with the therapy count, and only the closed value -1 is taken as stored.
     */
    public static final int LPSSTATE_NEW = 0;
    public static final int LPSSTATE_ACTIVE = 1;

    private static final String LOG_TAG = "LPS";

    /**
     * Opened in onResume and closed in onPause, so the queries in ListLpsData run between those
     * two calls.
     */
    private UserMemoDataSource dataSource;

    /**
     * Shared click feedback for both buttons: it fades the pressed view from full to 80 % opacity.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);

    private String currentUserId;
    private String currentUserName;
    /**
     * Decides which rows ListLpsData keeps. Only the radio buttons change it, and it starts at
     * VIEWMODE_AVAILABLE, so closed sequences stay hidden until the user picks the all mode.
     */
    private int lpsviewmode = VIEWMODE_AVAILABLE;
    /**
     * Copy of GlobalData's state taken by GetGlobalData, used to colour the download button in
     * onResume.
     */
    private int globalstate;

    private ListView listView_lpslist;
    private TextView textView_lpsapps, textView_label_lpsslelect;
    private ImageButton imageButton_download_lps, imageButton_order_lps;

    /**
     * Set by ListLpsData to whether the user has any sequences at all, whatever the view mode
     * filter.
     */
    private boolean isLps = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lps);

        // Only the data source object and the item click listener are set up here; the list itself
        // is filled in onResume, after the data source has been opened.
        Log.d(LOG_TAG, "Das Datenquellen-Objekt wird angelegt.");
        // Die UserMemoDataSource wird instanziiert.
        dataSource = new UserMemoDataSource(this);

        // Parameter für die Select LPS-Funktion
        SelectLPS();
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "Die Datenquelle wird geöffnet.");
        // Must come before ListLpsData below, which queries the data source.
        dataSource.open();

        imageButton_download_lps = (ImageButton) findViewById(R.id.imageButton_download_lps);

        // Bestell-Button sichtbar je nach Sprache de/en
        imageButton_order_lps = (ImageButton) findViewById(R.id.imageButton_order_lps);
        // Compares against the localized language resource, so the order button stays visible only
        // when the German resources are active.
        if(!getResources().getString(R.string.language).equals("de")) {
            imageButton_order_lps.setVisibility(View.INVISIBLE);
        }

        // GetGlobalData clears the therapy data even when no user is logged in; with no user, the
        // list and the button colour are left as they were.
        if(GetGlobalData()) {   // Nur wenn ein valider User eingelogt ist
            ListLpsData();

            // Runs after ListLpsData, so it overrides the colour set there from the sequence list;
            // any state not listed falls through to the theme's primary colour.
            switch(globalstate) {   // Button-Farbe je nach globalem Status
                case GlobalData.GLOBALSTATE_DOWNLOAD_OK:
                    imageButton_download_lps.setBackgroundColor(Color.GRAY);
                    break;
                case GlobalData.GLOBALSTATE_DOWNLOAD_NEW:
                    imageButton_download_lps.setBackgroundColor(Color.GREEN);
                    break;
                case GlobalData.GLOBALSTATE_DOWNLOAD_ERROR:
                    imageButton_download_lps.setBackgroundColor(Color.RED);
                    break;
                default:
                    imageButton_download_lps.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "Die Datenquelle wird geschlossen.");
        dataSource.close();
    }


    /**
     * Liest alle globalen Anwender-Daten in globalen Variablen
     * @return  true wenn Daten vorhanden, sonst false
     */
    private boolean GetGlobalData() {
        GlobalData globalData;
        boolean retval = false;

        // The application object is cast to GlobalData, so every activity reads and writes this
        // same instance.
        globalData = (GlobalData) getApplicationContext();  // Globale Definitionen
        globalData.clearTherapyData();
        
        // A user id of 0 or less means no user is selected, as after MainActivity's add path sets
        // it to 0; the fields then keep their old values and false is returned.
        if(globalData.getUserId() > 0) {
            currentUserId = Integer.toString(globalData.getUserId());
            currentUserName = globalData.getUserName();
            globalstate = globalData.getState();
            retval = true;
        }

        return retval;
    }


    /**
     * * Liest alle mit Anwender verknüpften Sequenz-Einträge in die ListView
     */
    private void ListLpsData() {
        // Texte aktualisieren
        textView_lpsapps = (TextView) findViewById(R.id.textView_lpsapps);
        // The heading is the localized therapies label followed by the user name read in
        // GetGlobalData.
        textView_lpsapps.setText(getResources().getString(R.string.text_lpstherapys) + " " + currentUserName);

        // Download-Button initialisieren
        imageButton_download_lps = (ImageButton) findViewById(R.id.imageButton_download_lps);
        // Set for any sequence in the new state, before the view-mode filter runs; no mode hides
        // new sequences, so the result does not depend on the filter.
        boolean isnew = false;

        // Select-Zeile Anpassung
        textView_label_lpsslelect = (TextView) findViewById(R.id.textView_label_lpsslelect);

        // Alle Einträge abfragen
        List<lpsMemo> lpsMemoList = dataSource.getAllUserLpsMemos(currentUserId);

        // ListView ausrichten
        listView_lpslist = (ListView) findViewById(R.id.listView_lpslist);

        // Wenn für den Nutzer keine Sequenzen verfügbar sind herausfinden
        if (lpsMemoList.isEmpty()) {
            // Empty case: the label becomes a red "no sequences" message and the download button
            // turns red, and the ListView keeps whatever adapter it had before.
            isLps = false;
            imageButton_download_lps.setBackgroundColor(Color.RED);
            textView_label_lpsslelect.setText(getResources().getString(R.string.textView_label_lpsempty));
            textView_label_lpsslelect.setTextColor(Color.RED);
            Log.d(LOG_TAG, "Keine Anwendungen vorhanden!");
        } else {    // Liste mit LPS-Daten für die aktuelle Auswahl aufbauen
            textView_label_lpsslelect.setText(getResources().getString(R.string.textView_label_lpsslelect));
            textView_label_lpsslelect.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            isLps = true;
            // Collects the display strings for the rows that pass the view-mode filter.
            List<String> list = new ArrayList<String>();

            // Alle LPS-Daten in der App durchlaufen
            for (int i = 0; i < lpsMemoList.size(); ++i) {
                // Programm-Status bestimmen
                int state = 0;
                // Number of therapy records stored for this sequence ID, compared below with the
                // stored state value.
                long items = dataSource.countTherapy(lpsMemoList.get(i).getLpsid());
                Log.d("#TEST", "Therapie items = " + items + " - LPS-State = " + lpsMemoList.get(i).getLpsstate());

                // Example: stored state 5 with 5 therapy items gives new, stored state 2 with 5
                // items gives active, and stored -1 gives closed whatever the count. The last
                // branch catches every remaining case, so each row gets one of the three states.
                if (lpsMemoList.get(i).getLpsstate() == LPSSTATE_CLOSED) {   // Abgelegte Sequenzen
                    state = LPSSTATE_CLOSED;

                } else if (lpsMemoList.get(i).getLpsstate() == items) { // Neue Sequenzen
                    state = LPSSTATE_NEW; // / Neues Programm normale Ausführung
                    isnew = true;

                } else if (lpsMemoList.get(i).getLpsstate() != items) { // Wieder geöffnete Sequenzen
                    state = LPSSTATE_ACTIVE; // Aktives Programm, "Fortsetzen" wird im Display anzeigt

                }

                // +/- Anzeigemodus für die Liste
                switch (lpsviewmode) {
                    case VIEWMODE_NEW:
                        if(state != LPSSTATE_NEW) continue;     // 0 : Nur neue Sequenzen
                        break;

                    case VIEWMODE_AVAILABLE:
                        if(state == LPSSTATE_CLOSED) continue;  // -1 : leere Sequenzen ausblenden
                        break;

                    // case VIEWMODE_ALL:                            // Alle Sequenzen
                }

                // Listeneintrag verfassen
                String LpsItem = Integer.toString(lpsMemoList.get(i).getLpsid());
                // The row text reads "ID, vom date", then a newline and a state label. SelectLPS
                // and getView split on that comma and newline, so changing this format breaks
                // both.
                LpsItem += ", vom " + DateTime.ReverseDate(lpsMemoList.get(i).getLpsdate(), "."); // ID und Datum durch Komma getrennt

                // state always holds one of the three values here, so every row gets a label line.
                switch (state) {
                    case LPSSTATE_CLOSED:
                        LpsItem += "\n" + getResources().getString(R.string.listitem_lpscloset);
                        break;
                    case LPSSTATE_NEW:
                        LpsItem += "\n" + getResources().getString(R.string.listitem_lpsnew);
                        break;
                    case LPSSTATE_ACTIVE:
                        LpsItem += "\n" + getResources().getString(R.string.listitem_lpsactive);
                        break;
                }

                list.add(LpsItem);
            }

            // Button-Status einstellen
            if(isnew) imageButton_download_lps.setBackgroundColor(Color.GRAY);
            else imageButton_download_lps.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            // Adapter deklarieren, der von dem ListAdapter erbt
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the current item from ListView
                    View view = super.getView(position, convertView, parent);

                    // Get the Layout Parameters for ListView Current Item View
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    // The colour comes from the rendered text, not from the memo: the second line
                    // is matched against the same three label resources used when the row was
                    // built.
                    String[] field = tv.getText().toString().split("\n");

                    // Reset to black first, because convertView may be a recycled row that still
                    // carries another row's colour.
                    tv.setTextColor(Color.BLACK);
                    if(field.length > 1) {
                        if (field[1].equals(getResources().getString(R.string.listitem_lpsnew))) {
                            // Dark green for new, blue for active and red for closed; a row whose
                            // label matches none of these stays black.
                            tv.setTextColor(Color.rgb(0, 90, 0));
                        } else if (field[1].equals(getResources().getString(R.string.listitem_lpsactive))) {
                            tv.setTextColor(Color.BLUE);
                        } else if (field[1].equals(getResources().getString(R.string.listitem_lpscloset))) {
                            tv.setTextColor(Color.RED);
                        }
                    }

                    // Return the view
                    return view;
                }
            };

            // Laden des Adapters
            listView_lpslist.setAdapter(dataAdapter);
        }
    }


    // Auswertungsroutine für die Selektions-Radio-Buttons
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        
        // Check which radio button was clicked
        switch(view.getId()) {
            // Each button sets the mode and rebuilds the list at once, but only if the click left
            // it checked.
            case R.id.radioButton_fiewnew:
                if (checked) {  // Nur neue Einträge
                    lpsviewmode = VIEWMODE_NEW; // Neu
                    ListLpsData();
                }
                break;
            case R.id.radioButton_viewavailable:
                if (checked) {  // Nur verfügbare Einträge
                    lpsviewmode = VIEWMODE_AVAILABLE; // Verfügbar
                    ListLpsData();
                }
                break;
            case R.id.radioButton_viewall:
                if (checked) {  // All
                    lpsviewmode = VIEWMODE_ALL; // Alle;
                    ListLpsData();
                }
                break;
        }
    }

    /*
     * Auswahl einer Sequenz, Aufruf der Therapie-Anzeige
     */
    public void SelectLPS() {
        // Called once from onCreate. The listener is set on the ListView itself, so it survives
        // ListLpsData swapping adapters.
        listView_lpslist = (ListView) findViewById(R.id.listView_lpslist);

        listView_lpslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                int lpsState;
                // Splitting on the comma puts the ID in field[0] and " vom date" plus the state
                // line in field[1]; a row without a comma is ignored.
                String[] field = parent.getItemAtPosition(pos).toString().split(",");

                if (field.length > 1) {
                    // Sequenz-ID auf Korrektheit prüfen
                    if (!CheckNumber.checkLabIdNumber(field[0])) {
                        // An invalid ID only shows a toast; nothing is stored and no activity
                        // starts.
                        Toast.makeText(LpsActivity.this, "Ungültige Sequenz-ID: " + field[0], Toast.LENGTH_SHORT).show();
                    } else {
                        GlobalData globalData = (GlobalData) getApplicationContext();  // Globale Definitionen
                        // The chosen ID goes into the shared GlobalData before either activity is
                        // started.
                        globalData.setLpsId(Integer.parseInt(field[0]));

                        // Defaults to new, which is kept when the second line is missing or
                        // matches no label; the state is recovered from the row's label text, not
                        // from the database.
                        lpsState = LPSSTATE_NEW;
                        String[] statefield = field[1].split("\n");
                        if (statefield.length > 1) {
                            if (statefield[1].equals(getResources().getString(R.string.listitem_lpsnew))) {
                                lpsState = LPSSTATE_NEW;
                            } else if (statefield[1].equals(getResources().getString(R.string.listitem_lpsactive))) {
                                lpsState = LPSSTATE_ACTIVE;
                            } else if (statefield[1].equals(getResources().getString(R.string.listitem_lpscloset))) {
                                lpsState = LPSSTATE_CLOSED;
                            }
                        }

                        // The sequence state goes into GlobalData's single state slot, the same
                        // slot GetGlobalData reads for the download-button colour.
                        globalData.setState(lpsState);

                        // Closed sequences open the therapy view; new and active ones go to device
                        // selection first.
                        if(lpsState == LPSSTATE_CLOSED) {

                            Log.d(LOG_TAG, "startViewTherapyActivity");
                            Intent edit_therapyIntent = new Intent(LpsActivity.this, ViewTherapyActivity.class);
                            startActivity(edit_therapyIntent);

                        } else {
                            // Auswahl des Ausgabegerätes anzeigen
                            Log.d(LOG_TAG, "startListDevicesActivity");
                            Intent deviceIntent = new Intent(LpsActivity.this, ListDevicesActivity.class);
                            startActivity(deviceIntent);
                        }
                    }
                }
            }
        });
    }


    /*
     * Lichtprogramm von USB-Stick einlesen
     */
    public void DownloadLps(View v) {
        // Only plays the fade and starts parsedataActivity; the list is rebuilt in onResume when
        // this screen comes back.
        v.startAnimation(buttonClick);

        Intent parsedataIntent = new Intent(LpsActivity.this, parsedataActivity.class);
        startActivity(parsedataIntent);
    }


    /*
     * Sequenz kostenpflichtig Bestellen, Link zur Homepage
     */
    public void OrderLps(View v) {
        v.startAnimation(buttonClick);

        // A fixed shop product page. startActivity throws ActivityNotFoundException if no
        // installed app handles ACTION_VIEW for it.
        String url = "https://shop.example/epages/00000000-0000-0000-0000-000000000000.sf/de_DE/?ObjectPath=/Shops/00000000-0000-0000-0000-000000000000/Products/30800038";
        
        Intent LabShop = new Intent();
        LabShop.setAction(Intent.ACTION_VIEW);
        LabShop.setData(Uri.parse(url));
        startActivity(LabShop);
    }
}
