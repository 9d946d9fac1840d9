/*
 * Checks the start screen's user spinner and main button for an empty and a one-user database.
 * With no users, the only spinner entry is the new-user item and the button offers to add one. A
 * stored user is listed and selected, and the button shows the label for moving on.
 */
package de.dortedex.lpsmanager;

import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutUsersOffersToAddOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Spinner spinner = activity.findViewById(R.id.spinner_user);
        assertEquals(1, spinner.getCount());
        assertEquals(activity.getString(R.string.listitem_newuser), spinner.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.button_add),
                ((Button) activity.findViewById(R.id.button_lpsapps)).getText().toString());
    }

    @Test
    public void storedUserIsListed() {
        UserMemoDataSource dataSource = new UserMemoDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        // The key is stored encoded; this test only needs the user row to exist.
        dataSource.createUserMemo(123456789, "Anna", "", Keyendecoder.encStringToHexF("key1"), 0);
        dataSource.close();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Spinner spinner = activity.findViewById(R.id.spinner_user);
        assertEquals(1, spinner.getCount());
        assertEquals("Anna", spinner.getSelectedItem());
        assertEquals(activity.getString(R.string.button_lpsapps),
                ((Button) activity.findViewById(R.id.button_lpsapps)).getText().toString());
    }
}
