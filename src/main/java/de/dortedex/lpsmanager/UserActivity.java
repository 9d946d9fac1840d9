/*
 * Creates a new user or edits the active one, whose id is kept in the application-wide GlobalData.
 * onResume opens the data source and fills the form through setUserData, and onPause closes it
 * again, so every database call falls between those two callbacks. The password switch shows or
 * hides the two password fields and sets isKey, which ButtonLogin reads when it validates.
 * ButtonLogin works in two presses: the first validates the form and creates or updates the
 * record, then marks GlobalData as saved, and the second clears that state and starts
 * parsedataActivity.
 */
package de.dortedex.lpsmanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class UserActivity extends AppCompatActivity {

    private static final String LOG_TAG = "USER";
    /**
     * Only usable while the activity is resumed, since it is opened in onResume and closed in
     * onPause.
     */
    private UserMemoDataSource dataSource;

    private EditText text_edit_username;
    private EditText text_edit_userkey;
    private EditText text_edit_compareuserkey;
    private EditText text_edit_loginid;
    private EditText text_edit_loginkey;
    private TextView text_view_compareuserkey;
    private Switch switch_userkey;
    private Button button_login;
    private Button button_edituser_cancel;

    /**
     * True when GlobalData held a nonzero user id at the last setUserData; ButtonLogin then
     * updates that record instead of creating one.
     */
    private boolean isUser = false;
    /**
     * Follows the switch and decides whether ButtonLogin checks the password pair and saves
     * userstate 1 or 0.
     */
    private boolean isKey = true;
    /**
     * Snapshot of the stored record; currentPswd is the stored hash reused when the "###"
     * placeholder is saved unchanged.
     */
    private String currentId;
    private String currentName;
    private String currentPswd;
    private String currentKey;
    /**
     * Copied from the record; a value above 0 is treated as "user has a password".
     */
    private int currentState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Log.d(LOG_TAG,"Das Datenquellen-Objekt wird angelegt.");
        dataSource = new UserMemoDataSource(this);

        // The listener is attached once here, while setUserData runs on every resume and sets the
        // switch itself.
        SwitchUserKey();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG,"Die Datenquelle wird geöffnet.");
        // Must come before setUserData, which reads the user record.
        dataSource.open();
        setUserData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG,"Die Datenquelle wird geschlossen.");
        dataSource.close();
    }

    /**
     * Looks up the views again and fills them from GlobalData and the stored record, or may close
     * the screen when a download already succeeded.
     */
    private void setUserData(){

        button_login = (Button) findViewById(R.id.button_login);
        // Undoes the yellow background ButtonLogin sets after a save.
        button_login.setBackgroundResource(android.R.drawable.btn_default);

        text_edit_username = (EditText) findViewById(R.id.text_edit_username);
        switch_userkey = (Switch) findViewById(R.id.switch_userkey);
        text_edit_userkey = (EditText) findViewById(R.id.text_edit_userkey);
        text_view_compareuserkey = (TextView) findViewById(R.id.text_view_compareuserkey);
        text_edit_compareuserkey = (EditText) findViewById(R.id.text_edit_compareuserkey);
        text_edit_loginid = (EditText) findViewById(R.id.text_edit_loginid);
        text_edit_loginkey = (EditText) findViewById(R.id.text_edit_loginkey);

        GlobalData globalData = ((GlobalData)getApplicationContext());
        // Id 0 means no active user: the form is cleared and set up for a new user with no
        // password.
        if (globalData.getUserId() == 0) {
            isUser = false;
            isKey = false;
            switch_userkey.setChecked(false);
            text_edit_username.setText("");
            text_edit_userkey.setText("");
            text_edit_compareuserkey.setText("");
            text_edit_loginid.setText("");
            text_edit_loginkey.setText("");
            text_edit_userkey.setVisibility(View.INVISIBLE);
            text_view_compareuserkey.setVisibility(View.INVISIBLE);
            text_edit_compareuserkey.setVisibility(View.INVISIBLE);
        } else {
            isUser = true;
            // A successful or new download means this user is already logged in, so the screen
            // records EDITUSER_OK and closes with a toast.
            if ((globalData.getState() == GlobalData.GLOBALSTATE_DOWNLOAD_OK) || (globalData.getState() == GlobalData.GLOBALSTATE_DOWNLOAD_NEW)){
                globalData.setState(GlobalData.GLOBALSTATE_EDITUSER_OK);
                Toast.makeText(this, globalData.getUserName()+ " " + getResources().getString(R.string.text_toast_login), Toast.LENGTH_SHORT).show();
                finish();
            } else if (globalData.getState() == GlobalData.GLOBALSTATE_DOWNLOAD_ERROR) {
                button_login.setText(getResources().getString(R.string.button_save));
                text_edit_loginid.setError(getString(R.string.text_errorMessage_wronglogin_checkid));
                text_edit_loginkey.setError(getString(R.string.text_errorMessage_wronglogin_checkkey));
                globalData.setState(GlobalData.GLOBALSTATE_EDITUSER_ERROR);
            }
            UserMemo UserMemo = dataSource.getUserMemo(globalData.getUserId());
            currentId = Integer.toString(globalData.getUserId());
            currentName = UserMemo.getUsername();
            currentPswd = UserMemo.getUserKey();
            currentKey = UserMemo.getUserAuthorisation();
            currentState= UserMemo.getUserState();

            text_edit_username.setText(currentName);
            text_edit_userkey = (EditText) findViewById(R.id.text_edit_userkey);
            text_view_compareuserkey = (TextView) findViewById(R.id.text_view_compareuserkey);
            text_edit_compareuserkey = (EditText) findViewById(R.id.text_edit_compareuserkey);

            // Both password fields get the same placeholder, so saving without touching them
            // passes the match check and keeps the stored hash.
            if (currentState > 0) {
                isKey = true;
                text_edit_userkey.setVisibility(View.VISIBLE);
                text_view_compareuserkey.setVisibility(View.VISIBLE);
                text_edit_compareuserkey.setVisibility(View.VISIBLE);
                text_edit_userkey.setText("###");
                text_edit_compareuserkey.setText("###");
            } else {
                isKey = false;
                text_edit_userkey.setVisibility(View.INVISIBLE);
                text_view_compareuserkey.setVisibility(View.INVISIBLE);
                text_edit_compareuserkey.setVisibility(View.INVISIBLE);
            }
            switch_userkey.setChecked(isKey);

            // Shown id is "9", then the id padded with zeros to 9 digits. For example 423 gives
            // "9000000423" and 123456789 gives "9123456789". ButtonLogin strips the leading "9"
            // again.
            String LoginId = "9";
            while (LoginId.length() + currentId.length() < 10){LoginId += "0";}
            LoginId += currentId;
            text_edit_loginid.setText(LoginId);
            // The stored login key is decoded for display; ButtonLogin encodes the typed text with
            // encStringToHexF before saving.
            String decString = Keyendecoder.decStringToHexF(currentKey);
            text_edit_loginkey.setText(decString);
        }
    }

    /**
     * Keeps isKey and the visibility of the password fields in step with the switch whenever the
     * user toggles it.
     */
    private void SwitchUserKey(){
        switch_userkey = (Switch) findViewById(R.id.switch_userkey);
        switch_userkey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                text_edit_userkey = (EditText) findViewById(R.id.text_edit_userkey);
                text_view_compareuserkey = (TextView) findViewById(R.id.text_view_compareuserkey);
                text_edit_compareuserkey = (EditText) findViewById(R.id.text_edit_compareuserkey);
                if (isChecked) {
                    isKey = true;
                    text_edit_userkey.setVisibility(View.VISIBLE);
                    text_view_compareuserkey.setVisibility(View.VISIBLE);
                    text_edit_compareuserkey.setVisibility(View.VISIBLE);

                } else {
                    isKey = false;
                    text_edit_userkey.setVisibility(View.INVISIBLE);
                    text_view_compareuserkey.setVisibility(View.INVISIBLE);
                    text_edit_compareuserkey.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Exact, case-sensitive scan over all stored users; returns on the first match.
     */
    private boolean ExistUsername( String name) {

        List<UserMemo> userMemoList = dataSource.getAllUserMemos();

        for (int i = 0; i < userMemoList.size(); i++) {
            if (name.equals(userMemoList.get(i).getUsername())){
                return true;}
        }
        return false;
    }

    public void EditClose (View v){
        finish();
    }

    /**
     * Each validation failure sets an error on the first bad field and returns before anything is
     * written. The order is name, password pair (only when isKey), login id, then login key.
     */
    public void ButtonLogin (View v) {
        text_edit_username = (EditText) findViewById(R.id.text_edit_username);
        text_edit_userkey = (EditText) findViewById(R.id.text_edit_userkey);
        text_edit_compareuserkey = (EditText) findViewById(R.id.text_edit_compareuserkey);
        text_edit_loginid = (EditText) findViewById(R.id.text_edit_loginid);
        text_edit_loginkey = (EditText) findViewById(R.id.text_edit_loginkey);
        button_login = (Button) findViewById(R.id.button_login);

        GlobalData globalData = ((GlobalData)getApplicationContext());
        // Second press after a save: the state is reset and the data screen opens; no validation
        // runs.
        if (globalData.getState() == GlobalData.GLOBALSTATE_EDITUSER_SAVE) {
            globalData.setState(GlobalData.GLOBALSTATE_CLEAR);
            Intent parsedataIntent = new Intent(this, parsedataActivity.class);
            startActivity(parsedataIntent);
        } else {
            // get user name
            String username = text_edit_username.getText().toString();
            if (TextUtils.isEmpty(username)) {
                text_edit_username.setError(getString(R.string.text_errorMessage_empty));
                return;
            } else {
                String UserKey = "";
                int userstate = 0;
                // With the switch off, UserKey stays "" and userstate stays 0.
                if (isKey) {
                    Log.d(LOG_TAG, "Passwort prüfen");
                    // check the password
                    UserKey = text_edit_userkey.getText().toString();
                    String CompareKey = text_edit_compareuserkey.getText().toString();
                    if (TextUtils.isEmpty(UserKey)) {
                        text_edit_userkey.setError(getString(R.string.text_errorMessage_empty));
                        return;
                    } else if (TextUtils.isEmpty(CompareKey)) {
                        text_edit_compareuserkey.setError(getString(R.string.text_errorMessage_empty));
                        return;
                    } else if (!(UserKey.equals(CompareKey))) {
                        Log.e(LOG_TAG, "Passwort stimmt nicht überein!");
                        text_edit_userkey.setError(getString(R.string.text_errorMessage_nomatch));
                        return;
                    } else {
                        userstate = 1;
                        Log.d(LOG_TAG, "Passwort Ok");
                        // "###" keeps the stored hash only when editing a user who has one. A
                        // new user, or one without a password, who types "###" gets it hashed
                        // like any other password.
                        if ((isUser) && (UserKey.equals("###")) && !TextUtils.isEmpty(currentPswd)) {
                            //keep old password from database
                            UserKey = currentPswd;
                        } else {
                            UserKey = shaHash.getSHAHash(UserKey);
                            Log.d(LOG_TAG, "Hash erzeugt");
                        }
                    }
                }
                // check the loginid
                String LoginId = text_edit_loginid.getText().toString();
                if (TextUtils.isEmpty(LoginId)) {
                    text_edit_loginid.setError(getString(R.string.text_errorMessage_empty));
                    return;
                } else {
                    if (!(CheckNumber.checkUserIdNumber(LoginId))) {
                        text_edit_loginid.setError(getString(R.string.text_errorMessage_wrongid));
                        return;
                    } else {
                        // Drops the leading "9" that setUserData adds, so "9000000423" becomes
                        // "000000423" and parses to 423.
                        LoginId = LoginId.substring(1);
                        int userid = Integer.parseInt(LoginId);
                        // check the login Key
                        String toEncodeString = text_edit_loginkey.getText().toString();
                        if (TextUtils.isEmpty(toEncodeString)) {
                            text_edit_loginkey.setError(getString(R.string.text_errorMessage_empty));
                            return;
                        } else {
                            String encString = Keyendecoder.encStringToHexF(toEncodeString);
                            Log.d(LOG_TAG, "Login-Key codiert");

                            // Save to database table
                            if (!isUser) {
                                // Add new user
                                if (ExistUsername(username)) {
                                    text_edit_username.setError(getString(R.string.text_errorMessage_existname));
                                    return;
                                }
                                UserMemo UserMemo = dataSource.getUserMemo(userid);
                                // Rejects the id only when a record comes back carrying that same
                                // id, so a null result or a record with another id lets creation
                                // go on.
                                if (!((UserMemo == null)||(UserMemo.getUserId() != userid))) {
                                    text_edit_loginid.setError(getString(R.string.text_errorMessage_existid));
                                    return;
                                }
                                currentName = username;
                                dataSource.createUserMemo(userid, username, UserKey, encString, userstate);
                                Toast.makeText(this, username + " " + getResources().getString(R.string.text_toast_saved), Toast.LENGTH_SHORT).show();
                            } else {
                                // Edit or change user data; a new login id must be free and
                                // takes the user's sequences and therapies along
                                int oldid = Integer.parseInt(currentId);
                                // A changed id must not already belong to another record, and
                                // changeUserId runs before the update, which is then done under
                                // the new id.
                                if (userid != oldid) {
                                    if (dataSource.getUserMemo(userid) != null) {
                                        text_edit_loginid.setError(getString(R.string.text_errorMessage_existid));
                                        return;
                                    }
                                    dataSource.changeUserId(oldid, userid);
                                }
                                dataSource.updateUserMemo(userid, username, UserKey, encString, userstate);
                                Toast.makeText(this, username + " " + getResources().getString(R.string.text_toast_saved), Toast.LENGTH_SHORT).show();
                            }
                            // The typed id becomes the active user. State 10 makes the next press
                            // open parsedataActivity.
                            globalData.clearGlobalData();
                            globalData.setUserId(userid);
                            globalData.setUserName(username);
                            globalData.setState(GlobalData.GLOBALSTATE_EDITUSER_SAVE);
                            // Yellow marks the button as waiting for the second press; setUserData
                            // restores the default background.
                            button_login.setText(getResources().getString(R.string.button_login));
                            button_login.setBackgroundColor(Color.YELLOW);
                        }
                    }
                }
            }
        }
    }
}
