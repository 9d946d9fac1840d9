package de.dortedex.lpsmanager.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for an LPS device (LPS-1403ME, LPS-1603MEF, LPS-1803MEA), which can't be had here.
 * It answers BlueTransmitter's serial protocol on a Bluetooth socket's streams (Robolectric's
 * pipes): init 0x3F -> 0x21, and frames ESC, command, length low/high, then for writes the payload
 * and the byte-sum checksum. Reads are answered with the data and the byte sum of header and data,
 * writes with the byte sum of header and payload (and, on a 1403ME below 70300246, after every 128
 * sequence elements with the running sum). What is written is kept in memory, per program block
 * on devices that select blocks (a 1403ME always uses block 1), and read back.
 * Its device number decides the type as BlueTransmitter.getDeviceTyp does (7030xxxx 1403ME,
 * 7040xxxx 1603MEF, 7050xxxx 1803MEA). ShadowLpsBluetoothDevice puts it behind the socket the app
 * opens for its MAC.
 */
public class LpsDevice {

    private static final int ESC = 0x1B;
    private static final byte FW_MAJOR = 2, FW_MINOR = 1, HW_MAJOR = 1, HW_MINOR = 0;

    private final int number;
    private final boolean blockTransfer;
    private final byte[][] names = new byte[8][];
    private final int[] ids = new int[8], dosage = new int[8], uses = new int[8];
    private final int[] used = new int[8], cancelled = new int[8];
    private final byte[][] sequences = new byte[8][0];
    private int block = 1;
    private volatile boolean on = true;

    public LpsDevice(int number) {
        this.number = number;
        blockTransfer = number / 100000 == 703 && number < 70300246;
    }

    /** Programs a block as another phone did earlier (name null for an empty slot). */
    public synchronized void store(int prg, int lpsId, String name, String sequence) {
        ids[prg - 1] = lpsId;
        names[prg - 1] = name == null ? null : String.format("%-8.8s", name).getBytes(StandardCharsets.ISO_8859_1);
        sequences[prg - 1] = elements(sequence);
    }

    /** One therapy session run on the device with the block's program. */
    public synchronized void use(int prg) {
        used[prg - 1]++;
    }

    /** Switched off or out of range: it answers nothing any more. */
    public void switchOff() {
        on = false;
    }

    /** What a block holds: "name|lps id|dosage|uses|used|cancelled|sequence" (name "" when empty). */
    public synchronized String program(int prg) {
        int i = prg - 1;
        StringBuilder seq = new StringBuilder();
        for (byte e : sequences[i]) {
            seq.append(Integer.toHexString(e));
        }
        String name = names[i] == null ? "" : new String(names[i], StandardCharsets.ISO_8859_1);
        return name + "|" + ids[i] + "|" + dosage[i] + "|" + uses[i] + "|" + used[i] + "|" + cancelled[i] + "|" + seq;
    }

    /** Serves the socket on its own thread until the app closes it. */
    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        Thread thread = new Thread(() -> {
            try {
                run(socket, pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
            } catch (IOException e) {
                // the link is gone
            }
        }, "LPS-" + number);
        thread.setDaemon(true);
        thread.start();
    }

    private void run(BluetoothSocket socket, InputStream in, OutputStream out) throws IOException {
        Link link = new Link(socket, in);
        for (int b; (b = link.next()) >= 0; ) {
            if (b == 0x3F) {
                out.write(0x21);
                continue;
            }
            if (b != ESC) {
                continue;
            }
            int cmd = link.next(), lo = link.next(), hi = link.next();
            if (hi < 0) {
                return;
            }
            int len = lo | hi << 8;
            byte sum = (byte) (ESC + cmd + lo + hi);
            byte[] data = read(cmd, len);
            if (data != null) {
                byte[] reply = Arrays.copyOf(data, data.length + 1);
                for (byte d : data) {
                    sum += d;
                }
                reply[data.length] = sum;
                out.write(reply);       // one write: the app takes a reply with one read
                continue;
            }
            byte[] payload = new byte[len];
            for (int i = 0; i < len; i++) {
                int v = link.next();
                if (v < 0) {
                    return;
                }
                payload[i] = (byte) v;
                sum += (byte) v;
                if (cmd == 0x53 && blockTransfer && i < len - 1 && (i + 1) % 128 == 0) {
                    if (link.next() < 0) {
                        return;         // the app's running checksum of the block
                    }
                    out.write(sum);
                }
            }
            int chk = link.next();
            if (chk < 0) {
                return;
            }
            if ((byte) chk == sum) {
                write(cmd, payload);
            }
            out.write(sum);
        }
    }

