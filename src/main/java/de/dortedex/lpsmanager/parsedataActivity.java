/*
 * Downloads a per-user XML list of LPS items and merges it into the local database. onCreate reads
 * the logged-in user from GlobalData. onResume opens the data source, builds the download URL and
 * snapshots the user's existing LPS ids. The UpdateLabData button starts DownloadXML, which parses
 * the file on a worker thread. On the UI thread it then inserts new items and updates changed
 * ones, closes surplus open items, reports the outcome through GlobalData.setState and finishes. A
 * failed download shows an error icon and text instead.
 */
package de.dortedex.lpsmanager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class parsedataActivity extends AppCompatActivity {
    /**
     * Base address; onResume appends an encoded key and ".xml" to it.
     */
    private static final String LPS_URL = "https://www.lab-service.example/lps/";
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog pDialog;

    private UserMemoDataSource dataSource;
    /**
     * Set only in onCreate; it gates both URL building and the download.
     */
    private boolean isUserdata = false;
    private int userid;
    /**
     * The user id as a decimal string, used as the owner key for the user's LPS records.
     */
    private String currentId;
    private String currentName;
    /**
     * Stays null until onResume runs with user data; UpdateLabData passes it to the task.
     */
    private String URL;
    /**
     * Decimal-string ids snapshotted in onResume; existLps checks against this list, not the
     * database, so rows created during a download are not in it.
     */
    private List<String> lpsCompareList = new ArrayList<String>();
    private lpsMemo lpsMemo;

    //  Downloadtab
    private ImageView imageView_downloaderror;
    private TextView textView_downloaderror;

    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the UI thread;
     * AsyncTask runs those two steps in that order.
     */
    private NodeList nodelist;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parsedata);

        //  Datenquellen-Objekt anlegen
        Log.d("Parser", "Das Datenquellen-Objekt wird angelegt.");
        // Opened in onResume and closed in onPause, so each visible phase of the activity has its
        // own open/close pair.
        dataSource = new UserMemoDataSource(this);

        //  Userdaten holen
        isUserdata = GetGlobalData();

        if (isUserdata) {
            //  Namen des aktuellen (angemeldeten) Users lesen!
            TextView userTextView = (TextView) findViewById(R.id.textView_labupdatename);
            userTextView.setText(currentName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //  Datenquelle öffnen
        Log.d("Parser", "Die Datenquelle wird geöffnet.");
        dataSource.open();

        if (isUserdata) {
            //  Userdaten stehen zur Verfügung!
            //  URL zusammenbauen für späteren Download
            UserMemo userMemo = this.dataSource.getUserMemo(userid);
            // The stored authorisation is decoded with decStringToHexF and the user id is
            // appended; the whole string is then encoded with encStringToHexF. The file name
            // therefore depends on both the stored authorisation and the id.
            URL = LPS_URL + Keyendecoder.encStringToHexF(Keyendecoder.decStringToHexF(userMemo.getUserAuthorisation()) + currentId) + ".xml";
            Log.d("Parser", "URL erzeugt.");
        }

        //  LPS-Array erzeugen
        lpsCompareList.clear();
        List<lpsMemo> lpsMemoList = this.dataSource.getAllUserLpsMemos(currentId);
        for (int i = 0; i < lpsMemoList.size(); i++) {
            lpsCompareList.add(Integer.toString(lpsMemoList.get(i).getLpsid()));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        //  Datenquelle schließen
        Log.d("Parser", "Die Datenquelle wird geschlossen.");
        dataSource.close();
    }


    //  LOKALE MANAGEMENTMETHODEN
    private boolean GetGlobalData() {
        //  Globale Daten lesen!
        boolean done = false;
        GlobalData globalData = ((GlobalData) getApplicationContext());
        // A user id of zero or below counts as not logged in; the fields stay unset and false is
        // returned.
        if (globalData.getUserId() > 0) {
            userid = globalData.getUserId();
            currentId = Integer.toString(userid);
            currentName = globalData.getUserName();
            done = true;
        }
        return done;
    }

    /**
     * Linear scan that parses each stored string back to an int, so each call costs time in
     * proportion to the list size.
     */
    private boolean existLps(int lpsid) {
        //  Suche, ob die LPS bereits vorhanden ist!
        boolean found = false;
        for (int i = 0; i < lpsCompareList.size(); i++) {
            Log.d("#TEST", "existLps: " + lpsid + " = " + Integer.parseInt(lpsCompareList.get(i)));
            if (Integer.parseInt(lpsCompareList.get(i)) == lpsid) {
                Log.d("#TEST", "existLps: " + lpsid);
                found = true;
                break;
            }
        }
        return found;
    }

    //  BILDSCHIRMTASTENFUNKTIONEN
    public void UpdateLabData(View v) {
        //  Download starten
        if (isUserdata) {
            // Does nothing when no user data was found.
            new DownloadXML().execute(URL);
        }
    }

    public void UpdateClose(View v) {
        //  Aktivität beenden
        finish();
    }

    //  Der XML-Parser
    private class DownloadXML extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //  Datenquelle öffnen
            Log.d("Parser", "Die Datenquelle wird geöffnet.");
            // Opened again here because onPostExecute writes to the data source.
            dataSource.open();
            pDialog = new ProgressDialog(parsedataActivity.this);
            pDialog.setTitle(getResources().getString(R.string.progress_downloadtitle));
            pDialog.setMessage(getResources().getString(R.string.progress_downloadtext));
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... Url) {
            Boolean done;
            try {
                // Only the first parameter is used.
                java.net.URL url = new URL(Url[0]);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                //  Entitäten aus dem Download nicht auflösen
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                org.w3c.dom.Document doc;
                // try-with-resources closes the network stream even if parse throws.
                try (java.io.InputStream stream = url.openStream()) {
                    doc = db.parse(new InputSource(stream));
                }
                // Normalizing merges adjacent text nodes, so getNode's first child holds the
                // element's whole text.
                doc.getDocumentElement().normalize();
                //  Wurzelschlüsselwort
                nodelist = doc.getElementsByTagName("item");
                done = true;
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                done = false;
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Starts as OK and becomes NEW as soon as any record is inserted or updated.
            int globalstate = GlobalData.GLOBALSTATE_DOWNLOAD_OK;
            int additems = 0;
            //  Icon und Text korrigieren
            imageView_downloaderror = (ImageView) findViewById(R.id.imageView_downloaderror);
            textView_downloaderror = (TextView) findViewById(R.id.textView_downloaderror);
            //  Globaldata holen
            GlobalData globalData = ((GlobalData) getApplicationContext());
            if (result) {
                //  Icon und Texte ausblenden
                imageView_downloaderror.setVisibility(View.INVISIBLE);
                textView_downloaderror.setVisibility(View.INVISIBLE);
                globalstate = GlobalData.GLOBALSTATE_DOWNLOAD_OK;
                //  gefundenen Elemente abarbeiten oder wenn noch nicht existent zur Datenbank hinzufügen
                for (int temp = 0; temp < nodelist.getLength(); temp++) {
                    org.w3c.dom.Node nNode = nodelist.item(temp);
                    if (nNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                        org.w3c.dom.Element eElement = (org.w3c.dom.Element) nNode;

                        // Each field has newlines removed and is trimmed; skn and dat first pass
                        // through decStringToHexF. The numeric fields must hold integer text, or
                        // parseInt throws.
                        int lpsid = Integer.parseInt(Keyendecoder.decStringToHexF(getNode("skn", eElement).replace("\n", "").trim()));
                        int lpsdosage = Integer.parseInt(getNode("dos", eElement).replace("\n", "").trim());
                        int lpslimit = Integer.parseInt(getNode("lim", eElement).replace("\n", "").trim());
                        String lpsdate = Keyendecoder.decStringToHexF(getNode("dat", eElement).replace("\n", "").trim());
                        String lpselements = getNode("lps", eElement).replace("\n", "").trim();
                        int lpsstate = Integer.parseInt(getNode("sta", eElement).replace("\n", "").trim());
                        // An existing record is updated only when its stored state is non-negative
                        // and differs from the downloaded one. For example, stored 2 and
                        // downloaded 3 gives an update, while a stored negative state is never
                        // overwritten.
                        if (existLps(lpsid)) {
                            //  Datensatz schon vorhanden ---> Daten lesen...
                            lpsMemo = dataSource.getDataLpsMemo(lpsid);
                            //  ...bei geändertem Status aktualisieren!
                            if (lpsMemo.getLpsstate() >= 0 && lpsstate != lpsMemo.getLpsstate()) {
                                //  Datensatz updaten
                                lpsMemo = dataSource.updateLpsMemo(lpsid, lpsdate, lpsdosage, lpslimit, lpselements, lpsstate);
                                globalstate = GlobalData.GLOBALSTATE_DOWNLOAD_NEW;
                                Log.d("Parser", "Aktualisiert: LPS-ID = " + lpsid);
                            } else {
                                Log.d("Parser", "Keine aktualisierung nötig: LPS-ID = " + lpsid);
                            }
                        } else {
                            //  ....Datensatz noch nicht vorhanden ---> neu in Tabelle hinzufügen
                            additems++;
                            // Counts toward additems; more than one insert in a single download
                            // triggers the closing pass below.
                            dataSource.createLpsMemo(lpsid, currentId, lpsdate, lpsdosage, lpslimit, lpselements, lpsstate);
                            globalstate = GlobalData.GLOBALSTATE_DOWNLOAD_NEW;
                            Log.d("Parser", "Hinzugefügt: LPS-ID = " + lpsid);
                        }
                    }
                }

                //  Progress abhängen
                pDialog.dismiss();

                //  Prüfen ob neue LPS in der Liste stehen
                //  Alle offenen LPS bis auf den ersten als abgeschlossen markieren (sta=-1)
                if (additems > 1) {
                    // Walks the user's records in the order getAllUserLpsMemos returns them. The
                    // first record that is not closed is kept and every later one is set to
                    // LPSSTATE_CLOSED. With open records A, B and C, B and C get closed.
                    int items = 0;
                    List<lpsMemo> lpsMemoList = dataSource.getAllUserLpsMemos(currentId);
                    for (int i = 0; i < lpsMemoList.size(); i++) {
                        if (lpsMemoList.get(i).getLpsstate() != LpsActivity.LPSSTATE_CLOSED) {
                            items++;
                            if (items != 1) {
                                dataSource.updateStateLpsMemo(lpsMemoList.get(i).getLpsid(), LpsActivity.LPSSTATE_CLOSED);
                                Log.d("Parser", "Als abgeschlossen markiert: LPS-ID = " + lpsMemoList.get(i).getLpsid());
                            }
                        }
                    }
                }

                // The state is published before finish() so the next screen can read it.
                globalData.setState(globalstate);

                //  Aktivität beenden
                finish();
            } else {
                //  Icon und Texte einblenden
                imageView_downloaderror.setVisibility(View.VISIBLE);
                textView_downloaderror.setVisibility(View.VISIBLE);
                globalstate = GlobalData.GLOBALSTATE_DOWNLOAD_ERROR;
            }

            //  Dialog entfernen
            pDialog.dismiss();

            //  Statusinformation über Fehlerbehandlung senden
            globalData.setState(globalstate);
        }
    }

    //  Textwert des ersten Kindknotens lesen
    private static String getNode(String sTag, Element eElement) {
        // Takes the first element with that tag anywhere below eElement and returns its first
        // child's value. The tag must exist and have a child node, and the result is the text of
        // that first child.
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }
}
