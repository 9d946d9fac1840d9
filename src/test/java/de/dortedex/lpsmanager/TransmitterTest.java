package de.dortedex.lpsmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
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

    private static final String MAC = "00:11:22:33:44:55";
    private static final String SEQ = "0123456789abcd";

    private final GlobalData global = (GlobalData) RuntimeEnvironment.getApplication();
    private UserMemoDataSource db;
    private ActivityController<ListDevicesActivity> list;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        db = new UserMemoDataSource(global);
        db.open();
        db.createUserMemo(1, "Anna", "", "", 0);
        global.setUserId(1);
        global.setUserName("Anna");
    }

    private void sequence(int lpsId, int limit, String elements, int state) {
        db.createLpsMemo(lpsId, "1", "2024.01.01", 10, limit, elements, state);
        global.setLpsId(lpsId);
        global.setState(state);
    }

    /** The device list finds the device, a tap opens the transmitter, which connects. */
    private BlueTransmitter open(int number, LpsDevice device) throws InterruptedException {
        if (device != null) {
            ShadowLpsBluetoothDevice.place(MAC, device);
        }
        list = Robolectric.buildActivity(ListDevicesActivity.class).setup();
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(bt).setName("LPS-" + number);
        shadowOf(bt).setBondState(BluetoothDevice.BOND_BONDED);
        global.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt));
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) list.get().findViewById(R.id.listView_devicelist)).performItemClick(null, 0, 0);
        BlueTransmitter t = Robolectric.buildActivity(BlueTransmitter.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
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
        t.findViewById(R.id.imageButton_transmitt).performClick();
        IdleSupport.idleUntil(() -> !state(t).isEmpty(), 30000);
        return state(t);
    }

    @Test
    public void writesTherapyTo1403ME() throws InterruptedException {
        sequence(50000012, 255, SEQ + SEQ, 0);
        LpsDevice device = new LpsDevice(70300246);
        BlueTransmitter t = open(70300246, device);

        assertEquals("Verbunden", state(t));
        assertEquals("Anna", text(t, R.id.textView_username));
        assertEquals("50000012 (neu)", text(t, R.id.textView_applpsid));
        assertEquals("10", text(t, R.id.textView_appdosage));
        assertEquals("unbegrenzt", text(t, R.id.textView_appitems));
        assertEquals("70300246 LPS-1403ME", text(t, R.id.textView_appdevice));

        assertEquals("Verbunden", press(t));
        assertEquals("Gerät wurde gelesen", ShadowToast.getTextOfLatestToast());
        assertEquals("Übertragung erfolgreich", press(t));
        assertEquals("|50000012|10|255|0|0|" + SEQ + SEQ, device.program(1));
        List<TherapyMemo> records = db.getAllUserTherapyMemos(1);
        assertEquals(1, records.size());

        t.findViewById(R.id.imageButton_transmitt).performClick();
        assertTrue(t.isFinishing());
        assertEquals(30, global.getState());
        list.pause().resume();
        assertTrue(list.get().isFinishing());
    }
}
