/*
 * Tests the therapy settings screen, where dosage and item limit for the chosen sequence are
 * changed before a transfer. setUp stores a user and a 50-element sequence, then fills the shared
 * application object as the device search leaves it. The screen reads those values and, on OK,
 * writes the accepted dosage and limit back to the shared object, where the transmitter shows
 * them.
 */
package de.dortedex.lpsmanager;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetTherapyTest {

    private GlobalData globalData;

    @Before
    public void seed() {
        UserMemoDataSource dataSource = new UserMemoDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        dataSource.createUserMemo(123456789, "Anna", "", Keyendecoder.encStringToHexF("key1"), 0);
        // 50 elements at dosage 100: 50 * 60 * 100 / 1000 = 300 s; unlimited (255)
        dataSource.createLpsMemo(51234560, "123456789", "2024.03.01", 100, 255, "0123456789".repeat(5), 0);
        dataSource.close();
        // as ListDevicesActivity leaves it
        globalData = (GlobalData) RuntimeEnvironment.getApplication();
        globalData.setUserId(123456789);
        globalData.setUserName("Anna");
        globalData.setLpsId(51234560);
        globalData.setState(0);
        globalData.setDeviceId(70300246);
        globalData.setDeviceMac("00:11:22:33:44:55");
    }

    /**
     * Clicks the first view whose text matches; with no match the get(0) call throws and the test
     * fails.
     */
    private static void click(SetTherapyActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void editTherapyHandsDosageAndLimitToTransmitter() {
        // The screen is opened from the transmitter's menu, so it starts with the intent the
        // transmitter builds.
        ActivityController<BlueTransmitter> transmitter = Robolectric.buildActivity(BlueTransmitter.class).setup();
        shadowOf(transmitter.get()).clickMenuItem(R.id.action_appedit);
        SetTherapyActivity activity = Robolectric.buildActivity(SetTherapyActivity.class,
                shadowOf(transmitter.get()).getNextStartedActivity()).setup().get();

        TextView dosage = activity.findViewById(R.id.textView_thpdos);
        SeekBar seekBar = activity.findViewById(R.id.seekBar_thpdos);
        // The duration follows the seeded formula: 50 × 60 × 100 / 1000 = 300 s, shown as 05min.
        assertEquals("Dosis 100 Dauer 00h 05min 00s", dosage.getText().toString());
        // Dosage stays locked until the modify box is ticked, and the seeded limit 255 is shown as
        // unlimited.
        assertFalse(seekBar.isEnabled());
        EditText limit = activity.findViewById(R.id.editText_thplimit);
        assertEquals("unbegrenzt", limit.getText().toString());

        activity.findViewById(R.id.checkBox_thpmodifi).performClick();
        assertTrue(seekBar.isEnabled());
        // Dosage 200 doubles the time: 50 × 60 × 200 / 1000 = 600 s, shown as 10min.
        seekBar.setProgress(200);
        assertEquals("Dosis 200 Dauer 00h 10min 00s", dosage.getText().toString());

        // Ticking the limit box empties the field, and one increment then fills in 36.
        activity.findViewById(R.id.checkBox_thplimit).performClick();
        assertEquals("", limit.getText().toString());
        activity.findViewById(R.id.imageButton_therapy_inclimit).performClick();
        assertEquals("36", limit.getText().toString());

        // OK stores the chosen dosage and limit in the shared object and closes the screen.
        click(activity, "OK");
        assertTrue(activity.isFinishing());
        assertEquals(200, globalData.getLpsDosage());
        assertEquals(36, globalData.getLpsLimit());

        // The transmitter reads the stored dosage and limit again on resume.
        transmitter.pause().resume();
        assertEquals("200", ((TextView) transmitter.get().findViewById(R.id.textView_appdosage)).getText().toString());
        assertEquals("36", ((TextView) transmitter.get().findViewById(R.id.textView_appitems)).getText().toString());
    }

    @Test
    public void limitStaysWithinBoundsAndOkRefusesBadLimits() {
        // Preset values make the screen start with dosage unlocked at 80 (50 × 60 × 80 / 1000 =
        // 240 s, 04min) and the limit box ticked.
        globalData.setLpsDosage(80);
        globalData.setLpsLimit(254);
        SetTherapyActivity activity = Robolectric.setupActivity(SetTherapyActivity.class);
        assertTrue(((SeekBar) activity.findViewById(R.id.seekBar_thpdos)).isEnabled());
        assertEquals("Dosis 80 Dauer 00h 04min 00s",
                ((TextView) activity.findViewById(R.id.textView_thpdos)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_thplimit)).isChecked());
        EditText limit = activity.findViewById(R.id.editText_thplimit);
        ImageButton inc = activity.findViewById(R.id.imageButton_therapy_inclimit);
        ImageButton dec = activity.findViewById(R.id.imageButton_therapy_declimit);
        assertEquals("254", limit.getText().toString());
        // 254 is the highest limit the buttons reach, so increment is disabled there. At 1,
        // decrement keeps the value and disables itself.
        assertFalse(inc.isEnabled());
        dec.performClick();
        assertEquals("253", limit.getText().toString());
        assertTrue(inc.isEnabled());
        limit.setText("1");
        dec.performClick();
        assertEquals("1", limit.getText().toString());
        assertFalse(dec.isEnabled());

        // OK rejects an empty field, 0, 255 and a value too large for an int with errors on the
        // field, and the screen stays open.
        limit.setText("");
        click(activity, "OK");
        assertEquals(activity.getString(R.string.text_errorMessage_empty), limit.getError().toString());
        limit.setText("0");
        click(activity, "OK");
        assertEquals(activity.getString(R.string.text_errorMessage_outoflimit), limit.getError().toString());
        limit.setText("255");
        click(activity, "OK");
        assertEquals(activity.getString(R.string.text_errorMessage_outoflimit), limit.getError().toString());
        limit.setText("99999999999");
        click(activity, "OK");
        assertEquals(activity.getString(R.string.text_errorMessage_outoflimit), limit.getError().toString());
        assertFalse(activity.isFinishing());

        // Unticking the limit box shows unlimited and disables the field.
        activity.findViewById(R.id.checkBox_thplimit).performClick();
        assertEquals("unbegrenzt", limit.getText().toString());
        assertFalse(limit.isEnabled());
        // Cancel closes the screen and leaves the preset dosage and limit unchanged.
        click(activity, "Abbrechen");
        assertTrue(activity.isFinishing());
        assertEquals(80, globalData.getLpsDosage());
        assertEquals(254, globalData.getLpsLimit());
    }
}
