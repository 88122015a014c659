/*
 * Robolectric tests of the entry flow: where MainActivity goes on a start with no session, a good
 * session, a session in the old file or an unknown one. They also cover log in with and without a
 * two-step code, the fingerprint lock and log out. Each test starts from TestHost.up() and checks
 * results through the GV application, the CTX session preference and the activities the app
 * starts. next takes started intents one at a time from the application's shadow, so its calls
 * must follow the order in which the app starts screens, and each opened screen is fully set up
 * before the test drives it.
 */
package info.torsarex.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubserver.ReplacementServer;

/** Start, session check, log in, two-step, fingerprint lock and log out (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * The application cast to GV, whose getters the tests read after start-up.
     */
    private GV app;

    @Before
    public void setUp() throws Exception {
        TestHost.up();
        app = (GV) RuntimeEnvironment.getApplication();
    }

    /** Waits for the next activity the app starts, checks its class and opens it. */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Polls, since a start can come only after a server answer; each call consumes one
        // recorded intent.
        TestHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup() runs create, start and resume, so the returned screen is live.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private SharedPreferences ctx() {
        return app.getSharedPreferences("CTX", Context.MODE_PRIVATE);
    }

    private static ViewPager pager(Activity slides) {
        return slides.findViewById(R.id.container);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Activity logIn(String user, String pass) {
        // Returned so the caller can read its error label once the server answers.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userTxt)).setText(user);
        ((EditText) login.findViewById(R.id.passTxt)).setText(pass);
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    @Test
    public void startWithoutSessionShowsTrendsOnlyAndItsLoginButton() throws Exception {
        // With no session in CTX, start goes straight to the slides.
        Robolectric.buildActivity(MainActivity.class).setup();
        SlidesActivity slides = next(SlidesActivity.class);
        // Only the trends page is built, and its login button is the way in.
        assertEquals(1, pager(slides).getAdapter().getCount());
        assertTrue(((SectionsPageAdapter) pager(slides).getAdapter()).getItem(0) instanceof TrendsFragment);
        View login = slides.findViewById(R.id.loginTrendsBtn);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        next(LoginActivity.class);
    }

    @Test
    public void startWithGoodSessionFillsGVAndOpensFivePages() throws Exception {
        // signIn stores a valid session for alice before MainActivity checks it.
        TestHost.signIn("alice");
        app.setAppMssg("old");
        Robolectric.buildActivity(MainActivity.class).setup();
        next(FingerprintBounce.class);
        // After the check, GV holds a 3000 reload pause, a cleared message, USD and alice's
        // account 101.
        assertEquals(3000L, (long) app.getReloadPause());
        assertEquals("", app.getAppMssg());
        assertEquals("USD", app.getUserCURRENCY());
        assertEquals("101", app.getCurrentAcctID());
        SlidesActivity slides = next(SlidesActivity.class);
        SectionsPageAdapter pages = (SectionsPageAdapter) pager(slides).getAdapter();
        // Page order is Tab1, Tab3 and Tab2, then balance and trends.
        Class<?>[] kinds = {Tab1Fragment.class, Tab3Fragment.class, Tab2Fragment.class, BalanceFragment.class, TrendsFragment.class};
        assertEquals(kinds.length, pages.getCount());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], pages.getItem(i).getClass());
        }
        TabLayout tabs = slides.findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());
        // Selecting tab 3 moves the pager to page 3.
        tabs.getTabAt(3).select();
        assertEquals(3, pager(slides).getCurrentItem());
    }

    @Test
    public void sessionInOldPrefsFileIsMovedAndChecked() throws Exception {
        // A real session for dave, stored only in the old CT file.
        String session = TestHost.server.session("dave");
        app.getSharedPreferences("CT", Context.MODE_PRIVATE).edit().putString("session", session).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        next(FingerprintBounce.class);
        // Start copies the session into CTX, removes it from CT and checks it, which gives dave's
        // account 104.
        assertEquals(session, ctx().getString("session", null));
        assertNull(app.getSharedPreferences("CT", Context.MODE_PRIVATE).getString("session", null));
        assertEquals("104", app.getCurrentAcctID());
    }

    @Test
    public void unknownSessionIsRemovedAndLoginOpens() throws Exception {
        // The server does not know this session.
        ctx().edit().putString("session", "expired").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        next(LoginActivity.class);
        // The bad session is removed, and the reload pause is still set on this path.
        assertNull(ctx().getString("session", null));
        assertEquals(3000L, (long) app.getReloadPause());
    }

    @Test
    public void unreachableServerShowsRetryAndRetryGoesOnOnceItAnswers() throws Exception {
        // With the server stopped, both start and log in fail to connect.
        TestHost.server.stop();
        MainActivity main;
        try {
            ctx().edit().putString("session", "any").commit();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View label = main.findViewById(R.id.errorLbl), retry = main.findViewById(R.id.retryBtn);
            TestHost.waitFor(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, label.getVisibility());
            Activity login = logIn("alice", "alice123");
            TestHost.waitFor(() -> text(login, R.id.errorLbl).equals(login.getString(R.string.connection_error)));
        } finally {
            // In finally, so the host is back even if an assertion fails.
            TestHost.up();
        }
        TestHost.signIn("alice");
        // Retry hides the error and runs the check again, which the server now answers.
        main.findViewById(R.id.retryBtn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.errorLbl).getVisibility());
        next(FingerprintBounce.class);
    }

    @Test
    public void rightPasswordStoresSessionAndOpensFivePages() throws Exception {
        logIn("alice", "alice123");
        next(FingerprintBounce.class);
        // Only a non-empty session is required here, whatever its content.
        assertTrue(ctx().getString("session", "").length() > 0);
        assertEquals(5, pager(next(SlidesActivity.class)).getAdapter().getCount());
    }

    @Test
    public void wrongPasswordShowsErrorAndStoresNothing() throws Exception {
        Activity login = logIn("alice", "wrong");
        TestHost.waitFor(() -> text(login, R.id.errorLbl).equals(login.getString(R.string.bad_login)));
        assertNull(ctx().getString("session", null));
        // No screen is started after a wrong password.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void twoStepUserPastesCodeAndEnters() throws Exception {
        // carol's account needs a second step.
        logIn("carol", "carol123");
        TwoStepActivity two = next(TwoStepActivity.class);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "246810"));
        // getCode pastes the clipboard's code into the field.
        two.getCode(null);
        assertEquals("246810", text(two, R.id.userTxt));
        two.verify2step(null);
        next(FingerprintBounce.class);
        assertTrue(ctx().getString("session", "").length() > 0);
    }

    @Test
    public void twoStepWrongCodeShowsBad2stepAndNoStoredUserReturnsToLogin() throws Exception {
        logIn("carol", "carol123");
        TwoStepActivity two = next(TwoStepActivity.class);
        ((EditText) two.findViewById(R.id.userTxt)).setText("111111");
        two.verify2step(null);
        TestHost.waitFor(() -> text(two, R.id.errorLbl).equals(two.getString(R.string.bad2step)));
        assertNull(ctx().getString("session", null));
        // With no stored two-step user, verify goes back to the log in screen.
        app.setTwoStepUser("");
        two.verify2step(null);
        next(LoginActivity.class);
    }

    @Test
    public void fingerprintLockAsksAndEntersOnARecognisedFinger() throws Exception {
        // Enrols a finger in the shadow manager so the lock can authenticate.
        ShadowFingerprintManager sfm = TestHost.enrolFingerprint();
        // The lock switch is read from the old CT file.
        app.getSharedPreferences("CT", Context.MODE_PRIVATE).edit().putBoolean("touchIDisON", true).commit();
        TestHost.signIn("alice");
        Robolectric.buildActivity(SlidesActivity.class).setup();
        // The slides pass through FingerprintBounce to the lock first.
        next(FingerprintBounce.class);
        FingerprintActivity lock = next(FingerprintActivity.class);
        // A failed match shows the retry text and leaves goodTouchID false.
        sfm.authenticationFails();
        assertEquals("Not recognized,\ntry again.", text(lock, R.id.errorTIDLbl));
        assertFalse(app.getGoodTouchID());
        // A match sets goodTouchID and lets the slides open.
        sfm.authenticationSucceeds();
        assertTrue(app.getGoodTouchID());
        next(SlidesActivity.class);
    }

    @Test
    public void fingerprintScreenWithoutAnEnrolledFingerShowsItsError() {
        // Without an enrolled finger the lock screen shows its error at once.
        FingerprintActivity lock = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        assertEquals("Fingerprint not available.", text(lock, R.id.errorTIDLbl));
    }

    @Test
    public void logOutRemovesSessionAndStartShowsTrendsOnly() throws Exception {
        TestHost.signIn("alice");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // askLogOut opens a confirm dialog, and its positive button logs out.
        settings.askLogOut(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        assertNull(ctx().getString("session", null));
        Robolectric.buildActivity(MainActivity.class).setup();
        // After log out, a new start shows only the trends page.
        assertEquals(1, pager(next(SlidesActivity.class)).getAdapter().getCount());
    }
}
