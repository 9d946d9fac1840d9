/*
 * Start screen that lists the stored users in a spinner, copies the selected user into the
 * application-wide GlobalData, and checks an optional password before going on to the sequence
 * list or the user editor. onResume opens the data source and refills the spinner. The spinner
 * listener then reads the picked user's id, name, stored hash and state, and the state decides
 * whether the password field is shown. isUser and isPassword are the shared flags that the menu
 * handlers and the main button read. Deleting asks for confirmation in a dialog, removes the user
 * with all linked rows and refreshes the spinner.
 */
package de.dortedex.lpsmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final String LOG_TAG = MainActivity.class.getSimpleName();

    private UserMemoDataSource dataSource;
    private Spinner SelectUser;
    /**
     * currentPswd holds the selected user's stored hash, which checkPassword compares against.
     */
    private String currentPswd, currentKey;
    private EditText edit_text_password;
    private TextView text_view_password, textView_orderlogin, textView_contact;
    private Button button_lpsapps;
    /**
     * Kept from onCreateOptionsMenu so the spinner listener can show or hide the edit and delete
     * items.
     */
    private Menu menu_main;

    /**
     * isUser is set by showAllUserEntries and cleared in onNothingSelected; isPassword is set by
     * the spinner listener from the selected user's state.
     */
    private boolean isUser = false, isPassword = false;
    /**
     * Stored state of the selected user; the value 1 means a password is required.
     */
    private int currentState = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only the listener is attached here; the spinner is filled in onResume, once the data
        // source is open.
        Log.d(LOG_TAG, "Das Datenquellen-Objekt wird angelegt.");

        // Die UserMemoDataSource wird instanziiert.
        dataSource = new UserMemoDataSource(this);

        // Parameter für die SpinnerAuswahl
        addListenerOnSpinnerItemSelection();
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "Die Datenquelle wird geöffnet.");
        dataSource.open();

        /* Liste der aktuell im Programm vorhandenen Einträge auflisten */
        Log.d(LOG_TAG, "Folgende Einträge sind in der Datenbank vorhanden:");
        // Refilling on every resume picks up user changes made while this screen was in the
        // background.
        showAllUserEntries();
    }


    @Override
    protected void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "Die Datenquelle wird geschlossen.");
        dataSource.close();
    }


    // onDestroy, Activity beenden
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "LPS-Manager App beendet");

        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu_main = menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id) {
            case R.id.action_adduser:
                setMenuActionAdd();  // Neuen User anlegen
                return true;

            case R.id.action_edituser:
                setMenuActionEdit(); // Aktuellen User editieren
                return true;

            case R.id.action_deluser:
                // Deleting needs a stored user and, if the selected user has one, the correct
                // password; the dialog then asks again before anything is removed.
                if (isUser) {
                    if (checkPassword()) {
                        DeleteRequester();
                    }
                }
                return true;

            case R.id.action_settings: // Noch nicht aktiv
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Abfrage ob gelöscht werden soll
     */
    public void DeleteRequester() {
        // The name in the message comes from GlobalData, which the spinner listener keeps in step
        // with the selection.
        GlobalData globalData = (GlobalData) getApplicationContext();

        // Alert erzeugen
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.text_delreqtitle));
        builder.setMessage(globalData.getUserName() + " " + getResources().getString(R.string.text_delrequest));
        builder.setIcon(android.R.drawable.ic_delete);

        // set the Positive Button
        builder.setPositiveButton(getResources().getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only from the yes button; both buttons dismiss the dialog.
                        setMenuActionDelete();
                        dialog.dismiss();
                    }
                });

        // set the Cancel Button
        builder.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Die "create"-Methode erzeugt den Dialog,
        AlertDialog alert = builder.create();
        // die Show-Methode zeigt den Dialog an
        alert.show();
    }


    /*
     * Menü-Event für das Hinzufügen eines neuen Anwenders
     */
    private void setMenuActionAdd() {
        GlobalData globalData = (GlobalData) getApplicationContext();  // Globale Definitionen

        globalData.clearTherapyData();
        globalData.setState(GlobalData.GLOBALSTATE_CLEAR);
        // A user id of 0 marks the add case, which LpsActivity's GetGlobalData also treats as no
        // user.
        globalData.setUserId(0);

        Intent userIntent = new Intent(MainActivity.this, UserActivity.class);
        startActivity(userIntent);
    }


    /*
     * Menü-Event für das Editieren eines Anwenders
     */
    private void setMenuActionEdit() {
        if(isUser) {
            if (checkPassword()) {
                ((GlobalData) getApplicationContext()).setState(GlobalData.GLOBALSTATE_CLEAR);
                Intent userIntent = new Intent(MainActivity.this, UserActivity.class);
                startActivity(userIntent);
            }
        }
    }


    /*
     * Menü-Event für das Löschen eines Anwenders
     */
    private void setMenuActionDelete() {
        final GlobalData globalData = (GlobalData) getApplicationContext();

        // Anwender mit zugehörigen Daten löschen
        dataSource.deleteUserMemo(globalData.getUserId());             // Anwender
        dataSource.deleteAllUserTherapyMemos(globalData.getUserId());  // Zugehörige Therapien
        dataSource.deleteAllUserLpsMemos(globalData.getUserId());      // Zugehörige Therapie-Sequenzen

        // The toast reads the name before clearGlobalData resets it.
        Toast.makeText(this, globalData.getUserName() + " " + getResources().getString(R.string.text_toast_deleted), Toast.LENGTH_SHORT).show();
        globalData.clearGlobalData();
        showAllUserEntries();   // Liste nochmal öffnen
    }


    /**
     * Holt alle Nutzer-Einträge von der Datenbank ab und listet diese im Spinner auf.
     */
    private void showAllUserEntries() {
        List<UserMemo> userMemoList = dataSource.getAllUserMemos();
        SelectUser = (Spinner) findViewById(R.id.spinner_user);
        List<String> list = new ArrayList<String>();

        // With no users, the spinner gets a single placeholder entry, the main button becomes an
        // add button, the password field is hidden, and the order and contact texts are shown.
        if(userMemoList.isEmpty()) {
            Log.d(LOG_TAG, "Keine Anwender vorhanden!");
            isUser = false;

            list.add(getResources().getString(R.string.listitem_newuser));

            button_lpsapps = (Button) findViewById(R.id.button_lpsapps);
            button_lpsapps.setText(getResources().getString(R.string.button_add));
            text_view_password = (TextView) findViewById(R.id.text_view_password);
            text_view_password.setVisibility(View.INVISIBLE);
            edit_text_password = (EditText) findViewById(R.id.edit_text_password);
            edit_text_password.setVisibility(View.INVISIBLE);

            // Bestell-Info sichtbar
            textView_orderlogin = (TextView) findViewById(R.id.textView_orderlogin);
            textView_orderlogin.setVisibility(View.VISIBLE);
            // Kontaktanzeige sichtbar
            textView_contact = (TextView) findViewById(R.id.textView_contact);
            textView_contact.setVisibility(View.VISIBLE);

        } else {
            isUser = true;

            for (int i = 0; i < userMemoList.size(); ++i) {
                // Spinner positions match list indexes, which the selection listener relies on
                // when it calls userMemoList.get(pos).
                list.add(userMemoList.get(i).getUsername());
            }
            button_lpsapps = (Button) findViewById(R.id.button_lpsapps);
            button_lpsapps.setText(getResources().getString(R.string.button_lpsapps));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SelectUser.setAdapter(dataAdapter);

        GlobalData globalData = (GlobalData) getApplicationContext();
        globalData.clearTherapyData();

        // Gespeicherten Anwender in der Anzeigezeile auswählen
        setNameToSpinnerSelect(globalData.getUserName());
    }


    /*
     * Selektions-Event für die Nutzer-Namensliste
     */
    public void addListenerOnSpinnerItemSelection() {
        SelectUser = (Spinner) findViewById(R.id.spinner_user);

        SelectUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                GlobalData globalData = (GlobalData) getApplicationContext();
                // Reloads the users on every selection so that pos indexes the same order
                // showAllUserEntries used.
                List<UserMemo> userMemoList = dataSource.getAllUserMemos();

                final MenuItem action_edituser = menu_main.findItem(R.id.action_edituser);
                final MenuItem action_deluser = menu_main.findItem(R.id.action_deluser);
                
                // With only the placeholder entry, edit and delete are hidden and GlobalData is
                // left untouched.
                if(userMemoList.isEmpty()) {
                    action_edituser.setVisible(false);
                    action_deluser.setVisible(false);
                } else {
                    action_edituser.setVisible(true);
                    action_deluser.setVisible(true);

                    // Wenn bestehende Globale Daten eingelesen gelöscht
                    if(globalData.getUserId() > 0 && globalData.getUserId() != userMemoList.get(pos).getUserId()) {
                        globalData.clearGlobalData();
                        Log.d(LOG_TAG, "Global Daten gelöscht");
                    }

                    // Neue Daten einlesen
                    globalData.setUserId(userMemoList.get(pos).getUserId());
                    globalData.setUserName(userMemoList.get(pos).getUsername());

                    currentPswd = userMemoList.get(pos).getUserKey();
                    currentState  = userMemoList.get(pos).getUserState();

                    // User state 1 means a password is required; any other state hides the field
                    // and lets checkPassword pass.
                    if(currentState == 1 && isUser) {
                        isPassword = true;
                        text_view_password = (TextView) findViewById(R.id.text_view_password);
                        text_view_password.setVisibility(View.VISIBLE);
                        edit_text_password = (EditText) findViewById(R.id.edit_text_password);
                        edit_text_password.setVisibility(View.VISIBLE);

                    } else {
                        isPassword = false;
                        text_view_password = (TextView) findViewById(R.id.text_view_password);
                        text_view_password.setVisibility(View.INVISIBLE);
                        edit_text_password = (EditText) findViewById(R.id.edit_text_password);
                        edit_text_password.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With isUser cleared, the main button takes the add path.
                isUser = false;
            }
        });
    }


    /**
     * Liest den Anwender aus den globalen Daten in die Select-Zeile
     * @param name : aktuell gespeicherter Anwender-Name
     * @return : Position in der Liste
     */
    private int setNameToSpinnerSelect(String name) {
        // Stays -1 when no spinner entry equals name, and the selection is then left unchanged.
        int pos = -1;

        SelectUser = (Spinner) findViewById(R.id.spinner_user);
        for(int i = 0; i < SelectUser.getCount(); i++){
            if(SelectUser.getItemAtPosition(i).equals(name)){
                SelectUser.setSelection(i);
                pos = i;
                break;
            }
        }
        return pos;
    }


    /**
     * Prüft das eingegebene Passwort gegen das gespeicherte
     * @return  true wenn Passwort OK, sonst false
     */
    private boolean checkPassword() {
        edit_text_password = (EditText) findViewById(R.id.edit_text_password);

        // Users without a password pass straight through. For the others, the entry must be
        // non-empty and its hash must equal the stored one; on failure an error is shown on the
        // field and false is returned.
        if (isPassword) {
            String UserKey = edit_text_password.getText().toString();

            if (TextUtils.isEmpty(UserKey)) {
                edit_text_password.setError(getString(R.string.text_errorMessage_empty));
                return false;
            }

            // Passwort hashen
            UserKey = shaHash.getSHAHash(UserKey);

            // Wenn vorhandenes Passwort geladen wird, validieren
            if (!UserKey.equals(currentPswd)) {
                Log.e(LOG_TAG, "Passwort stimmt nicht überein!");
                edit_text_password.setError(getString(R.string.text_errorMessage_wrongpswd));
                return false;
            }
        }

        return true;
    }


    /**
     * Haupt-Button
     */
    public void ButtonLpsApps(View v) {
        GlobalData globalData;

        globalData = (GlobalData) getApplicationContext();  // Globale Definitionen

        // Same reset as the add menu action; in the other branch the password check guards the
        // move to LpsActivity.
        if (!isUser) {  // Hinzufügen
            globalData.clearTherapyData();
            globalData.setState(GlobalData.GLOBALSTATE_CLEAR);
            globalData.setUserId(0);

            Intent userIntent = new Intent(MainActivity.this, UserActivity.class);
            startActivity(userIntent);

        } else {        // User-Therapie anzeigen
            if (checkPassword()) {
                Intent lpsIntent = new Intent(MainActivity.this, LpsActivity.class);
                startActivity(lpsIntent);
            }
        }
    }


    /*
     * Link zur Homepage - Kontakt
     */
    public void LinkContact(View v) {
        // Fixed contact page, opened through ACTION_VIEW.
        String url = "http://www.institute.example/html/kontakt.html";
        Intent WebContact = new Intent();
        WebContact.setAction(Intent.ACTION_VIEW);
        WebContact.setData(Uri.parse(url));
        startActivity(WebContact);
    }
}
