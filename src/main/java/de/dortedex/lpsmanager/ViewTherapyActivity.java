/*
 * Shows the therapy (application) records of the LPS currently held in the app-wide GlobalData: a
 * list of all its records and a detail panel for one of them. onCreate creates the data source and
 * installs the list click handler. onResume opens the data source and, when the stored LPS id is
 * positive, fills the header and builds the list, which also loads the first record into the
 * detail panel. onPause closes the data source. List rows and details are linked only through each
 * row's text: the record id is the part before the first "#", and both the click handler and the
 * initial selection parse it back to query the database.
 */
package de.dortedex.lpsmanager;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewTherapyActivity extends AppCompatActivity {

    // Einstellung des LOG-Formates
    private static final String LOG_TAG = "ViewTherapy";

    // Datenquelle
    private UserMemoDataSource dataSource;

    // Therapie-Objekt anlegen
    private TherapyMemo TherapyMemo;

    // View-Objekte
    TextView textView_therapy_user, textView_therapy_lps, textView_label_therapylist;
    /**
     * The detail-panel views are looked up again on each setTherapyView call rather than once in
     * onCreate.
     */
    TextView textView_therapy_start, textView_therapy_end, textView_therapy_dosage;
    TextView textView_therapy_items, textView_therapy_device, textView_therapy_used;
    TextView textView_therapy_cancelled;
    /**
     * Set both here in selectTherapy and in listTherapyView; both look up the same layout view, so
     * the click listener survives the adapter being replaced.
     */
    ListView listView_therapylist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // selectTherapy only attaches the click listener; the list gets its contents later in
        // onResume, once the database is open.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewtherapy);
        // Initialisierung des Datenbankobjekts
        Log.d(LOG_TAG, "Das Datenquellen-Objekt wird angelegt.");
        dataSource = new UserMemoDataSource(this);
        selectTherapy();
    }

    @Override
    // Diese Methode wird aufgerufen wenn die Aktivität sichtbar gemacht wird
    protected void onResume() {
        super.onResume();
        // Datenbankverbindung öffnen
        Log.d(LOG_TAG, "Die Datenquelle wird geöffnet.");
        // Every database call in this activity happens between this open and the close in onPause.
        // That includes the list build below and row clicks, since clicks can only arrive while
        // the activity is resumed.
        dataSource.open();
        // Nutzerdaten zuordnen
        textView_therapy_user = (TextView) findViewById(R.id.textView_therapy_user);
        textView_therapy_lps = (TextView) findViewById(R.id.textView_therapy_lps);
        // getApplicationContext returns the Application object, so this cast works only if the
        // manifest declares GlobalData as the application class; otherwise it throws
        // ClassCastException.
        GlobalData globalData  = (GlobalData)getApplicationContext();
        // An id of 0 or below means no LPS has been chosen; the header keeps its layout defaults
        // and the list stays unfilled.
        if (globalData.getLpsId()>0) {
            textView_therapy_user.setText(globalData.getUserName());
            textView_therapy_lps.setText(Integer.toString(globalData.getLpsId()));
            // The list is rebuilt on every resume, so changes made in other screens show up, and
            // the detail panel is reset to the first row.
            listTherapyView(globalData.getLpsId());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Datenbankverbindung schließen
        Log.d(LOG_TAG, "Die Datenquelle wird geschlossen.");
        dataSource.close();
    }

    /**
     * Loads one application record by its id and renders it. If the data source returns null,
     * every view keeps its previous content.
     */
    private void setTherapyView(int therapyid){
        textView_therapy_lps = (TextView) findViewById(R.id.textView_therapy_lps);
        textView_therapy_device = (TextView) findViewById(R.id.textView_therapy_device);
        textView_therapy_start = (TextView) findViewById(R.id.textView_therapy_start);
        textView_therapy_end = (TextView) findViewById(R.id.textView_therapy_end);
        textView_therapy_dosage = (TextView) findViewById(R.id.textView_therapy_dosage);
        textView_therapy_items = (TextView) findViewById(R.id.textView_therapy_items);
        textView_therapy_used = (TextView) findViewById(R.id.textView_therapy_used);
        textView_therapy_cancelled = (TextView) findViewById(R.id.textView_therapy_cancelled);

        // Aktuelle Therapie aus der Datenbank laden
        TherapyMemo = dataSource.getDataTherapyMemo(therapyid);
        if (TherapyMemo != null) {
            textView_therapy_lps.setText(TherapyMemo.getAppLps()+" #"+TherapyMemo.getAppId());
            String devicetxt = TherapyMemo.getAppDevice();
            // The device column must hold a decimal number, or parseInt throws
            // NumberFormatException out of this method. For the LPS1603MEF device type the record
            // state is appended with a "P": device "12" with state 3 shows "12 P3".
            int devtyp = BlueTransmitter.getDeviceTyp(Integer.parseInt(TherapyMemo.getAppDevice()));
            Log.d("#TEST", "Gerätetyp = " + devtyp);
            if (devtyp==BlueTransmitter.DEVICE_ID_LPS1603MEF){devicetxt = devicetxt + " P"+Integer.toString(TherapyMemo.getAppState());}
            textView_therapy_device.setText(devicetxt);
            textView_therapy_start.setText(DateTime.ReverseDate(TherapyMemo.getAppStart(),"."));
            // An empty end string marks a therapy that is still running: it shows the "active"
            // text and start and end in blue. Otherwise " - " and the end date appear in red. A
            // null end value would throw NullPointerException here.
            if (TherapyMemo.getAppEnd().equals("")) {
                textView_therapy_end.setText(getResources().getString(R.string.textView_app_lpsid_active));
                textView_therapy_start.setTextColor(Color.BLUE);
                textView_therapy_end.setTextColor(Color.BLUE);
            }
            else {textView_therapy_end.setText(" - "+DateTime.ReverseDate(TherapyMemo.getAppEnd(),"."));
                textView_therapy_start.setTextColor(Color.RED);
                textView_therapy_end.setTextColor(Color.RED);
            }
            textView_therapy_dosage.setText(Integer.toString(TherapyMemo.getAppDosage()));
            int textfield = TherapyMemo.getAppLimit();
            textView_therapy_items.setTextColor(Color.WHITE);
            // Limits of 255 and above are shown as unlimited on blue. Below that the number is
            // shown, on dark green when positive and on red at 0. For example, 5 gives "5" on
            // green, 0 gives "0" on red, and 300 gives the unlimited text.
            if (textfield<255) {
                textView_therapy_items.setText(Integer.toString(textfield));
                if (textfield>0) {
                    textView_therapy_items.setBackgroundColor(Color.rgb(0,90,0));
                }
                else {
                    textView_therapy_items.setBackgroundColor(Color.RED);
                }
            }
            else {
                textView_therapy_items.setText(getResources().getString(R.string.textView_appitems_unlimited));
                textView_therapy_items.setBackgroundColor(Color.BLUE);
            }

            // The execution count is blue once at least one run happened and red at 0. The
            // cancellation count below uses the opposite sense: blue only at 0, red for any
            // cancellation.
            textfield = TherapyMemo.getAppExe();
            textView_therapy_used.setText(Integer.toString(textfield));
            textView_therapy_used.setTextColor(Color.WHITE);
            if (textfield>0) {textView_therapy_used.setBackgroundColor(Color.BLUE);}
            else {textView_therapy_used.setBackgroundColor(Color.RED);}

            textfield = TherapyMemo.getAppEsc();
            textView_therapy_cancelled.setText(Integer.toString(textfield));
            textView_therapy_cancelled.setTextColor(Color.WHITE);
            if (textfield<1) {textView_therapy_cancelled.setBackgroundColor(Color.BLUE);}
            else {textView_therapy_cancelled.setBackgroundColor(Color.RED);}

        }
    }
    /**
     * Fills the list with all application records of the given LPS. It shows the empty label if
     * there are none; otherwise it renders the first row's record in the detail panel.
     */
    private void listTherapyView(int thislpsid){
        textView_label_therapylist=(TextView) findViewById(R.id.textView_label_therapylist);
        listView_therapylist = (ListView)findViewById(R.id.listView_therapylist);

        // Alle Therapieeinträge für das LPS laden
        List<TherapyMemo> TherapyMemoList = dataSource.getAllLpsTherapyMemos(thislpsid);
        Log.d("#TEST","Therapieliste LPS: "+thislpsid+" Einträge = "+TherapyMemoList.size());
        // Wenn die Liste aktuell leer ist
        if (TherapyMemoList.isEmpty()){
            textView_label_therapylist.setText(getResources().getString(R.string.textView_label_therapyempty));
            textView_label_therapylist.setTextColor(Color.RED);
        }
        // Wenn Einträge vorhanden sind
        else {
            textView_label_therapylist.setText(getResources().getString(R.string.textView_label_therapylist));
            textView_label_therapylist.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            // Textzeilen der Therapieeinträge
            List<String> therapy_text = new ArrayList<>();
            // Für jeden Listeneintrag
            for (int i = 0; i < TherapyMemoList.size(); i++) {
                // Row text format: id, "#", the device label and device, a newline, the start
                // date, then for finished records the end label and end date. For example, record
                // 17 gives "17# <device label> 4\n<start>". The id before "#" is what the
                // selection code parses back.
                String therapy = TherapyMemoList.get(i).getAppId()+"#";
                therapy = therapy + " "+getResources().getString(R.string.listitem_therapy_device) + " " + TherapyMemoList.get(i).getAppDevice();
                therapy = therapy + "\n"+DateTime.ReverseDate(TherapyMemoList.get(i).getAppStart(),".");
                // The end part is added only for finished records. getView relies on its label
                // being present to colour the row red.
                if (!TherapyMemoList.get(i).getAppEnd().equals("")) {
                    therapy = therapy + " "+getResources().getString(R.string.listitem_therapy_end) + " "+DateTime.ReverseDate(TherapyMemoList.get(i).getAppEnd(),".");
                }
                // ..den String zur Liste hinzufügen
                therapy_text.add(therapy);
            }
            // ArrayAdapter für Anzeige vorbereiten
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, therapy_text) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    // android.R.id.text1 is the TextView inside the platform's simple_list_item_1
                    // row layout.
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    String list_text = tv.getText().toString();

                    // Beendete Therapien rot, laufende blau
                    if (list_text.indexOf(getResources().getString(R.string.listitem_therapy_end))>0) {tv.setTextColor(Color.RED);}
                    else {tv.setTextColor(Color.BLUE);}

                    return view;
                }
            };
            listView_therapylist.setAdapter(dataAdapter);

            // Ersten Eintrag der Therapieliste auswählen
            if(listView_therapylist.getCount()>0){
                // Preselects the first row: its adapter item is the row string, and splitting on
                // "#" leaves the record id in the first element, e.g. "17# …" gives "17".
                String selected = listView_therapylist.getItemAtPosition(0).toString();
                String[] therapy_field = selected.split("#");
                // Therapie anzeigen
                if(therapy_field.length>0){
                    setTherapyView(Integer.parseInt(therapy_field[0]));
                }
            }
        }
    }

    /**
     * Installs the row click handler once. It reads the clicked row's text, takes the part before
     * the first "#" as the record id, and shows that record via setTherapyView.
     */
    private void selectTherapy(){

        listView_therapylist = (ListView)findViewById(R.id.listView_therapylist);
        listView_therapylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String selected = adapterView.getItemAtPosition(position).toString();
                String[] therapy_field = selected.split("#");
                if(therapy_field.length>0){
                    // Same id extraction as the preselection in listTherapyView. The row text must
                    // start with a decimal id, or parseInt throws.
                    setTherapyView(Integer.parseInt(therapy_field[0]));
                }
            }
        });
    }
}
