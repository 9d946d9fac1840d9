/*
 * Drives the sequence download end to end. A local HTTPS server serves an XML file from a
 * temporary folder. The sequence list's download button opens the download screen, and its "Laden"
 * button fetches and stores the sequences. Each test checks the stored sequence rows and the
 * status number left in the shared application object: 21 after a change, 20 when nothing changed,
 * 22 when the file is missing. serve() must use the same key and user number that setUp stores,
 * because the served file's name is built from them.
 */
package de.dortedex.lpsmanager;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortedex.lpsmanager.stubs.LabServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LabServer labServer;
    private GlobalData globalData;
    private UserMemoDataSource dataSource;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed here; the port actually in use is read back through port() for the
        // proxy setting.
        labServer = new LabServer(folder.getRoot().toPath(), 0);
        // These proxy properties send the app's HTTPS requests to the local server, and the socket
        // factory set next makes its certificate accepted. tearDown undoes all three so later
        // tests get the normal defaults.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(labServer.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(labServer.trustedSocketFactory());
        dataSource = new UserMemoDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        // The user's key is stored encoded. serve() must derive the file name from the same plain
        // key and user number, or the download finds no file.
        dataSource.createUserMemo(123456787, "Anna", "", Keyendecoder.encStringToHexF("Ab-123"), 0);
        // The screens read the current user from this shared application object.
        globalData = (GlobalData) RuntimeEnvironment.getApplication();
        globalData.setUserId(123456787);
        globalData.setUserName("Anna");
    }

    @After
    public void tearDown() throws Exception {
        dataSource.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        labServer.stop();
    }

    @Test
    public void newSequencesAreStoredAndAllOpenButTheNewestClosed() throws Exception {
        // Two new sequences with state 0; the one with the later date is expected to stay open and
        // the earlier one to be set to -1.
        serve(item("50001231", "2026.01.15", 0) + item("50001248", "2026.03.02", 0));

        parsedataActivity activity = download();

        // A successful download finishes the screen, and since rows were added the status becomes
        // 21.
        assertTrue(activity.isFinishing());
        assertEquals(21, globalData.getState());
        assertEquals(0, dataSource.getDataLpsMemo(50001248).getLpsstate());
        lpsMemo older = dataSource.getDataLpsMemo(50001231);
        assertEquals(-1, older.getLpsstate());
        assertEquals("123456787", older.getLpsuser());
        assertEquals("2026.01.15", older.getLpsdate());
        // The element string is stored as served, and the user column comes from the logged-in
        // user.
        assertEquals("0123456787abcd", older.getLpselements());
    }

    @Test
    public void existingSequenceIsUpdatedOnlyWhenItsStateChanged() throws Exception {
        // Same number, date and state as the first item served below, so that download changes
        // nothing and leaves status 20. The second serves state 2, which must be written and
        // reported as 21.
        dataSource.createLpsMemo(50001231, "123456787", "2026.01.15", 20, 255, "0123456787abcd", 0);
        serve(item("50001231", "2026.01.15", 0));
        assertTrue(download().isFinishing());
        assertEquals(20, globalData.getState());

        serve(item("50001231", "2026.01.15", 2));
        assertTrue(download().isFinishing());
        assertEquals(21, globalData.getState());
        assertEquals(2, dataSource.getDataLpsMemo(50001231).getLpsstate());
    }

    @Test
    public void missingFileShowsTheErrorAndKeepsTheScreen() throws Exception {
        // No serve() call, so the server has no file for this user and the download must fail.
        parsedataActivity activity = download();

        assertFalse(activity.isFinishing());
        assertEquals(22, globalData.getState());
        ImageView icon = activity.findViewById(R.id.imageView_downloaderror);
        TextView text = activity.findViewById(R.id.textView_downloaderror);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        // The error icon is tinted with the error text's colour.
        assertEquals(text.getCurrentTextColor(), icon.getImageTintList().getDefaultColor());
        // On failure the screen stays open until the user closes it with this button.
        button(activity, "Schließen").performClick();
        assertTrue(activity.isFinishing());
    }

    /** LpsActivity's download button opens parsedataActivity, whose button "Laden" downloads. */
    private parsedataActivity download() throws Exception {
        // The download screen is reached only through the intent the list screen starts, so this
        // path checks that wiring as well.
        LpsActivity lps = Robolectric.setupActivity(LpsActivity.class);
        lps.findViewById(R.id.imageButton_download_lps).performClick();
        Intent intent = shadowOf(lps).getNextStartedActivity();
        assertEquals(parsedataActivity.class.getName(), intent.getComponent().getClassName());
        parsedataActivity activity = Robolectric.buildActivity(parsedataActivity.class, intent).setup().get();
        button(activity, "Laden").performClick();
        View error = activity.findViewById(R.id.imageView_downloaderror);
        // The download runs off the main thread. The wait ends on either outcome, a finished
        // screen or a visible error icon, and fails after 10 s.
        IdleSupport.idleUntil(() -> activity.isFinishing() || error.getVisibility() == View.VISIBLE, 10000);
        return activity;
    }

    private static Button button(parsedataActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Buttons are looked up by their label; the first Button among the matching views is
        // returned, and finding none fails the test.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof Button) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private void serve(String items) throws Exception {
        // The path is lps/ plus the encoded key followed by the user number, the same pair stored
        // in setUp.
        File file = new File(folder.getRoot(), "lps/" + Keyendecoder.encStringToHexF("Ab-123" + "123456787") + ".xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<lps>" + items + "</lps>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Number and date are sent encoded, dosage 20 and limit 255 are fixed for every item, and the
     * state is plain text.
     */
    private static String item(String id, String date, int state) {
        return "<item><skn>" + Keyendecoder.encStringToHexF(id) + "</skn><dos>20</dos><lim>255</lim><dat>"
                + Keyendecoder.encStringToHexF(date) + "</dat><lps>0123456787abcd</lps><sta>" + state + "</sta></item>";
    }
}
