/*
 * Runs full transfers to simulated transmitters. A BluetoothDevice shadow connects to the
 * LpsDevice stub placed under the MAC, and each test reaches the transmitter screen through the
 * device list as a user would. The device number decides the model shown (1403ME, 1603MEF or
 * 1803MEA), and the tests cover how each model picks and writes a program block. In the passing
 * cases the first press of the transmit button reads the device, the second writes the sequence
 * and records a therapy, and one more press after success closes the screens.
 */
package de.dortedex.lpsmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.dortedex.lpsmanager.stubs.LpsDevice;
import de.dortedex.lpsmanager.stubs.ShadowLpsBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLpsBluetoothDevice.class)
public class TransmitterTest {

    /**
     * The stub device is placed under this MAC, and the device list reports it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * A 14-character element string from which sequences of any length are built.
     */
    private static final String SEQ = "0123456789abcd";

    private final GlobalData global = (GlobalData) RuntimeEnvironment.getApplication();
    private UserMemoDataSource db;
    private ActivityController<ListDevicesActivity> list;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        db = new UserMemoDataSource(global);
        db.open();
        // User 1 with an empty key; the transfer uses only the user number and name from the
        // shared object.
        db.createUserMemo(1, "Anna", "", "", 0);
        global.setUserId(1);
        global.setUserName("Anna");
    }

    /**
     * Stores a sequence for user 1 with dosage 10, then sets the shared number and state the way
     * the sequence list does before the device search.
     */
    private void sequence(int lpsId, int limit, String elements, int state) {
        db.createLpsMemo(lpsId, "1", "2024.01.01", 10, limit, elements, state);
        global.setLpsId(lpsId);
        global.setState(state);
    }

    /** The device list finds the device, a tap opens the transmitter, which connects. */
    private BlueTransmitter open(int number, LpsDevice device) throws InterruptedException {
        // A null device places nothing under the MAC to answer a connection.
        ShadowLpsBluetoothDevice.place(MAC, device);
        list = Robolectric.buildActivity(ListDevicesActivity.class).setup();
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(bt).setName("LPS-" + number);
        shadowOf(bt).setBondState(BluetoothDevice.BOND_BONDED);
        global.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt));
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) list.get().findViewById(R.id.listView_devicelist)).performItemClick(null, 0, 0);
        // The row tap stores device number and MAC in the shared object and starts the intent that
        // opens the transmitter, which connects on start.
        BlueTransmitter t = Robolectric.buildActivity(BlueTransmitter.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // The state line stays empty until connecting ends, so its first text is the result.
        IdleSupport.idleUntil(() -> !state(t).isEmpty(), 10000);
        return t;
    }

    private static String text(BlueTransmitter t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    private static String state(BlueTransmitter t) {
        return text(t, R.id.textView_appstate);
    }

    /** Presses the transmit button and waits for the state line to change. */
    private static String press(BlueTransmitter t) throws InterruptedException {
        ((TextView) t.findViewById(R.id.textView_appstate)).setText("");
        // The state line is cleared first so the wait sees only the message this press produces.
        t.findViewById(R.id.imageButton_transmitt).performClick();
        IdleSupport.idleUntil(() -> !state(t).isEmpty(), 30000);
        return state(t);
    }

    /**
     * Joins a therapy record's fields in a fixed order so a whole record is compared as one
     * string: sequence, device, dosage, limit, AppExe, end date and AppState.
     */
    private static String record(TherapyMemo m) {
        return m.getAppLps() + "|" + m.getAppDevice() + "|" + m.getAppDosage() + "|" + m.getAppLimit()
                + "|" + m.getAppExe() + "|" + m.getAppEnd() + "|" + m.getAppState();
    }

    @Test
    public void writesTherapyTo1403ME() throws InterruptedException {
        // Two copies of SEQ give 28 elements. With dosage 10, the shown 16 s agrees with 28 × 60 ×
        // 10 / 1000 = 16.8 cut to whole seconds.
        sequence(50000012, 255, SEQ + SEQ, 0);
        LpsDevice device = new LpsDevice(70300246);
        BlueTransmitter t = open(70300246, device);

        assertEquals("Verbunden", state(t));
        assertEquals("Anna", text(t, R.id.textView_username));
        assertEquals("50000012 (neu)", text(t, R.id.textView_applpsid));
        assertEquals("10", text(t, R.id.textView_appdosage));
        assertEquals("00h 00min 16s", text(t, R.id.textView_apptime));
        assertEquals("unbegrenzt", text(t, R.id.textView_appitems));
        assertEquals("70300246 LPS-1403ME", text(t, R.id.textView_appdevice));

        // The first press only reads the device, keeps the connected state and shows a toast; the
        // second press writes.
        assertEquals("Verbunden", press(t));
        assertEquals("Gerät wurde gelesen", ShadowToast.getTextOfLatestToast());
        assertEquals("Übertragung erfolgreich", press(t));
        // The block written on this model has an empty name field and carries the sequence number.
        assertEquals("|50000012|10|255|0|0|" + SEQ + SEQ, device.program(1));
        List<TherapyMemo> records = db.getAllUserTherapyMemos(1);
        assertEquals(1, records.size());

        // A press after a successful transfer finishes the screen with status 30, and the device
        // list closes itself on its next resume.
        t.findViewById(R.id.imageButton_transmitt).performClick();
        assertTrue(t.isFinishing());
        assertEquals(30, global.getState());
        list.pause().resume();
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void writesOlder1403MEInBlocksThenFindsSequenceThere() throws InterruptedException {
        // 22 copies give a 308-element sequence. On this older 1403ME the block is written with
        // sequence number 0.
        String seq = SEQ.repeat(22);
        sequence(50001231, 255, seq, 0);
        LpsDevice device = new LpsDevice(70300109);
        BlueTransmitter t = open(70300109, device);
        press(t);
        assertEquals("Übertragung erfolgreich", press(t));
        assertEquals("|0|10|255|0|0|" + seq, device.program(1));

        // the same unlimited sequence is already on the device: the read ends the transfer
        t = open(70300109, device);
        // Reopening the same stub, the read finds the identical unlimited sequence already there.
        // One press ends the transfer, and no second therapy record is written.
        assertEquals("Übertragung erfolgreich", press(t));
        assertEquals(1, db.getAllUserTherapyMemos(1).size());
    }

    @Test
    public void writesTherapyTo1603MEFBlock() throws InterruptedException {
        // Another user holds blocks 1 and 8 on this device through therapy records, and the block
        // spinner labels them with that user's name.
        db.createUserMemo(2, "Bob", "", "", 0);
        db.createTherapyMemo("2", "50000012", "70400014", 10, 255, 0, 0, "2024.02.01", "", 1);
        db.createTherapyMemo("2", "50000029", "70400014", 10, 255, 0, 0, "2024.02.01", "", 8);
        db.createLpsMemo(50001231, "1", "2024.01.01", 10, 255, SEQ, 1);
        // The logged-in user's open record sits on block 3, next to 31 closed ones. The stub's
        // block 3 holds that earlier sequence and is marked in use.
        int open = db.createTherapyMemo("1", "50001231", "70400014", 10, 255, 0, 0, "2024.03.01", "", 3).getAppId();
        for (int i = 0; i < 31; i++) {
            db.createTherapyMemo("1", "50001231", "70400014", 10, 255, 0, 0, "2023.01.01", "2023.02.01", 3);
        }
        // The new sequence has limit 20 and state 1, which the screen shows as active.
        sequence(51234560, 20, SEQ, 1);
        LpsDevice device = new LpsDevice(70400014);
        device.store(3, 50001231, null, SEQ);
        device.use(3);
        BlueTransmitter t = open(70400014, device);

        assertEquals("51234560 (aktiv)", text(t, R.id.textView_applpsid));
        assertEquals("20", text(t, R.id.textView_appitems));
        assertEquals("70400014 LPS-1603MEF", text(t, R.id.textView_appdevice));
        Spinner blocks = t.findViewById(R.id.spinner_appprg);
        assertEquals("P1 @Bob", blocks.getItemAtPosition(0));
        assertEquals("P2 frei", blocks.getItemAtPosition(1));
        assertEquals("P8 @Bob", blocks.getItemAtPosition(7));
        // Block 3 is preselected, the block this user's open therapy occupies.
        assertEquals("P3 @Anna", blocks.getSelectedItem());

        assertEquals("Verbunden", press(t));
        // Reading the device sets AppExe of the open record to 1.
        assertEquals(1, db.getDataTherapyMemo(open).getAppExe());
        assertEquals("Übertragung erfolgreich", press(t));
        assertEquals("|51234560|10|20|0|0|" + SEQ, device.program(3));
        String today = DateTime.getDateFormat("yyyy.MM.dd");
        // The write ends the previous therapy with today's date and sets its sequence to state -1.
        assertEquals("50001231|70400014|10|0|1|" + today + "|3", record(db.getDataTherapyMemo(open)));
        assertEquals(-1, db.getDataLpsMemo(50001231).getLpsstate());
        List<TherapyMemo> records = db.getAllUserTherapyMemos(1);
        // The user's record list then holds 31 entries, the first being the new record without an
        // end date.
        assertEquals(31, records.size());
        assertEquals("51234560|70400014|10|20|0||3", record(records.get(0)));
    }

    @Test
    public void writesTherapyTo1803MEAByNameWithOverrides() throws InterruptedException {
        // Dosage and limit overrides replace the sequence's 10 and 255 on the device, and the user
        // name contains a non-ASCII letter.
        sequence(50001248, 255, SEQ, 0);
        global.setLpsDosage(25);
        global.setLpsLimit(7);
        global.setUserName("Jürgen");
        LpsDevice device = new LpsDevice(70500011);
        device.store(1, 50000012, "Bob", SEQ);
        BlueTransmitter t = open(70500011, device);

        assertEquals("25", text(t, R.id.textView_appdosage));
        assertEquals("7", text(t, R.id.textView_appitems));
        assertEquals("70500011 LPS-1803MEA", text(t, R.id.textView_appdevice));
        // The block spinner is hidden for this model, because the block is chosen by the names
        // stored on the device.
        assertEquals(View.INVISIBLE, t.findViewById(R.id.spinner_appprg).getVisibility());
        press(t);
        assertEquals("Übertragung erfolgreich", press(t));
        // Block 1 holds another user's name, so block 2 is used, and its name field gets the user
        // name followed by two spaces.
        assertEquals("Jürgen  |50001248|25|7|0|0|" + SEQ, device.program(2));
        assertEquals("50001248|70500011|25|7|0||2", record(db.getAllUserTherapyMemos(1).get(0)));

        // the next write finds his block by the name read back
        t = open(70500011, device);
        // On the next write the name read back from block 2 matches, so block 2 is written again
        // and block 3 stays empty.
        press(t);
        assertEquals("Übertragung erfolgreich", press(t));
        assertEquals("|0|0|0|0|0|", device.program(3));
    }

    @Test
    public void refusesBadSequencesAndAbsentDevice() throws InterruptedException {
        // The element strings "01e" and "0g1" both end in code 311 and "01" in 310, and a valid
        // sequence with no device ends in 301. All of these appear without any press.
        sequence(50000012, 255, "01e", 0);
        BlueTransmitter t = open(70400021, null);
        assertEquals("Ungültige Sequenz 311", state(t));
        // After a refused sequence the transmit button is hidden.
        assertEquals(View.INVISIBLE, t.findViewById(R.id.imageButton_transmitt).getVisibility());
        db.updateLpsMemo(50000012, "2024.01.01", 10, 255, "0g1", 0);
        assertEquals("Ungültige Sequenz 311", state(open(70400021, null)));
        sequence(51234560, 255, "01", 0);
        assertEquals("Keine gültige Sequenz 310", state(open(70400021, null)));
        sequence(50001248, 255, SEQ, 0);
        assertEquals("Keine Verbindung 301", state(open(70400021, null)));
    }

    @Test
    public void reportsUsedSequenceAndFullDevice() throws InterruptedException {
        // A limited sequence with state 1 is already stored in block 1, so the read reports it as
        // used with code 312.
        sequence(50000012, 20, SEQ, 1);
        LpsDevice mef = new LpsDevice(70400021);
        mef.store(1, 50000012, null, SEQ);
        assertEquals("Sequenz bereits verwendet 312", press(open(70400021, mef)));

        // All eight blocks of this model carry other names, so there is no block to write and the
        // press reports 313.
        LpsDevice mea = new LpsDevice(70500028);
        for (int p = 1; p <= 8; p++) {
            mea.store(p, 0, "User" + p, "");
        }
        assertEquals("Kein freier Programmblock 313", press(open(70500028, mea)));
    }

    /**
     * Native graphics mode measures text for real, which the dialog's line count and title
     * visibility checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsDeviceInfoAndFailsOnSilentDevice() throws InterruptedException {
        sequence(50001248, 255, SEQ, 0);
        LpsDevice device = new LpsDevice(70400021);
        BlueTransmitter t = open(70400021, device);
        // The info dialog's text is filled from the device, so the wait polls until the dialog has
        // its text view.
        shadowOf(t).clickMenuItem(R.id.action_deviceinfo);
        IdleSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text) != null, 10000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Geräte-Nr.: 70400021\nMAC: " + MAC + "\nFirmware: 2.1",
                ((TextView) info.findViewById(R.id.dialog_text)).getText().toString());
        // title and all three lines readable: real text measure, nothing wraps
        assertEquals(3, ((TextView) info.findViewById(R.id.dialog_text)).getLineCount());
        assertTrue(info.findViewById(android.R.id.title).isShown());
        assertEquals("Geräte-Information", ((TextView) info.findViewById(android.R.id.title)).getText().toString());

        // Once the stub stops answering, a transfer fails with 303, and the info request ends in a
        // toast instead of a dialog.
        device.switchOff();
        assertEquals("Übertragung fehlgeschlagen 303", press(t));
        shadowOf(t).clickMenuItem(R.id.action_deviceinfo);
        IdleSupport.idleUntil(() -> "Geräte-Information konnte nicht gelesen werden".equals(ShadowToast.getTextOfLatestToast()), 30000);
    }
}