    private synchronized byte[] read(int cmd, int len) {
        int i = block - 1;
        switch (cmd) {
            case 0x78:  // device info: number (low byte first), firmware and hardware version
                return new byte[]{(byte) number, (byte) (number >> 8), (byte) (number >> 16),
                        (byte) (number >> 24), FW_MAJOR, FW_MINOR, HW_MAJOR, HW_MINOR};
            case 0x70:  // LPS id of the selected block (low byte first) and its number
                return new byte[]{(byte) ids[i], (byte) (ids[i] >> 8), (byte) (ids[i] >> 16),
                        (byte) (ids[i] >> 24), (byte) block};
            case 0x7A:  // all 8 LPS ids, high byte first
                byte[] all = new byte[32];
                for (int n = 0; n < 8; n++) {
                    for (int k = 0; k < 4; k++) {
                        all[n * 4 + k] = (byte) (ids[n] >> (24 - 8 * k));
                    }
                }
                return all;
            case 0x61:  // all 8 names, 0xFF for an empty slot
                byte[] text = new byte[64];
                Arrays.fill(text, (byte) 0xFF);
                for (int n = 0; n < 8; n++) {
                    if (names[n] != null) {
                        System.arraycopy(names[n], 0, text, n * 8, 8);
                    }
                }
                return text;
            case 0x64:
                return new byte[]{(byte) dosage[i]};
            case 0x69:
                return new byte[]{(byte) uses[i]};
            case 0x75:
                return new byte[]{(byte) used[i]};
            case 0x63:
                return new byte[]{(byte) cancelled[i]};
            case 0x73:  // sequence, ended and filled up with 0xFF
                byte[] seq = new byte[len];
                Arrays.fill(seq, (byte) 0xFF);
                System.arraycopy(sequences[i], 0, seq, 0, Math.min(len, sequences[i].length));
                return seq;
            default:
                return null;
        }
    }

    private synchronized void write(int cmd, byte[] p) {
        int i = block - 1;
        switch (cmd) {
            case 0x23:
                block = p[0];
                break;
            case 0x4E:
                names[i] = p;
                break;
            case 0x50:
                ids[i] = (p[0] & 0xFF) | (p[1] & 0xFF) << 8 | (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 24;
                break;
            case 0x44:
                dosage[i] = p[0] & 0xFF;
                break;
            case 0x49:
                uses[i] = p[0] & 0xFF;
                break;
            case 0x43:
                used[i] = 0;
                cancelled[i] = 0;
                break;
            case 0x53:
                sequences[i] = Arrays.copyOf(p, p.length - 1);
                break;
            default:    // 0x45 close
        }
    }

    private static byte[] elements(String sequence) {
        byte[] e = new byte[sequence.length()];
        for (int n = 0; n < e.length; n++) {
            e[n] = (byte) Character.digit(sequence.charAt(n), 16);
        }
        return e;
    }

    /** The app's side of the socket, read by polling: a blocking read fails once its writer ends. */
    private class Link {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final long start = System.currentTimeMillis();
        private boolean connected;

        Link(BluetoothSocket socket, InputStream in) {
            this.socket = socket;
            this.in = in;
        }

        int next() throws IOException {
            while (in.available() == 0) {
                connected |= socket.isConnected();
                boolean gone = connected ? !socket.isConnected() : System.currentTimeMillis() - start > 30000;
                if (gone || !on) {
                    return -1;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            return on ? in.read() : -1;
        }
    }
}
