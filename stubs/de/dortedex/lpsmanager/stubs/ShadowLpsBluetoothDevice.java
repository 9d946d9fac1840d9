package de.dortedex.lpsmanager.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Robolectric shadow for BluetoothDevice that stands in for the radio link to an LPS device: the
 * insecure RFCOMM socket the app opens gets a fresh socket, and the LpsDevice placed at that MAC
 * answers on its streams. With no device at the MAC the socket is closed, so connect() fails as
 * it does for a device out of range. A run or test uses it with
 * {@code @Config(shadows = ShadowLpsBluetoothDevice.class)} and {@code place(mac, device)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowLpsBluetoothDevice extends ShadowBluetoothDevice {

    private static final Map<String, LpsDevice> DEVICES = new HashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** Puts a device stand-in in range at the given MAC. */
    public static synchronized void place(String mac, LpsDevice lpsDevice) {
        DEVICES.put(mac, lpsDevice);
    }

    @Resetter
    public static synchronized void clearDevices() {
        DEVICES.clear();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        LpsDevice lpsDevice;
        synchronized (ShadowLpsBluetoothDevice.class) {
            lpsDevice = DEVICES.get(device.getAddress());
        }
        if (lpsDevice == null) {
            socket.close();
        } else {
            lpsDevice.serve(socket);
        }
        return socket;
    }
}
