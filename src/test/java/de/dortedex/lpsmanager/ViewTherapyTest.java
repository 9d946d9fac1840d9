/*
 * Robolectric tests of ViewTherapyActivity, the screen that lists a user's therapy records for one
 * LPS and shows the selected record in detail. Setup writes a user and an LPS row and fills
 * GlobalData with the user, LPS, state, device id and MAC. Each test then adds its therapy rows,
 * closes the data source and opens the screen. The checks cover list order and colours, the detail
 * fields and their colours, layout on a phone-sized screen, and the case with no records.
 */
package de.dortedex.lpsmanager;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewTherapyTest {

    /**
     * Opened in seed() and left open so each test can add its therapy rows, then closed before an
     * activity starts.
     */
    private UserMemoDataSource dataSource;

    @Before
    public void seed() {
        dataSource = new UserMemoDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        dataSource.createUserMemo(123456789, "Anna", "", Keyendecoder.encStringToHexF("key1"), 0);
        dataSource.createLpsMemo(50000012, "123456789", "2024.01.01", 100, 30, "0123456789".repeat(5), 1);
        // as ListDevicesActivity leaves it
        GlobalData globalData = (GlobalData) RuntimeEnvironment.getApplication();
        globalData.setUserId(123456789);
        globalData.setUserName("Anna");
        globalData.setLpsId(50000012);
        globalData.setState(1);
        globalData.setDeviceId(70400014);
        globalData.setDeviceMac("00:11:22:33:44:55");
    }

    private static String text(ViewTherapyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int color(ViewTherapyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static int background(ViewTherapyActivity activity, int id) {
        // The cast assumes the view's background is a plain colour drawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewTherapyListsRecordsAndShowsTheTappedOne() {
        // Arguments after the device id map to dosage 90, item limit 30, used 30, cancelled 2,
        // start, end, and 3, the value shown after P in the device line.
        dataSource.createTherapyMemo("123456789", "50000012", "70400014", 90, 30, 30, 2, "2024.01.10", "2024.02.10", 3);
        // No end date marks this record as active; item limit 255 is shown as unbegrenzt.
        dataSource.createTherapyMemo("123456789", "50000012", "70400014", 120, 255, 4, 0, "2024.03.01", "", 2);
        dataSource.close();
        BlueTransmitter transmitter = Robolectric.setupActivity(BlueTransmitter.class);
        // edit therapy is offered for unlimited sequences only; this one is limited to 30
        shadowOf(transmitter).clickMenuItem(R.id.action_appedit);
        assertNull(shadowOf(transmitter).getNextStartedActivity());
        shadowOf(transmitter).clickMenuItem(R.id.action_appview);
        ViewTherapyActivity activity = Robolectric.buildActivity(ViewTherapyActivity.class,
                shadowOf(transmitter).getNextStartedActivity()).setup().get();

        assertEquals("Anna", text(activity, R.id.textView_therapy_user));
        ListView list = activity.findViewById(R.id.listView_therapylist);
        assertEquals(2, list.getCount());
        // Newest record first, numbered in creation order, with dates reformatted as
        // day.month.year and "bis" plus the end date only for an ended record.
        assertEquals("2# Gerät 70400014\n01.03.2024", list.getItemAtPosition(0));
        assertEquals("1# Gerät 70400014\n10.01.2024 bis 10.02.2024", list.getItemAtPosition(1));
        // Active records are drawn blue, ended ones red.
        assertEquals(Color.BLUE, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) list.getAdapter().getView(1, null, list)).getCurrentTextColor());

        // The first list entry is shown in detail without a tap.
        assertEquals("50000012 #2", text(activity, R.id.textView_therapy_lps));
        assertEquals("70400014 P2", text(activity, R.id.textView_therapy_device));
        assertEquals("01.03.2024", text(activity, R.id.textView_therapy_start));
        assertEquals("(aktiv)", text(activity, R.id.textView_therapy_end));
        assertEquals(Color.BLUE, color(activity, R.id.textView_therapy_end));
        assertEquals("120", text(activity, R.id.textView_therapy_dosage));
        assertEquals("unbegrenzt", text(activity, R.id.textView_therapy_items));
        // For the active record, the unlimited items, the used count and the zero cancelled count
        // all get a blue background.
        assertEquals(Color.BLUE, background(activity, R.id.textView_therapy_items));
        assertEquals("4", text(activity, R.id.textView_therapy_used));
        assertEquals(Color.BLUE, background(activity, R.id.textView_therapy_used));
        assertEquals(Color.BLUE, background(activity, R.id.textView_therapy_cancelled));

        // Tapping position 1 shows the ended record: its end gets a leading dash and the start
        // turns red.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertEquals("50000012 #1", text(activity, R.id.textView_therapy_lps));
        assertEquals("70400014 P3", text(activity, R.id.textView_therapy_device));
        assertEquals(" - 10.02.2024", text(activity, R.id.textView_therapy_end));
        assertEquals(Color.RED, color(activity, R.id.textView_therapy_start));
        assertEquals("30", text(activity, R.id.textView_therapy_items));
        // A limited item count gets a dark green background, and a nonzero cancelled count a red
        // one.
        assertEquals(Color.rgb(0, 90, 0), background(activity, R.id.textView_therapy_items));
        assertEquals("2", text(activity, R.id.textView_therapy_cancelled));
        assertEquals(Color.RED, background(activity, R.id.textView_therapy_cancelled));

        // on a phone screen every value has room and its label stays on one line
        shadowOf(Looper.getMainLooper()).idle();
        // The value views share one parent, found through the cancelled field; the loop casts
        // every child to TextView.
        ViewGroup values = (ViewGroup) activity.findViewById(R.id.textView_therapy_cancelled).getParent();
        for (int i = 0; i < values.getChildCount(); i++) {
            TextView view = (TextView) values.getChildAt(i);
            assertEquals(1, view.getLineCount());
            // Width above zero shows the view was laid out; a right edge within the parent shows
            // it is not cut off.
            assertTrue(view.getWidth() > 0 && view.getRight() <= values.getWidth());
        }
    }

    @Test
    public void sequenceWithoutRecordsShowsEmptyTextInRed() {
        dataSource.close();
        // Only the LPS row exists, with no therapy rows, so the list is empty.
        ViewTherapyActivity activity = Robolectric.setupActivity(ViewTherapyActivity.class);
        assertEquals(activity.getString(R.string.textView_label_therapyempty), text(activity, R.id.textView_label_therapylist));
        assertEquals(Color.RED, color(activity, R.id.textView_label_therapylist));
    }
}
