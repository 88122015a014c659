/*
 * Places CTWidget and CTsummaryWidget in Robolectric's ShadowAppWidgetManager, with Launcher
 * extending it so pushes by component and partial updates reach the views on show. The tests check
 * the widgets' texts, visibility, images and tap targets against the replacement server. up()
 * starts the server and keeps the manager and its shadow. settle() runs after each test and waits
 * for each provider's static Volley queue to empty, so no reply spills into the next test.
 * resize() sends a minimum width through updateAppWidgetOptions. rows() builds the summary
 * widget's list rows through CTSummaryWidgetService's factory. refreshTaps() and reply() reach the
 * reload pause and each provider's listener directly.
 */
package info.torsarex.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import layout.CTWidget;

/** Both home-screen widgets, placed through ShadowAppWidgetManager (the launcher here). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.Launcher.class)
public class WidgetsTest {

    /**
     * The launcher's part the shadow leaves out: a push to a provider's component reaches each
     * placed widget of that provider, and a partial update changes the views on show, as the
     * widget service does on a device.
     */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the views to every widget the shadow has placed for this provider. A provider
            // with no placed widget gets an empty id array, and nothing happens.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // reapply runs only the actions held in these views on top of the view already shown,
            // so values a partial update leaves out are kept.
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    private Application app;
    private AppWidgetManager manager;
    /**
     * The shadow places widgets, hands back their views and finds the provider behind each id.
     */
    private ShadowAppWidgetManager host;

    @Before
    public void up() throws Exception {
        TestHost.up();
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        host = shadowOf(manager);
    }

    /**
     * A reply still on the main looper when a test ends is dropped with it, and Volley holds back
     * each later request to the same address until that one finishes: the widgets' shared queues
     * are let finish first.
     */
    @After
    public void settle() throws Exception {
        // Each provider keeps its own static request queue, and both are checked.
        for (Class<?> provider : new Class<?>[]{CTWidget.class, CTsummaryWidget.class}) {
            Field field = provider.getDeclaredField("requestQueue");
            field.setAccessible(true);
            // The field is static, so it is read with no instance. It is null when that provider
            // never sent a request, and then there is nothing to wait for.
            RequestQueue queue = (RequestQueue) field.get(null);
            if (queue == null) continue;
            // Volley's own set of requests that have been added but not finished.
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> unfinished = (Set<?>) current.get(queue);
            TestHost.waitFor(() -> {
                // Volley's threads change this set, so it is read while holding its lock.
                synchronized (unfinished) {
                    return unfinished.isEmpty();
                }
            });
        }
    }

    @Test
    public void placedSignedInShowsTotalsBtcPriceAndTopThreeCoins() throws Exception {
        TestHost.signIn("alice");
        // Placing the widget runs the provider's update, and the totals text fills in once the
        // reply is handled.
        View w = host.getViewFor(host.createWidget(CTWidget.class, R.layout.ctwidget));
        TestHost.waitFor(() -> text(w, R.id.totCoinsValW).length() > 0);
        // Totals held in coins and account totals, each in the user's currency and in BTC.
        assertEquals("$95,900.00 1.4051 BTC $69,213.64 1.0141 BTC", text(w, R.id.totCoinsValW) + " "
                + text(w, R.id.totCoinsValBtcW) + " " + text(w, R.id.totAcctValW) + " " + text(w, R.id.totAcctValBtcW));
        assertEquals("$68,250.00", text(w, R.id.priceBtcW));
        // BTC has its own row and EUR is fiat, so the top three are ETH, XAU (gold) and DOGE.
        assertEquals("ETH $3,420.00 XAU $2,410.00 DOGE $0.16", text(w, R.id.coinTop1) + " " + text(w, R.id.priceTop1)
                + " " + text(w, R.id.coinTop2) + " " + text(w, R.id.priceTop2) + " " + text(w, R.id.coinTop3) + " " + text(w, R.id.priceTop3));
        // At the default size the big layout shows the third row itself, not its medium version,
        // and no error text.
        assertTrue(shown(w, R.id.coinTop3) && !shown(w, R.id.coinTop3m) && !shown(w, R.id.errorW));
        // The blue refresh icon marks a successful fetch; refreshTaps checks that it turns red
        // when the server cannot be reached.
        assertEquals(R.drawable.refresh_blue, image(w, R.id.refreshWBtn));
    }

    @Test
    public void resizingShowsTheRowsOfEachSize() throws Exception {
        TestHost.signIn("alice");
        int id = host.createWidget(CTWidget.class, R.layout.ctwidget);
        View w = host.getViewFor(id);
        TestHost.waitFor(() -> text(w, R.id.totCoinsValW).length() > 0);
        // Width 190 lies 30 from 220 and 44 from 146, so it picks the medium layout. That layout
        // shows the medium third row and hides the totals.
        resize(id, 190); // medium: nearer 220 than 146
        assertTrue(shown(w, R.id.coinTop3m) && !shown(w, R.id.coinTop3) && !shown(w, R.id.totCoinsValW));
        assertEquals("DOGE $0.16", text(w, R.id.coinTop3m) + " " + text(w, R.id.priceTop3m));
        // Width 180 lies 34 from 146 and 40 from 220, so it picks the small layout.
        resize(id, 180); // small: nearer 146
        assertTrue(shown(w, R.id.totCoinsValW) && !shown(w, R.id.coinTop3m) && !shown(w, R.id.coinTop3));
        // Width 250 is past the medium size, so it picks the big layout.
        resize(id, 250); // big
        assertTrue(shown(w, R.id.totCoinsValW) && shown(w, R.id.coinTop3) && !shown(w, R.id.coinTop3m));
    }

    @Test
    public void signedOutBothShowTheLoginMessageAndATapOpensTheApp() throws Exception {
        // No session is stored, so both widgets open signed out.
        int id = host.createWidget(CTWidget.class, R.layout.ctwidget);
        View w = host.getViewFor(id);
        View s = host.getViewFor(host.createWidget(CTsummaryWidget.class, R.layout.ctsummary_widget));
        // Just after placing, the coin widget shows the short login text.
        assertEquals(app.getString(R.string.login), text(w, R.id.errorW));
        resize(id, 250);
        // Calling onUpdate again after the resize redraws the widget at the big size, where the
        // longer login message shows.
        host.getAppWidgetProviderFor(id).onUpdate(app, manager, new int[]{id});
        assertEquals(app.getString(R.string.login_widget_message), text(w, R.id.errorW));
        assertTrue(shown(w, R.id.errorW) && !shown(w, R.id.refreshWBtn) && !shown(w, R.id.totCoinsValW));
        assertEquals(app.getString(R.string.login_widget_message), text(s, R.id.errorWS));
        // Signed out, the summary widget hides its refresh button and its list as well.
        assertTrue(shown(s, R.id.errorWS) && !shown(s, R.id.refreshWSBtn) && !shown(s, R.id.summarListWS));
        w.findViewById(R.id.invisibleBtnW).performClick();
        // Each widget's tap target opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.invisibleBtnWS).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Here and below the host builds each widget anew from the views pushed last, as after a launcher restart. */
    @Test
    public void resizingKeepsTheValuesColoursAndTapsOfBothWidgets() throws Exception {
        // With views recreated on each update, a value survives only if the latest push still
        // carries it.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        TestHost.signIn("alice");
        // Night mode is stored before placing, so both widgets draw their night background.
        app.getSharedPreferences("CT", 0).edit().putBoolean("night_mode", true).commit();
        int id = host.createWidget(CTWidget.class, R.layout.ctwidget);
        int sid = host.createWidget(CTsummaryWidget.class, R.layout.ctsummary_widget);
        TestHost.waitFor(() -> text(host.getViewFor(id), R.id.totCoinsValW).length() > 0
                && text(host.getViewFor(sid), R.id.totalValueWSLbl).length() > 0);
        // Both widgets are resized after the reply, so each resize push must carry the values and
        // colours again.
        resize(id, 190);
        resize(sid, 350);
        View w = host.getViewFor(id), s = host.getViewFor(sid);
        assertEquals("DOGE $0.16", text(w, R.id.coinTop3m) + " " + text(w, R.id.priceTop3m));
        assertEquals("$95,900.00 \u2022 1.4051 BTC", text(s, R.id.totalValueWSLbl));
        assertTrue(image(w, R.id.appwidget_backg) == R.drawable.widget_night && image(s, R.id.appwidgetS_backg) == R.drawable.widget_night);
        w.findViewById(R.id.invisibleBtnW).performClick();
        s.findViewById(R.id.invisibleBtnWS).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Two taps start two activities, read here in order.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedSessionLeavesTheLoginMessageOnBothWidgets() throws Exception {
        host.setAlwaysRecreateViewsDuringUpdate(true);
        // The server refuses this session, so both replies end in the login state.
        app.getSharedPreferences("CTX", 0).edit().putString("session", "expired").commit();
        int id = host.createWidget(CTWidget.class, R.layout.ctwidget);
        int sid = host.createWidget(CTsummaryWidget.class, R.layout.ctsummary_widget);
        TestHost.waitFor(() -> shown(host.getViewFor(id), R.id.errorW) && shown(host.getViewFor(sid), R.id.errorWS));
        // The coin widget shows the short login text while the summary widget shows the longer
        // message.
        assertEquals(app.getString(R.string.login), text(host.getViewFor(id), R.id.errorW));
        assertEquals(app.getString(R.string.login_widget_message), text(host.getViewFor(sid), R.id.errorWS));
    }

    /** The replacement server always sends the history, so the reply goes to the widgets' own listener. */
    @Test
    public void aReplyWithoutHistoryFillsBothWidgets() throws Exception {
        TestHost.signIn("alice");
        int id = host.createWidget(CTWidget.class, R.layout.ctwidget);
        int sid = host.createWidget(CTsummaryWidget.class, R.layout.ctsummary_widget);
        View w = host.getViewFor(id), s = host.getViewFor(sid);
        TestHost.waitFor(() -> text(w, R.id.totCoinsValW).length() > 0 && text(s, R.id.totalValueWSLbl).length() > 0);
        // A reply with one held coin and no history field.
        String reply = "{\"response_code\":\"200\",\"details\":{\"ETH\":{\"coin\":\"ETH\",\"image\":0,\"amount\":2,"
                + "\"value_cur\":6840,\"value_btc\":0.1,\"price_cur\":3420,\"price_btc\":0.05,\"price_change\":1}},"
                + "\"summary\":{\"user_currency\":\"USD\",\"btc_price\":68250,\"value_cur\":6840,\"profit_cur\":840,"
                + "\"value_btc\":0.1,\"profit_btc\":0.0123},\"app_version\":20002,\"pie\":{\"ETH\":6840}}";
        // reply() calls each provider's listener straight away on this thread, so the views change
        // without any wait.
        reply(host.getAppWidgetProviderFor(id), reply);
        reply(host.getAppWidgetProviderFor(sid), reply);
        // With ETH the only coin, the second slot is blank, which leaves the trailing space.
        assertEquals("$6,840.00 ETH $3,420.00 ", text(w, R.id.totCoinsValW) + " " + text(w, R.id.coinTop1)
                + " " + text(w, R.id.priceTop1) + " " + text(w, R.id.coinTop2));
        assertEquals("$6,840.00 \u2022 0.1000 BTC", text(s, R.id.totalValueWSLbl));
        // At the default width the price columns are hidden and read as "-".
        assertEquals("[[ETH, 2.00000, 6,840.00, 0.1000, -, -, 1.00%]]", rows().toString());
    }

    @Test
    public void refreshTapFetchesAgainAfterThePauseAndTurnsRedWhenUnreachable() throws Exception {
        TestHost.signIn("alice");
        View w = host.getViewFor(host.createWidget(CTWidget.class, R.layout.ctwidget));
        TestHost.waitFor(() -> text(w, R.id.totCoinsValW).length() > 0);
        // Afterwards the widget holds the second user's values, and the server runs again.
        refreshTaps(w, R.id.refreshWBtn, R.id.totCoinsValW);
        // dave holds BTC and DOGE only: the two other slots are blanked.
        assertEquals("DOGE||", text(w, R.id.coinTop1) + "|" + text(w, R.id.coinTop2) + "|" + text(w, R.id.coinTop3));
    }

    @Test
    public void summaryWidgetShowsTotalsAndOneRowPerHeldCoinByValue() throws Exception {
        TestHost.signIn("alice");
        int id = host.createWidget(CTsummaryWidget.class, R.layout.ctsummary_widget);
        View s = host.getViewFor(id);
        // The totals line fills once the reply is handled.
        TestHost.waitFor(() -> text(s, R.id.totalValueWSLbl).length() > 0);
        assertEquals("$68,250.00", text(s, R.id.btcPriceWSLbl));
        assertEquals("$95,900.00 \u2022 1.4051 BTC", text(s, R.id.totalValueWSLbl));
        assertEquals("$69,213.64 \u2022 1.0141 BTC", text(s, R.id.totalAcctValueWSLbl));
        // At the default width the price column headings are hidden.
        assertFalse(shown(s, R.id.headPriceCurWSLbl));
        // LTC (amount 0) is left out; the price columns (-) show only when big.
        assertEquals("[[BTC, 1.05000, 71,662.50, 1.0500, -, -, 1.26%], [ETH, 5.00000, 17,100.00, 0.2505, -, -, 0.88%], "
                + "[XAU, 1.50000, 3,615.00, 0.0530, -, -, 0.21%], [EUR, 2,500.00000, 2,712.50, 0.0397, -, -, 0.37%], "
                + "[DOGE, 5,000.00000, 810.00, 0.0119, -, -, 2.53%]]", rows().toString());
        // Width 350 shows the price columns in both the headings and the rows.
        resize(id, 350);
        assertTrue(shown(s, R.id.headPriceCurWSLbl) && shown(s, R.id.headPriceBtcWSLbl));
        // Row 1 is ETH, now with its price in the currency and in BTC.
        assertEquals("[ETH, 5.00000, 17,100.00, 0.2505, 3,420.00, 0.0501, 0.88%]", rows().get(1).toString());
    }

    @Test
    public void summaryRefreshTapFetchesAgainAfterThePauseAndTurnsRedWhenUnreachable() throws Exception {
        TestHost.signIn("alice");
        View s = host.getViewFor(host.createWidget(CTsummaryWidget.class, R.layout.ctsummary_widget));
        TestHost.waitFor(() -> text(s, R.id.totalValueWSLbl).length() > 0);
        refreshTaps(s, R.id.refreshWSBtn, R.id.totalValueWSLbl);
        // After refreshTaps the signed-in user holds two coins, so the list has two rows.
        assertEquals(2, rows().size());
    }

    @Test
    public void summaryTabAndSettingsUpdateRequestsReachBothWidgets() throws Exception {
        // Both widgets are placed while signed out, so only the updates sent by the app can fill
        // them.
        View w = host.getViewFor(host.createWidget(CTWidget.class, R.layout.ctwidget));
        View s = host.getViewFor(host.createWidget(CTsummaryWidget.class, R.layout.ctsummary_widget));
        TestHost.signIn("alice");
        // Opening the summary screen signed in asks both widgets to update.
        Robolectric.buildActivity(SlidesActivity.class).setup();
        // The coin widget shows only the total, while the summary widget's line goes on with the
        // BTC value.
        TestHost.waitFor(() -> text(w, R.id.totCoinsValW).equals("$95,900.00") && text(s, R.id.totalValueWSLbl).startsWith("$95,900.00"));
        assertUpdateSentToBoth();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListView) settings.findViewById(R.id.settingsList)).getChildAt(1).findViewById(R.id.switchSC).performClick();
        // The switch in the settings list's second row sends another update, and both widgets
        // redraw with the night background.
        TestHost.waitFor(() -> image(w, R.id.appwidget_backg) == R.drawable.widget_night
                && image(s, R.id.appwidgetS_backg) == R.drawable.widget_night);
        assertUpdateSentToBoth();
    }

    /** Robolectric hands an explicit broadcast to every receiver of its action, so the addressees are checked too. */
    private void assertUpdateSentToBoth() {
        // Collects the class names of the update broadcasts' target components, so a broadcast
        // sent to the wrong provider is caught.
        Set<String> to = new HashSet<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) to.add(i.getComponent().getClassName());
        }
        assertEquals(Set.of(CTWidget.class.getName(), CTsummaryWidget.class.getName()), to);
        // Clearing the broadcasts lets the next call check only the ones sent after this point.
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * Taps refresh inside the reload pause (ignored), after it with dave signed in (fetched), then
     * with the server stopped (red icon, dave's values kept); the server runs again after.
     */
    private void refreshTaps(View w, int button, int value) throws Exception {
        GV gv = (GV) app;
        // Sixty seconds must pass after the last update before a refresh tap fetches again.
        gv.setReloadPause(60000L);
        // A different user's session makes a real fetch show up as changed totals.
        TestHost.signIn("dave");
        w.findViewById(button).performClick();
        // The pause gives a wrongly sent request time to come back, and the wait with a true
        // condition idles the main looper once to let it land.
        Thread.sleep(1000);
        TestHost.waitFor(() -> true);
        // The tap fell inside the pause, so the first user's totals remain.
        assertTrue(text(w, value).startsWith("$95,900.00"));
        // A last update 61 s ago puts the next tap just past the 60 s pause.
        gv.setLastUpdate(System.currentTimeMillis() - 61000);
        w.findViewById(button).performClick();
        // The second user's totals show that this tap fetched.
        TestHost.waitFor(() -> text(w, value).startsWith("$8,445.00"));
        // Robolectric also hands the tap to the other provider; its reply must land before the
        // next tap, or it marks a fresh update and that tap falls inside the pause.
        settle();
        TestHost.server.stop();
        try {
            // The pause is cleared again, so this tap does send a request, which fails with the
            // server stopped.
            gv.setLastUpdate(System.currentTimeMillis() - 61000);
            w.findViewById(button).performClick();
            // An unreachable server turns the refresh icon red.
            TestHost.waitFor(() -> image(w, button) == R.drawable.refresh_red);
            // The failed fetch keeps the values already shown.
            assertTrue(text(w, value).startsWith("$8,445.00"));
        } finally {
            // The server restarts in finally, even if an assertion above fails.
            TestHost.up();
        }
    }

    @SuppressWarnings("unchecked")
    private static void reply(AppWidgetProvider provider, String body) throws Exception {
        // The provider's Volley listener is a private field, so it is reached by reflection.
        Field listener = provider.getClass().getDeclaredField("onPostsLoaded");
        listener.setAccessible(true);
        ((Response.Listener<String>) listener.get(provider)).onResponse(body);
    }

    private void resize(int id, int minWidthDp) {
        Bundle options = new Bundle();
        // Only the minimum width is set; the providers pick the small, medium or big layout from
        // it.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        manager.updateAppWidgetOptions(id, options);
    }

    private List<List<String>> rows() {
        // Starts the service as Android would and asks it for the list factory of the summary
        // widget.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(CTSummaryWidgetService.class)
                .onGetViewFactory(new Intent(app, CTSummaryWidgetService.class));
        // The factory loads its rows in onDataSetChanged, which must run before getCount.
        rows.onDataSetChanged();
        List<List<String>> out = new ArrayList<>();
        int[] cells = {R.id.coinWSCLbl, R.id.amountWSCLbl, R.id.valueCurWSCLbl, R.id.valueBtcWSCLbl,
                R.id.priceCurWSCLbl, R.id.priceBtcWSCLbl, R.id.priceChangeWSCLbl};
        for (int i = 0; i < rows.getCount(); i++) {
            // The remote views are inflated into real views so their texts and visibility can be
            // read.
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            List<String> r = new ArrayList<>();
            // A hidden cell is read as "-", so the lists show which columns are visible.
            for (int c : cells) r.add(row.findViewById(c).getVisibility() == View.VISIBLE ? text(row, c) : "-");
            out.add(r);
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int image(View root, int id) {
        // Reports the drawable resource the image was created from, such as the blue or red
        // refresh icon.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
