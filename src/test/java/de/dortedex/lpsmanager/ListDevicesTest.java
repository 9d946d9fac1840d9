/*
 * Exercises the Bluetooth device search screen under Robolectric's shadow adapter. It covers what
 * the screen shows when Bluetooth is missing or off, which found devices it lists and how, and
 * what a tap on a row does. Devices appear by broadcasting the system intents a real adapter
 * sends, then idling the main looper so the screen's receivers run. The shared application object
 * carries the chosen device number and MAC on to the transmitter screen.
 */
package de.dortedex.lpsmanager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListDevicesTest {

    /**
     * The application instance is also the context broadcasts are sent through, so they reach the
     * receivers registered while the activity runs.
     */
    private final GlobalData global = (GlobalData) RuntimeEnvironment.getApplication();

    private static String text(ListDevicesActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Creates a remote device with the given name and bond state and announces it as found. It
     * then runs the posted work so the list is updated before the next assertion, and returns the
     * device for later bond changes.
     */
    private BluetoothDevice found(String mac, String name, int bond) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        global.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void withoutAdapterOrWhenOffNoSearch() {
        // The unsupported flag is static, so it is set back to true before the second activity,
        // which must see a present but disabled adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ListDevicesActivity a = Robolectric.setupActivity(ListDevicesActivity.class);
        assertEquals("Bluetooth wird nicht unterstützt", text(a, R.id.textView_devicelist));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_devicelist).getVisibility());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        a = Robolectric.setupActivity(ListDevicesActivity.class);
        assertEquals("Bluetooth ist nicht aktiviert", text(a, R.id.textView_devicelist));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_devicelist).getVisibility());
        // With the adapter off, the screen asks the system to enable Bluetooth and starts no
        // search.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void searchListsLpsDevicesPairsAndOpensValidOnes() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ListDevicesActivity a = Robolectric.setupActivity(ListDevicesActivity.class);
        // With the adapter on, the screen asks for coarse location permission and starts discovery
        // at once.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar_discovery).getVisibility());
        assertEquals("Suche LPS-Geräte …", text(a, R.id.textView_discoverDevice));

        // Of these four announcements the one named "Phone" is expected to be left out, giving
        // three rows, one of them with a number that fails the check.
        found("00:00:00:00:00:01", "LPS-70400014", BluetoothDevice.BOND_BONDED);
        found("00:00:00:00:00:02", "Phone", BluetoothDevice.BOND_NONE);
        BluetoothDevice unbonded = found("00:00:00:00:00:03", "LPS-70500011", BluetoothDevice.BOND_NONE);
        found("00:00:00:00:00:04", "LPS-12345678", BluetoothDevice.BOND_BONDED);
        ListView list = a.findViewById(R.id.listView_devicelist);
        assertEquals(3, list.getCount());
        // An unbonded device gets a marker after its name and red text; each row holds name and
        // MAC on two lines.
        assertEquals("LPS-70500011 *nicht gekoppelt\n00:00:00:00:00:03", list.getItemAtPosition(1));
        TextView row = list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
        assertEquals(Color.RED, row.getCurrentTextColor());

        // The end of discovery replaces the searching text with the count of listed devices in
        // dark green.
        global.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 LPS-Gerät(e) gefunden", text(a, R.id.textView_discoverDevice));
        assertEquals(Color.rgb(0, 90, 0), ((TextView) a.findViewById(R.id.textView_discoverDevice)).getCurrentTextColor());

        // an invalid number gives a toast, a valid bonded one opens the transmitter
        list.performItemClick(null, 2, 2);
        // Row 2 holds the device whose number fails the check, so the tap only shows a toast with
        // that number.
        assertEquals("Kein gültiges LPS-Gerät \n12345678", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        assertEquals(BlueTransmitter.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The device number stored here is the digits after the prefix in the tapped device's
        // name.
        assertEquals(70400014, global.getDeviceId());
        assertEquals("00:00:00:00:00:01", global.getDeviceMac());

        // tapping the unbonded one pairs it; the completed bond restarts the search
        shadowOf(unbonded).setCreatedBond(true);
        // The shadow's created-bond flag lets createBond succeed, so the tap makes the device
        // bonded at once and stops the running search.
        list.performItemClick(null, 1, 1);
        assertEquals(BluetoothDevice.BOND_BONDED, unbonded.getBondState());
        assertFalse(adapter.isDiscovering());
        global.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, unbonded)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        // The bond-state broadcast clears the list and restarts the search, which then lists the
        // device again as bonded, without the marker.
        assertEquals(0, list.getCount());
        assertTrue(adapter.isDiscovering());
        found("00:00:00:00:00:03", "LPS-70500011", BluetoothDevice.BOND_BONDED);
        global.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LPS-70500011\n00:00:00:00:00:03", list.getItemAtPosition(0));
        assertEquals("1 LPS-Gerät(e) gefunden", text(a, R.id.textView_discoverDevice));

        // refresh: the cancelled search's end is skipped, the new search lists each device once
        View refresh = ((ViewGroup) a.findViewById(R.id.textView_discoverDevice).getParent()).getChildAt(2);
        // The refresh control, taken by position as the third child of the status text's parent,
        // clears the list and restarts the search.
        refresh.performClick();
        assertEquals(0, list.getCount());
        // This finished broadcast belongs to the cancelled search, so the screen must ignore it
        // and keep showing the searching state.
        global.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Suche LPS-Geräte …", text(a, R.id.textView_discoverDevice));
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar_discovery).getVisibility());
        found("00:00:00:00:00:03", "LPS-70500011", BluetoothDevice.BOND_BONDED);
        // The device announced again in the new search yields one row, not a duplicate.
        assertEquals(1, list.getCount());
        // Cancelling and then broadcasting the end lets the search finish, after which the count
        // is shown again.
        adapter.cancelDiscovery();
        global.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 LPS-Gerät(e) gefunden", text(a, R.id.textView_discoverDevice));

        // a refresh that finds nothing
        refresh.performClick();
        // Nothing is announced before the end, so the list is empty and the not-found text is
        // shown in red.
        global.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals("Kein LPS-Gerät gefunden", text(a, R.id.textView_discoverDevice));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.textView_discoverDevice)).getCurrentTextColor());
    }
}
