/*
 * Checks the prompts that SlidesActivity's summary page builds from stored counters and from the
 * summary reply held by GV: the app message, the rating box and the newer-version dialog. setUp
 * starts the replacement server and stores a signed-in session before any activity exists. open()
 * builds a fresh activity and waits for the summary list's adapter, so the reply has reached the
 * main thread before a test reads any view. The rating test sets the run counter in the "CT"
 * preferences and then reads it back with the dismissal flag. The version test edits the stored
 * summary reply between two openings.
 */
package info.torsarex.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The summary page's app message, rating prompt and update suggestion. */
@RunWith(RobolectricTestRunner.class)
public class SummaryPromptsTest {

    /**
     * The running application, which the tests use to set the app message and to read or replace
     * the summary reply.
     */
    private GV gv;
    /**
     * The "CT" preferences, which hold the run counter and the rating dismissal flag that the
     * rating box reads and writes.
     */
    private SharedPreferences ct;

    @Before
    public void setUp() throws Exception {
        TestHost.up();
        TestHost.signIn("alice");
        gv = (GV) RuntimeEnvironment.getApplication();
        ct = gv.getSharedPreferences("CT", Context.MODE_PRIVATE);
    }

    private SlidesActivity open() throws Exception {
        SlidesActivity a = Robolectric.buildActivity(SlidesActivity.class).setup().get();
        // Until the list has an adapter the summary reply has not been handled, and the prompts it
        // drives are not yet set.
        TestHost.waitFor(() -> ((ListView) a.findViewById(R.id.summarList)).getAdapter() != null);
        return a;
    }

    @Test
    public void ratingPromptAfterTwelveRunsAgainAfterADismissalAndRatingOpensTheStore() throws Exception {
        gv.setAppMssg("Maintenance tonight");
        // A stored count of 12 runs is enough for the rating box to show on the next opening.
        ct.edit().putInt("numRun", 12).commit();
        SlidesActivity a = open();
        assertEquals("Maintenance tonight", ((TextView) a.findViewById(R.id.app_message)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ratingsBox).getVisibility());
        a.findViewById(R.id.ratingsCancelBot).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ratingsBox).getVisibility());
        // Cancelling records the dismissal and resets the run counter to 0, which the next
        // assertion checks.
        assertTrue(ct.getBoolean("dismissedRating", false));
        assertEquals(0, ct.getInt("numRun", -1));

        // A fresh opening right after the dismissal, with the counter at 0, shows no box.
        assertEquals(View.GONE, open().findViewById(R.id.ratingsBox).getVisibility());
        // A dismissal does not stop the box for good: once the counter reaches 120 the box shows
        // again.
        ct.edit().putInt("numRun", 120).commit();
        a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ratingsBox).getVisibility());
        a.findViewById(R.id.ratingsOkBot).performClick();
        // The default here is true, so a false result proves that OK stored false rather than
        // leaving the key unset.
        assertFalse(ct.getBoolean("dismissedRating", true));
        assertEquals("market://details?id=info.torsarex.torsarex",
                shadowOf(a).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aNewerVersionIsSuggestedOnce() throws Exception {
        open();
        // While the reply's app_version is 20002, opening the page shows no version dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Raising the reply's app_version from 20002 to 20003 makes the server report a newer
        // build.
        gv.setResponseSummary(gv.getResponseSummary().replace("\"app_version\":20002", "\"app_version\":20003"));
        open();
        AlertDialog suggestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gv.getString(R.string.new_version_tit), shadowOf(suggestion).getTitle().toString());
        open();
        // The third opening raises no new dialog, so the latest one is still the same object: the
        // suggestion is made only once.
        assertSame(suggestion, ShadowAlertDialog.getLatestAlertDialog());
    }
}
