/*
 * Checks the sequence list screen: which stored sequences each of its three view modes shows, and
 * how each row is labelled and coloured. It also checks the download button's colour for status
 * numbers 20, 21 and 22, the order link, and where a tap on a row leads. Rows are seeded straight
 * into the database before the activity starts, so the user number set in setUp must match the
 * user column that seed() writes.
 */
package de.dortedex.lpsmanager;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LpsActivityTest {

    private GlobalData globalData;
    private UserMemoDataSource dataSource;

    @Before
    public void setUp() {
        dataSource = new UserMemoDataSource(RuntimeEnvironment.getApplication());
        globalData = (GlobalData) RuntimeEnvironment.getApplication();
        globalData.setUserId(123456787);
        globalData.setUserName("Anna");
    }

    /**
     * Writes one sequence for the logged-in user plus the given number of therapy records for it,
     * opening and closing the data source around the inserts.
     */
    private void seed(int id, String date, int state, int therapies) {
        dataSource.open();
        dataSource.createLpsMemo(id, "123456787", date, 20, 255, "0123456787abcd", state);
        for (int i = 0; i < therapies; i++) {
            dataSource.createTherapyMemo("123456787", Integer.toString(id), "70300246", 20, 255, 1, 0, "2026.02.01", "", 0);
        }
        dataSource.close();
    }

    @Test
    public void listShowsStatesInTheThreeModes() {
        // Two open sequences, one without and one with a therapy record, plus one closed sequence
        // with state -1.
        seed(50000012, "2026.03.01", 0, 0);
        seed(50001255, "2026.02.01", 0, 1);
        seed(50001231, "2026.01.01", -1, 0);
        LpsActivity activity = Robolectric.setupActivity(LpsActivity.class);
        ListView list = activity.findViewById(R.id.listView_lpslist);

        // The default mode lists only the open sequences and shows the date day first. No therapy
        // yet gives "neu" in dark green; at least one gives "aktiv" in blue.
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 0, "50000012, vom 01.03.2026\nneu", Color.rgb(0, 90, 0));
        assertRow(list, 1, "50001255, vom 01.02.2026\naktiv", Color.BLUE);

        // The "new" mode keeps only the open sequence that has no therapy record.
        activity.findViewById(R.id.radioButton_fiewnew).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertRow(list, 0, "50000012, vom 01.03.2026\nneu", Color.rgb(0, 90, 0));

        // The "all" mode shows all three, with the closed one labelled "abgeschlossen" in red.
        activity.findViewById(R.id.radioButton_viewall).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertRow(list, 2, "50001231, vom 01.01.2026\nabgeschlossen", Color.RED);

        // Switching back to the default mode restores the two open rows.
        activity.findViewById(R.id.radioButton_viewavailable).performClick();
        assertEquals(2, list.getAdapter().getCount());
    }

    private static void assertRow(ListView list, int pos, String text, int colour) {
        // Each row is a single TextView holding the number and date on the first line and the
        // status on the second.
        TextView row = (TextView) list.getAdapter().getView(pos, null, list);
        assertEquals(text, row.getText().toString());
        assertEquals(colour, row.getCurrentTextColor());
    }

    @Test
    public void emptyListAndDownloadButtonColourByState() {
        // With no sequences stored, the label shows the empty-list text in red, and status 20
        // gives a grey download button.
        globalData.setState(20);
        ActivityController<LpsActivity> controller = Robolectric.buildActivity(LpsActivity.class).setup();
        LpsActivity activity = controller.get();
        TextView label = activity.findViewById(R.id.textView_label_lpsslelect);
        assertEquals(activity.getString(R.string.textView_label_lpsempty), label.getText().toString());
        assertEquals(Color.RED, label.getCurrentTextColor());
        View download = activity.findViewById(R.id.imageButton_download_lps);
        assertEquals(Color.GRAY, ((ColorDrawable) download.getBackground()).getColor());

        globalData.setState(21);
        // Pause and resume make the screen read the status again: 21 gives green and 22 gives red.
        controller.pause().resume();
        assertEquals(Color.GREEN, ((ColorDrawable) download.getBackground()).getColor());
        globalData.setState(22);
        controller.pause().resume();
        assertEquals(Color.RED, ((ColorDrawable) download.getBackground()).getColor());
    }

    @Test
    public void orderButtonOpensTheShop() {
        LpsActivity activity = Robolectric.setupActivity(LpsActivity.class);
        View order = activity.findViewById(R.id.imageButton_order_lps);
        assertEquals(View.VISIBLE, order.getVisibility());

        // The order button sends a view intent for an HTTPS address.
        order.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
        assertEquals("shop.example", intent.getData().getHost());
    }

    @Test
    public void choiceOpensTherapyViewForClosedAndDeviceListOtherwise() {
        seed(50000012, "2026.03.01", 0, 0);
        seed(50001231, "2026.01.01", -1, 0);
        LpsActivity activity = Robolectric.setupActivity(LpsActivity.class);
        activity.findViewById(R.id.radioButton_viewall).performClick();
        ListView list = activity.findViewById(R.id.listView_lpslist);

        // In "all" mode position 1 is the closed sequence. Its number and state are copied to the
        // shared object and the therapy history opens.
        list.performItemClick(null, 1, 1);
        assertEquals(50001231, globalData.getLpsId());
        assertEquals(-1, globalData.getState());
        assertEquals(ViewTherapyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An open sequence leads to the device search instead.
        list.performItemClick(null, 0, 0);
        assertEquals(50000012, globalData.getLpsId());
        assertEquals(0, globalData.getState());
        assertEquals(ListDevicesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidSequenceIdShowsToast() {
        // 51234561 fails the lab number check, as PublicCallsTest also shows, so the tap is
        // refused with a toast and no screen starts.
        seed(51234561, "2026.03.01", 0, 0);
        LpsActivity activity = Robolectric.setupActivity(LpsActivity.class);
        ListView list = activity.findViewById(R.id.listView_lpslist);

        list.performItemClick(null, 0, 0);
        assertEquals("Ungültige Sequenz-ID: 51234561", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
