/*
 * Drives the app under Robolectric through up to eight screens: each step waits until the screen
 * stops changing, prints its visible text, then opens whichever activity the current one started,
 * and ends when none was started. When start.user is set, it taps the Trends log-in button once
 * and fills and submits the login form wherever one appears. settle, show and text all rely on
 * collect, which walks the view tree depth first and turns each visible non-empty TextView into a
 * line and each adapter row into one line joined with "|". The replacement server is started first
 * and stopped after the loop.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import info.torsarex.torsarex.MainActivity;
import info.torsarex.torsarex.R;
import stubserver.AndroidKeyStoreStandIn;
import stubserver.ReplacementServer;

/**
 * The start: runs the app from MainActivity under Robolectric (the Android host here) against the
 * replacement server, follows every activity it starts and prints what each screen shows.
 * With -Dstart.user and -Dstart.pass it logs in from the Trends page as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // Must come before buildActivity, because setup() takes the activity through create, start
        // and resume at once.
        AndroidKeyStoreStandIn.install();
        String user = System.getProperty("start.user", "");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean loggedIn = false;
        // At most eight activities are visited, so a chain of screens that keep starting others
        // still ends.
        for (int step = 0; activity != null && step < 8; step++) {
            settle(activity);
            show(activity);
            // getNextStartedActivity consumes the recorded intent, so it is read again after each
            // click below to catch the intent that click fired.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // loggedIn limits this tap to once per run, and it only happens when the screen
            // started nothing by itself.
            if (next == null && !user.isEmpty() && !loggedIn && activity.findViewById(R.id.loginTrendsBtn) != null) {
                loggedIn = true;
                System.out.println(">> tap Log in");
                activity.findViewById(R.id.loginTrendsBtn).performClick();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Runs on any screen that has loginBtn and started nothing; the password is empty when
            // start.pass is unset.
            if (next == null && !user.isEmpty() && activity.findViewById(R.id.loginBtn) != null) {
                System.out.println(">> log in as " + user);
                ((EditText) activity.findViewById(R.id.userTxt)).setText(user);
                ((EditText) activity.findViewById(R.id.passTxt)).setText(System.getProperty("start.pass", ""));
                activity.findViewById(R.id.loginBtn).performClick();
                settle(activity);
                show(activity);
                next = shadowOf(activity).getNextStartedActivity();
            }
            activity = next == null ? null : open(next);
        }
        server.stop();
    }

    private static Activity open(Intent intent) throws Exception {
        // The intent needs an explicit component, since the activity class is loaded by its name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println(">> " + type.getSimpleName() + " starts");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the network replies arrive and the main thread run what they post. */
    private static void settle(Activity activity) throws InterruptedException {
        String before = "";
        // Idles the main looper every 50 ms until the visible text stays the same for ten checks
        // in a row, or 100 rounds (about five seconds) pass; text that changes at round 3 and then
        // stays fixed stops the loop at round 13.
        for (int i = 0, same = 0; i < 100 && same < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            String now = text(activity.getWindow().getDecorView());
            same = now.equals(before) ? same + 1 : 0;
            before = now;
        }
    }

    private static void show(Activity activity) throws InterruptedException {
        System.out.println("== " + activity.getClass().getSimpleName());
        List<String> lines = new ArrayList<>();
        // The pager is skipped here because its pages are printed one by one below.
        collect(activity.getWindow().getDecorView(), lines, true);
        System.out.println(String.join("\n", lines));
        ViewPager pager = activity.findViewById(R.id.container);
        // Switching to each page without animation and then settling lets that page's fragment
        // load its data before its text is read.
        for (int page = 0; pager != null && page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            settle(activity);
            System.out.println("-- page " + (page + 1) + " of " + pager.getAdapter().getCount());
            // Pages are found by the tag a FragmentPagerAdapter gives them,
            // android:switcher:<pager id>:<position>.
            Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
            System.out.println(text(shown.getView()));
        }
    }

    private static String text(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines, false);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines, boolean skipPager) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (skipPager && view instanceof ViewPager) {
            return;
        }
        // Rows come from the adapter, not from laid-out children, so every row is printed, each
        // built fresh with no recycled view.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
                List<String> cells = new ArrayList<>();
                collect(adapter.getView(row, null, (ViewGroup) view), cells, skipPager);
                lines.add("   | " + String.join(" | ", cells));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines, skipPager);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add("  " + ((TextView) view).getText());
        }
    }
}
