/*
 * Robolectric tests that drive MainActivity and UserActivity through creating, editing, deleting
 * and logging in users. They check the results in the database, in the shared GlobalData
 * application and on the screens. Each test seeds rows through a UserMemoDataSource and builds the
 * main screen. It reaches UserActivity by running a button or menu item, then building the
 * activity from the intent the main screen started. The state number and user id live in
 * GlobalData and carry across screens, so tests set or read them between steps to reproduce how
 * the screens hand over.
 */
package de.dortedex.lpsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * The activities read and write this same application object, so a state or user id set here
     * is the one the screens see.
     */
    private final GlobalData app = (GlobalData) RuntimeEnvironment.getApplication();
    /**
     * A single data source serves every helper; each helper opens it for its own calls and closes
     * it again before returning.
     */
    private final UserMemoDataSource db = new UserMemoDataSource(app);

    private void seed(int id, String name, String password) {
        db.open();
        // An empty password is stored as an empty key with user state 0; any other is stored as
        // its SHA hash with state 1, the same pair the create test expects the user screen to
        // write.
        db.createUserMemo(id, name, password.isEmpty() ? "" : shaHash.getSHAHash(password),
                Keyendecoder.encStringToHexF("key1"), password.isEmpty() ? 0 : 1);
        db.close();
    }

    /**
     * Returns null when no user has this id, which tests use to prove a row was never written or
     * was removed.
     */
    private UserMemo stored(int id) {
        db.open();
        UserMemo memo = db.getUserMemo(id);
        db.close();
        return memo;
    }

    private ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs any work posted to the main looper during setup before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs a menu item or click on the main screen and opens the UserActivity it starts. */
    private UserActivity openUser(ActivityController<MainActivity> main, Runnable action) {
        action.run();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses the main screen as happens when another activity comes to the front, so a later
        // main.resume() can show what the user screen changed, as the spinner checks do.
        main.pause();
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * Both password fields get the same text, so a mismatch only arises when a test types the
     * repeat field separately; the login button click is the save action.
     */
    private void save(UserActivity user, String name, String password, String loginId, String loginKey) {
        type(user, R.id.text_edit_username, name);
        type(user, R.id.text_edit_userkey, password);
        type(user, R.id.text_edit_compareuserkey, password);
        type(user, R.id.text_edit_loginid, loginId);
        type(user, R.id.text_edit_loginkey, loginKey);
        user.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void createUserThenLoginOpensDownload() {
        ActivityController<MainActivity> main = main();
        // With no user stored, the sequences button opens the user screen; in the password gate
        // test, where users exist, it opens the sequences instead.
        UserActivity user = openUser(main, () -> main.get().findViewById(R.id.button_lpsapps).performClick());

        // Turns password use on for the new user; the stored state 1 and hashed key below depend
        // on it.
        user.findViewById(R.id.switch_userkey).performClick();
        save(user, "Anna", "geheim", "9123456787", "key1");

        // Login id 9123456787 is stored under id 123456787, the digits after the leading 9;
        // likewise 9000000423 becomes 423 in the other tests.
        UserMemo memo = stored(123456787);
        assertEquals("Anna", memo.getUsername());
        assertEquals(shaHash.getSHAHash("geheim"), memo.getUserKey());
        assertEquals(Keyendecoder.encStringToHexF("key1"), memo.getUserAuthorisation());
        assertEquals(1, memo.getUserState());
        assertEquals("Anna " + user.getString(R.string.text_toast_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(123456787, app.getUserId());
        // State 10 is what a successful save leaves; after it the same button reads as login and
        // its next press starts the download screen instead of saving.
        assertEquals(10, app.getState());
        assertEquals(user.getString(R.string.button_login),
                ((TextView) user.findViewById(R.id.button_login)).getText().toString());

        user.findViewById(R.id.button_login).performClick();
        assertEquals(parsedataActivity.class.getName(),
                shadowOf(user).getNextStartedActivity().getComponent().getClassName());

        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", ((Spinner) main.get().findViewById(R.id.spinner_user)).getSelectedItem());
    }

    @Test
    public void createUserRefusesBadInput() {
        // Anna holds 9123456787 without a password, giving the later name and id clashes a user to
        // collide with.
        seed(123456787, "Anna", "");
        ActivityController<MainActivity> main = main();
        UserActivity user = openUser(main, () -> shadowOf(main.get()).clickMenuItem(R.id.action_adduser));
        String empty = user.getString(R.string.text_errorMessage_empty);

        // Each step fills in the field that failed before, so the expected error moves down the
        // form: name, password, repeat, match, login id, its check, login key, then clashes with
        // stored users.
        save(user, "", "", "", "");
        assertEquals(empty, error(user, R.id.text_edit_username));
        user.findViewById(R.id.switch_userkey).performClick();
        save(user, "Bert", "", "", "");
        assertEquals(empty, error(user, R.id.text_edit_userkey));
        type(user, R.id.text_edit_userkey, "a");
        user.findViewById(R.id.button_login).performClick();
        assertEquals(empty, error(user, R.id.text_edit_compareuserkey));
        type(user, R.id.text_edit_compareuserkey, "b");
        user.findViewById(R.id.button_login).performClick();
        // A mismatch is reported on the first password field, not on the repeat field.
        assertEquals(user.getString(R.string.text_errorMessage_nomatch), error(user, R.id.text_edit_userkey));
        save(user, "Bert", "a", "", "");
        assertEquals(empty, error(user, R.id.text_edit_loginid));
        save(user, "Bert", "a", "9123456788", "");
        // 9123456788 is filled in yet refused as a wrong id, while 9123456787 and 9000000423 are
        // accepted, so the id is checked beyond being present.
        assertEquals(user.getString(R.string.text_errorMessage_wrongid), error(user, R.id.text_edit_loginid));
        save(user, "Bert", "a", "9000000423", "");
        assertEquals(empty, error(user, R.id.text_edit_loginkey));
        save(user, "Anna", "a", "9000000423", "key2");
        // With a free login id, only the name clashes with the stored Anna.
        assertEquals(user.getString(R.string.text_errorMessage_existname), error(user, R.id.text_edit_username));
        save(user, "Bert", "a", "9123456787", "key2");
        // Here only the id clashes: Bert is new, but 9123456787 maps to Anna's row.
        assertEquals(user.getString(R.string.text_errorMessage_existid), error(user, R.id.text_edit_loginid));

        // None of the refused saves wrote a row or changed Anna, and the shared state is still 0.
        assertNull(stored(423));
        assertEquals("", stored(123456787).getUserKey());
        assertEquals(0, app.getState());

        // the store answers a taken id on create, and an unknown one on update, with null
        db.open();
        assertNull(db.createUserMemo(123456787, "Bert", "", "x", 0));
        assertNull(db.updateUserMemo(423, "Bert", "", "x", 0));
        db.close();
        assertEquals("Anna", stored(123456787).getUsername());
    }

    /** Opens the edit screen from the main screen with the user's password, in the state the last screen left. */
    private UserActivity edit(ActivityController<MainActivity> main, String password) {
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The edit item is guarded by the main screen's password field; an empty string is passed
        // once the user has no password.
        type(main.get(), R.id.edit_text_password, password);
        return openUser(main, () -> shadowOf(main.get()).clickMenuItem(R.id.action_edituser));
    }

    @Test
    public void editUserKeepsReplacesOrDropsPassword() {
        seed(423, "Anna", "pw");
        ActivityController<MainActivity> main = main();
        // Paused so every edit() call can begin with main.resume(), matching the pause openUser
        // applies after each screen change.
        main.pause();

        UserActivity user = edit(main, "pw");
        assertEquals("Anna", ((EditText) user.findViewById(R.id.text_edit_username)).getText().toString());
        // The stored password is not shown; both fields hold the placeholder ###, and saving it
        // unchanged keeps the stored hash.
        assertEquals("###", ((EditText) user.findViewById(R.id.text_edit_userkey)).getText().toString());
        assertEquals("###", ((EditText) user.findViewById(R.id.text_edit_compareuserkey)).getText().toString());
        assertEquals("9000000423", ((EditText) user.findViewById(R.id.text_edit_loginid)).getText().toString());
        assertEquals("key1", ((EditText) user.findViewById(R.id.text_edit_loginkey)).getText().toString());
        save(user, "Anna B", "###", "9000000423", "key2");
        assertEquals("Anna B", stored(423).getUsername());
        assertEquals(shaHash.getSHAHash("pw"), stored(423).getUserKey());
        assertEquals(Keyendecoder.encStringToHexF("key2"), stored(423).getUserAuthorisation());

        // the save left state 10 (next press downloads); the edit item starts afresh
        user = edit(main, "pw");
        save(user, "Anna B", "neu", "9000000423", "key2");
        assertEquals(shaHash.getSHAHash("neu"), stored(423).getUserKey());
        assertEquals(1, stored(423).getUserState());

        app.setState(21); // as a download from the sequence list leaves it
        user = edit(main, "neu");
        // Opened through the edit item, the user screen stays open at state 21, unlike a directly
        // started user screen in the last test.
        assertFalse(user.isFinishing());
        // Turning the switch off stores an empty key and state 0, so later edits pass an empty
        // password.
        user.findViewById(R.id.switch_userkey).performClick();
        save(user, "Anna B", "", "9000000423", "key2");
        assertEquals(0, stored(423).getUserState());
        assertEquals("", stored(423).getUserKey());

        // a new login id: refused while another user holds it, else the user and his records move
        seed(123456787, "Bert", "");
        db.open();
        db.createLpsMemo(51234560, "423", "2026.01.02", 10, 5, "1;2", 0);
        db.createTherapyMemo("423", "51234560", "70300246", 10, 5, 0, 0, "2026.01.03", "", 1);
        db.close();
        user = edit(main, "");
        save(user, "Anna B", "", "9123456787", "key2");
        // Bert holds 9123456787, so moving Anna B there is refused with the existing-id error.
        assertEquals(user.getString(R.string.text_errorMessage_existid), error(user, R.id.text_edit_loginid));
        save(user, "Anna B", "", "9382716455", "key2");
        // A free id moves the row from 423 to 382716455, and the LPS and therapy rows keyed by the
        // old id move with it.
        assertNull(stored(423));
        assertEquals("Anna B", stored(382716455).getUsername());
        assertEquals("Bert", stored(123456787).getUsername());
        db.open();
        assertEquals(1, db.countLps("382716455"));
        assertEquals(1, db.getAllUserTherapyMemos(382716455).size());
        db.close();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna B", ((Spinner) main.get().findViewById(R.id.spinner_user)).getSelectedItem());
        assertEquals(382716455, app.getUserId());
    }

    @Test
    public void deleteUserAfterConfirmation() {
        seed(123456787, "Anna", "pw");
        seed(423, "Bert", "");
        db.open();
        db.createLpsMemo(51234560, "123456787", "2026.01.02", 10, 5, "1;2", 0);
        db.createTherapyMemo("123456787", "51234560", "70300246", 10, 5, 0, 0, "2026.01.03", "", 1);
        db.close();
        MainActivity main = main().get();
        type(main, R.id.edit_text_password, "pw");

        shadowOf(main).clickMenuItem(R.id.action_deluser);
        // The negative button cancels, so the row stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Anna", stored(123456787).getUsername());

        shadowOf(main).clickMenuItem(R.id.action_deluser);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored(123456787));
        db.open();
        // Deleting a user also removes his LPS and therapy records.
        assertEquals(0, db.countLps("123456787"));
        assertTrue(db.getAllUserTherapyMemos(123456787).isEmpty());
        db.close();
        assertEquals("Anna " + main.getString(R.string.text_toast_deleted), ShadowToast.getTextOfLatestToast());
        Spinner spinner = main.findViewById(R.id.spinner_user);
        // Only Bert remains in the spinner; he is selected and the shared user id becomes his 423.
        assertEquals(1, spinner.getCount());
        assertEquals("Bert", spinner.getSelectedItem());
        assertEquals(423, app.getUserId());
    }

    @Test
    public void passwordGateOpensSequencesOnlyWithRightPassword() {
        // Anna, with a password, sits first and is selected at start; Bert has none.
        seed(123456787, "Anna", "pw");
        seed(423, "Bert", "");
        MainActivity main = main().get();
        View button = main.findViewById(R.id.button_lpsapps);

        button.performClick();
        // An empty field is reported before any password comparison.
        assertEquals(main.getString(R.string.text_errorMessage_empty), error(main, R.id.edit_text_password));
        type(main, R.id.edit_text_password, "falsch");
        button.performClick();
        assertEquals(main.getString(R.string.text_errorMessage_wrongpswd), error(main, R.id.edit_text_password));
        assertNull(shadowOf(main).getNextStartedActivity());

        type(main, R.id.edit_text_password, "pw");
        button.performClick();
        assertEquals(LpsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((Spinner) main.findViewById(R.id.spinner_user)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Bert has no password, so selecting him hides the field and the button opens the
        // sequences without one.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.edit_text_password).getVisibility());
        button.performClick();
        assertEquals(LpsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(423, app.getUserId());
    }

    @Test
    public void contactLinkOpensContactPage() {
        MainActivity main = main().get();
        main.findViewById(R.id.textView_contact).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The contact text opens its page through a view intent for the page's address.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.institute.example/html/kontakt.html", intent.getDataString());
    }

    @Test
    public void userScreenAfterDownloadLogsInOrFlagsLogin() {
        seed(123456787, "Anna", "");
        app.setUserId(123456787);
        app.setUserName("Anna");

        app.setState(21);
        // Built without an intent: state 21 makes the screen log the user in and finish at once,
        // leaving state 11.
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertTrue(user.isFinishing());
        assertEquals(11, app.getState());
        assertEquals("Anna " + user.getString(R.string.text_toast_login), ShadowToast.getTextOfLatestToast());

        // State 22 keeps the screen open, leaves state 12 and marks both login fields for
        // correction.
        app.setState(22);
        user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertFalse(user.isFinishing());
        assertEquals(12, app.getState());
        assertEquals(user.getString(R.string.text_errorMessage_wronglogin_checkid), error(user, R.id.text_edit_loginid));
        assertEquals(user.getString(R.string.text_errorMessage_wronglogin_checkkey), error(user, R.id.text_edit_loginkey));
    }
}
