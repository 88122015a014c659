/*
 * Robolectric tests for the settings screen and the help screen, run against the TestHost server.
 * Settings rows are drawn through the list's own adapter and tapped through the invisible button
 * laid over each row. Outcomes are read from the SharedPreferences files CT and CTX, started
 * intents, sent broadcasts and the latest dialog. Tests that talk to the server sign in first and,
 * where the account reply matters, wait until the activity's Volley queue is empty.
 */
package info.torsarex.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import layout.CTWidget;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    /**
     * The test application; cast to GV where its shared state is checked.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.up();
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The account check has come back: nothing is left in the activity's request queue. */
    private void settle(SettingsActivity a) throws InterruptedException {
        // requestQueue is private, so it is read by reflection.
        RequestQueue q = ReflectionHelpers.getField(a, "requestQueue");
        int[] n = {1};
        TestHost.waitFor(() -> {
            n[0] = 0;
            // cancelAll calls the filter once for each request still held; ++n[0] < 0 stays false,
            // so nothing is cancelled and n[0] ends as the count. The wait ends when it is 0.
            q.cancelAll((RequestQueue.RequestFilter) r -> ++n[0] < 0);
            return n[0] == 0;
        });
    }

    /** Row view of the settings list, made by the app's own adapter. */
    private View row(SettingsActivity a, int position) {
        ListView list = a.findViewById(R.id.settingsList);
        // A fresh view on every call (null convertView), so it shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private void tap(SettingsActivity a, int position) {
        row(a, position).findViewById(R.id.invisibleSCBtn).performClick();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<String> items(android.widget.Adapter adapter) {
        List<String> l = new ArrayList<>();
        // String.valueOf accepts items that are not strings and turns null into "null".
        for (int i = 0; i < adapter.getCount(); i++) l.add(String.valueOf(adapter.getItem(i)));
        return l;
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean broadcastTo(Class<?> receiver) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only explicit broadcasts match; intents with no component are skipped.
            if (i.getComponent() != null && receiver.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    @Test
    public void switchesAccountAndSummaryFollows() throws Exception {
        TestHost.signIn("dave");
        // The session id is stored in CTX before switching, and the switch is detected as a change
        // to it.
        String oldSession = prefs("CTX").getString("session", null);
        Robolectric.buildActivity(SlidesActivity.class).setup();
        // Building the slides screen loads the first account, whose currency is USD.
        TestHost.waitFor(() -> "USD".equals(((GV) app).getUserCURRENCY()));
        SettingsActivity a = open();
        Spinner spin = a.findViewById(R.id.acctSpin);
        // The spinner adapter arrives with the account-list reply.
        TestHost.waitFor(() -> spin.getAdapter() != null);
        assertEquals("Main", text(row(a, 0), R.id.SetCLbl2));

        // Tapping row 0 shows the spinner, which lists both accounts.
        tap(a, 0);
        assertEquals(View.VISIBLE, spin.getVisibility());
        assertEquals(List.of("Main", "Savings"), items(spin.getAdapter()));

        // Picking the second account stores a new session, renames row 0 and notifies both widget
        // receivers.
        spin.setSelection(1);
        TestHost.waitFor(() -> !oldSession.equals(prefs("CTX").getString("session", null)));
        assertEquals("Savings", text(row(a, 0), R.id.SetCLbl2));
        assertTrue(broadcastTo(CTWidget.class));
        assertTrue(broadcastTo(CTsummaryWidget.class));

        a.findViewById(R.id.closeBtn).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SlidesActivity.class.getName(), next.getComponent().getClassName());
        SlidesActivity s = Robolectric.buildActivity(SlidesActivity.class, next).setup().get();
        ListView coins = s.findViewById(R.id.summarList);
        // The new slides screen shows the second account: currency EUR, and coins compared as a
        // set, so their order does not matter.
        TestHost.waitFor(() -> "EUR".equals(((GV) app).getUserCURRENCY()) && coins.getAdapter() != null
                && Set.of("ETH", "EUR", "XAU").equals(new HashSet<>(items(coins.getAdapter()))));
    }

    @Test
    public void oneAccountKeepsSpinnerHidden() throws Exception {
        TestHost.signIn("alice");
        SettingsActivity a = open();
        // Waits for the account reply, so a hidden spinner cannot just mean the reply has not
        // arrived yet.
        settle(a);
        tap(a, 0);
        Spinner spin = a.findViewById(R.id.acctSpin);
        assertEquals(View.GONE, spin.getVisibility());
        assertNull(spin.getAdapter());
    }

    @Test
    public void darkModeIsStoredAndReopensDark() throws Exception {
        // The switch click stores night_mode in CT, finishes the activity and notifies the widget.
        SettingsActivity a = open();
        ((Switch) row(a, 1).findViewById(R.id.switchSC)).performClick();
        assertTrue(prefs("CT").getBoolean("night_mode", false));
        assertTrue(a.isFinishing());
        assertTrue(broadcastTo(CTWidget.class));

        // The restart intent rebuilds settings in dark mode, with the switch checked and a dark
        // divider; the slides screen also uses the dark divider.
        Intent next = shadowOf(a).getNextStartedActivity();
        SettingsActivity dark = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(((Switch) row(dark, 1).findViewById(R.id.switchSC)).isChecked());
        ListView list = dark.findViewById(R.id.settingsList);
        assertEquals(app.getColor(R.color.ctSeparatorDark), ((ColorDrawable) list.getDivider()).getColor());

        TestHost.signIn("alice");
        SlidesActivity s = Robolectric.buildActivity(SlidesActivity.class).setup().get();
        ListView coins = s.findViewById(R.id.summarList);
        assertEquals(app.getColor(R.color.ctSeparatorDark), ((ColorDrawable) coins.getDivider()).getColor());
    }

    @Test
    public void fingerprintSwitchFollowsTheDevice() throws Exception {
        // With no fingerprint enrolled, the switch is disabled and off.
        Switch off = row(open(), 2).findViewById(R.id.switchSC);
        assertFalse(off.isEnabled());
        assertFalse(off.isChecked());

        TestHost.enrolFingerprint();

        // A settings screen built after enrolment enables the switch; turning it on asks for
        // confirmation, and confirming stores touchIDisON.
        Switch on = row(open(), 2).findViewById(R.id.switchSC);
        assertTrue(on.isEnabled());
        on.performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs("CT").getBoolean("touchIDisON", false));
    }

    private String started(SettingsActivity a, int position) {
        tap(a, position);
        Intent i = shadowOf(a).getNextStartedActivity();
        // Explicit intents give the short class name, such as ".AlertsActivity"; others give the
        // action and host. A null next intent throws here.
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData().getHost();
    }

    @Test
    public void rowsOpenTheirPages() throws Exception {
        TestHost.signIn("alice");
        SettingsActivity a = open();
        settle(a);
        // Rows 3 to 6 open alerts, a web page, help and another web page.
        assertEquals(".AlertsActivity", started(a, 3));
        assertEquals(Intent.ACTION_VIEW + " portfolio.example", started(a, 4));
        assertEquals(".HelpActivity", started(a, 5));
        assertEquals(Intent.ACTION_VIEW + " helpdesk.example", started(a, 6));

        assertEquals("Log Out", text(row(a, 7), R.id.SetCLbl));
        // Log Out asks first: nothing starts until the dialog is confirmed, which opens login and
        // sets the log-out flag to "Y".
        tap(a, 7);
        assertNull(shadowOf(a).getNextStartedActivity());
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Y", ((GV) app).getWantsToLogOut());
    }

    @Test
    public void loggedOutLastRowLogsIn() {
        // Without a sign-in, the last row reads Log in and opens login directly.
        SettingsActivity a = open();
        assertEquals("Log in", text(row(a, 7), R.id.SetCLbl));
        assertEquals(".LoginActivity", started(a, 7));
    }

    @Test
    public void unknownSessionGoesToLogin() throws Exception {
        // A session the server does not know: the activity must drop the key and open login.
        prefs("CTX").edit().putString("session", "gone").commit();
        SettingsActivity a = open();
        TestHost.waitFor(() -> !prefs("CTX").contains("session"));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkErrorOffersRetry() throws Exception {
        TestHost.signIn("dave");
        // The server is down before the screen opens, so the account check fails and shows the
        // connection dialog.
        TestHost.server.stop();
        try {
            SettingsActivity a = open();
            TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Connection error", shadowOf(alert).getTitle().toString());
            // The server is back and the account signed in again before Retry, so the retried
            // check fills the spinner.
            TestHost.up();
            TestHost.signIn("dave");
            confirm(alert);
            Spinner spin = a.findViewById(R.id.acctSpin);
            TestHost.waitFor(() -> spin.getAdapter() != null);
        } finally {
            TestHost.up();
        }
    }

    @Test
    public void helpShowsFaqAndSupport() throws Exception {
        // Night mode is set before HelpActivity is built, so its separators use the dark colour.
        prefs("CT").edit().putBoolean("night_mode", true).commit();
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Toolbar bar = h.findViewById(R.id.toolbar);
        assertTrue(bar.isShown());
        assertEquals(app.getColor(R.color.ctSeparatorDark),
                ((ColorDrawable) h.findViewById(R.id.faqsep3).getBackground()).getColor());

        // The floating button opens the help portal as a VIEW intent.
        h.findViewById(R.id.fab).performClick();
        Intent web = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("helpdesk-portal.example", web.getData().getHost());

        // Clicks every Button child of the toolbar; afterwards the activity must be finishing.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.Button) bar.getChildAt(i).performClick();
        }
        assertTrue(h.isFinishing());
    }
}
