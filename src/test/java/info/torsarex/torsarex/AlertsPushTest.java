/*
 * Robolectric tests of the alert screens, of the sync that runs on the slides and coin details
 * screens, of the push message service, of the tapped-notification path into MainActivity and of
 * push token refresh, all checked through the CTALERTS lists. Every test starts from TestHost.up()
 * and a fresh LocalBroadcastManager with one receiver that counts "alertsSyncDone", so broadcasts
 * counts only this test's syncs. store seeds the lists and lists reads all eight back, so most
 * assertions compare one " | "-joined string. Sync tests wait on the stub server's record of what
 * was posted, which ends with the token sent.
 */
package info.torsarex.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Price alerts (AlertsActivity, SyncAlerts) and push messages (issue 10). BTC is 68250 USD, ETH 3420 USD. */
@RunWith(RobolectricTestRunner.class)
public class AlertsPushTest {

    /**
     * Robolectric's application, used by the helpers to read CTALERTS.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this starts at zero; the receiver bumps it on
     * the main looper when a sync broadcast arrives.
     */
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        TestHost.up();
        // LocalBroadcastManager is a static singleton: drop the one that earlier tests' screens joined.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so reflection opens it before it is set to null.
        instance.setAccessible(true);
        instance.set(null, null);
        // Registered after the reset, so it joins the new singleton that the app's screens get
        // from getInstance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("alertsSyncDone"));
    }

    @After
    public void tearDown() {
        // Tests set a push token, and clearing it keeps later tests from starting with one.
        FirebaseInstanceId.setToken(null);
    }

    private SharedPreferences alerts() {
        return app.getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
    }

    /** Stores alerts as the app does, one "coin price greater_than currency on acct" row each. */
    private void store(String... rows) {
        // Field k of each row goes to list k, so a row's six space-separated fields must come in
        // this order.
        String[] keys = {"coin", "price", "greater_than", "currency", "on", "username"};
        SharedPreferences.Editor e = alerts().edit();
        for (int k = 0; k < keys.length; k++) {
            StringBuilder s = new StringBuilder();
            for (String row : rows) s.append(s.length() > 0 ? ";" : "").append(row.split(" ")[k]);
            e.putString("alerts_arr_" + keys[k], s.toString());
        }
        // Cut from fixed strings: two rows give length 3, so "1;1" and "0;1", and five rows are
        // the most these strings allow.
        e.putString("alerts_arr_coin_image", "1;1;1;1;1".substring(0, rows.length * 2 - 1));
        e.putString("alerts_arr_originalIndex", "0;1;2;3;4".substring(0, rows.length * 2 - 1));
        e.commit();
    }

    /** All eight lists, in the order coin, coin_image, price, greater_than, currency, on, originalIndex, username. */
    private String lists() {
        // A key missing from CTALERTS reads as "", which shows as an empty slot between bars.
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"coin", "coin_image", "price", "greater_than", "currency", "on", "originalIndex", "username"}) {
            s.append(s.length() > 0 ? " | " : "").append(alerts().getString("alerts_arr_" + k, ""));
        }
        return s.toString();
    }

    private String on() {
        return alerts().getString("alerts_arr_on", "");
    }

    private static View row(Activity alertsActivity, int position) {
        ListView list = alertsActivity.findViewById(R.id.alertsList);
        // A null convertView makes the adapter inflate a fresh row from the current lists.
        return list.getAdapter().getView(position, null, list);
    }

    private static int drawableOf(View image) {
        // Returns the resource id Robolectric recorded for the drawable, which the tests compare
        // with R.drawable values.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private void addAlert(Activity a, String price) {
        // The add button is taken as the second child of the price field's parent, so the layout
        // must keep it there.
        EditText priceTxt = a.findViewById(R.id.priceAlertTxt);
        priceTxt.setText(price);
        ((ViewGroup) priceTxt.getParent()).getChildAt(1).performClick();
    }

    /** Lets a sync that the server has answered (cttk is the token sent) reach the main thread. */
    private void settleSync(String token) throws Exception {
        // The server's record ends with the token sent, so a new token shows that this sync, not
        // an earlier one, reached it.
        TestHost.waitFor(() -> String.valueOf(TestHost.server.alertsKept("alice")).endsWith(" " + token));
        // The extra 1.5 s leaves time for the answer to be handled before the caller asserts that
        // nothing changed.
        long end = System.currentTimeMillis() + 1500;
        TestHost.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void coinDetailsOpensAlertsThatAddSwitchDeleteAndSurviveARestart() throws Exception {
        TestHost.signIn("alice");
        Intent details = new Intent(app, CoinDetailsActivity.class).putExtra("SELECTED_COIN", "ETH").putExtra("HAS_IMAGE", "1");
        Activity coin = Robolectric.buildActivity(CoinDetailsActivity.class, details).setup().get();
        TestHost.waitFor(() -> coin.findViewById(R.id.alertsTHBtn).getVisibility() == View.VISIBLE);
        coin.findViewById(R.id.alertsTHBtn).performClick();
        // The click must start AlertsActivity, which is then built from that same intent, extras
        // included.
        Intent open = shadowOf(coin).getNextStartedActivity();
        assertEquals(AlertsActivity.class.getName(), open.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(AlertsActivity.class, open).setup().get();
        assertEquals("ETH", ((TextView) a.findViewById(R.id.coinAlertLbl)).getText().toString());

        // The first add uses the default choices, above and USD; the radios then switch the second
        // add to below and BTC.
        addAlert(a, "5000");
        ((RadioButton) a.findViewById(R.id.belowRadio)).setChecked(true);
        ((RadioButton) a.findViewById(R.id.btcRadio)).setChecked(true);
        addAlert(a, "0.01");
        addAlert(a, "x");  // not a price: nothing added
        assertEquals("ETH > $5,000.00", ((TextView) row(a, 0).findViewById(R.id.alertACLbl)).getText().toString());
        assertEquals("ETH < 0.01000000 BTC", ((TextView) row(a, 1).findViewById(R.id.alertACLbl)).getText().toString());
        // Traced: 5000 is stored as 5000.0 with true and USD, 0.01 with false and BTC, and "x"
        // adds no row; both rows are on, coin_image is 1, originalIndex is 0;1, and no account
        // gives none.
        assertEquals("ETH;ETH | 1;1 | 5000.0;0.01 | true;false | USD;BTC | true;true | 0;1 | none;none", lists());

        ((Switch) row(a, 0).findViewById(R.id.switchAC)).setChecked(false);
        // Toggling a switch rewrites only that row of the on list.
        assertEquals("false;true", on());
        ((Switch) row(a, 0).findViewById(R.id.switchAC)).setChecked(true);
        assertEquals("true;true", on());
        row(a, 0).findViewById(R.id.deleteACBtn).performClick();
        // Deleting row 0 drops index 0 from every list and renumbers originalIndex to 0.
        assertEquals("ETH | 1 | 0.01 | false | BTC | true | 0 | none", lists());

        // After a restart, Settings opens the list alone.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingsList);
        // Row 3 of the settings list opens the alerts screen without a coin.
        list.getAdapter().getView(3, null, list).findViewById(R.id.invisibleSCBtn).performClick();
        Activity fromSettings = Robolectric.buildActivity(AlertsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // With no coin the add box is hidden, yet the stored ETH alert is still listed.
        assertEquals(View.GONE, fromSettings.findViewById(R.id.addAlertBox).getVisibility());
        assertEquals(1, ((ListView) fromSettings.findViewById(R.id.alertsList)).getAdapter().getCount());
        assertEquals("ETH < 0.01000000 BTC", ((TextView) row(fromSettings, 0).findViewById(R.id.alertACLbl)).getText().toString());
    }

    @Test
    public void summaryBellOpensBtcAlertsAndSlidesSyncTurnsFiredAlertsOffOnce() throws Exception {
        TestHost.signIn("alice");
        // tok1 is the stored token, and tok2 is the one the push service returns now.
        alerts().edit().putString("cttk", "tok1").commit();
        FirebaseInstanceId.setToken("tok2");
        store("BTC 60000 true USD true none",     // fires
                "ETH 60000 true USD true none",   // another coin: stays on
                "ETH 0.06 false BTC true none",   // fires, in BTC
                "ETH 0.06 false USD true none",   // another currency: stays on
                "ADA 0.1 true USD false none");   // off: not sent
        ActivityController<SlidesActivity> slides = Robolectric.buildActivity(SlidesActivity.class).setup();
        Activity s = slides.get();
        // Starting the slides moves tok1 into cttkold and stores tok2 as cttk.
        assertEquals("tok2 tok1", alerts().getString("cttk", "") + " " + alerts().getString("cttkold", ""));
        // Traced with BTC at 68250 USD and ETH at 3420 USD: BTC above 60000 fires, and ETH at
        // 3420/68250 ≈ 0.0501 BTC is below 0.06 and fires. ETH at 3420 USD is neither above 60000
        // nor below 0.06, and ADA is off and never sent.
        TestHost.waitFor(() -> on().equals("false;true;false;true;false"));
        String sent = TestHost.server.alertsKept("alice");
        assertTrue(sent, sent.endsWith(" tok2") && !sent.contains("ADA"));
        // Both fired alerts come back in one answer, so there is one broadcast.
        assertEquals(1, broadcasts);

        // Nothing left to fire: the next sync broadcasts nothing.
        alerts().edit().putString("cttk", "tok3").commit();
        // Pausing and resuming the slides runs a new sync.
        slides.pause().resume();
        settleSync("tok3");
        // The answer matched nothing, so the count stays at one and the flags are unchanged.
        assertEquals(1, broadcasts);
        assertEquals("false;true;false;true;false", on());

        // The BTC alert on again: the summary's bell shows it on resume and follows the sync.
        alerts().edit().putString("alerts_arr_on", "true;true;false;true;false").commit();
        slides.pause().resume();
        TestHost.waitFor(() -> broadcasts == 2);
        assertEquals(R.drawable.bell_small, drawableOf(s.findViewById(R.id.alertsBtcBtn)));

        Intent[] open = new Intent[1];
        // The click is repeated inside waitFor until a started activity is recorded.
        TestHost.waitFor(() -> {
            s.findViewById(R.id.alertsBtcBtn).performClick();
            return (open[0] = shadowOf(s).getNextStartedActivity()) != null;
        });
        assertEquals(AlertsActivity.class.getName(), open[0].getComponent().getClassName());
        assertEquals("BTC", open[0].getStringExtra("SELECTED_COIN"));
        // The bell passes BTC's current USD price.
        assertEquals(68250.0, open[0].getDoubleExtra("SELECTED_COIN_PRICE_CUR", 0), 0);
        Activity a = Robolectric.buildActivity(AlertsActivity.class, open[0]).setup().get();
        // The list holds all five stored rows, not only the BTC ones.
        assertEquals(5, ((ListView) a.findViewById(R.id.alertsList)).getAdapter().getCount());
    }

    @Test
    public void coinDetailsSyncTurnsItsBellOff() throws Exception {
        TestHost.signIn("alice");
        // ETH at 3420 is above 3000, so the sync on opening coin details fires this alert.
        store("ETH 3000 true USD true none");
        Intent details = new Intent(app, CoinDetailsActivity.class).putExtra("SELECTED_COIN", "ETH").putExtra("HAS_IMAGE", "1");
        Activity coin = Robolectric.buildActivity(CoinDetailsActivity.class, details).setup().get();
        TextView label = coin.findViewById(R.id.alertsOnOfLbl);
        // The label turns to alerts_off once the only ETH alert is off.
        TestHost.waitFor(() -> app.getString(R.string.alerts_off).equals(label.getText().toString()));
        assertEquals(R.drawable.bell, drawableOf(coin.findViewById(R.id.alertsTHBtn)));
        assertEquals("false", on());
        assertEquals(1, broadcasts);
    }

    /** A data message as the push service delivers it: an ArrayMap, keys in hash order. */
    private static Map<String, String> alertData(String acct) {
        Map<String, String> data = new ArrayMap<>();
        data.put("coin", "BTC");
        data.put("price", "60000");
        data.put("greater_than", "true");
        data.put("currency", "USD");
        data.put("acct", acct);
        return data;
    }

    @Test
    public void dataMessageTurnsTheMatchingAlertOff() throws Exception {
        store("BTC 60000.0 true USD true none",
                "BTC 60000 true USD true 105",      // another account
                "BTC 60000 false USD true none",    // other direction
                "BTC 60000 true BTC true none");    // other currency
        // acct "" is compared as "none", and "60000" matches "60000.0" as numbers, so only the
        // first row turns off; the others differ in account, direction or currency.
        Map<String, String> data = alertData("");
        data.put("body", "BTC > $60,000.00");               // a text with spaces and a comma
        // A data-only message, with no notification title or body.
        Robolectric.setupService(CTFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, null, null));
        TestHost.waitFor(() -> broadcasts == 1);
        assertEquals("BTC;BTC;BTC;BTC | 1;1;1;1 | 60000.0;60000;60000;60000 | true;true;false;true | USD;USD;USD;BTC"
                + " | false;true;true;true | 0;1;2;3 | none;105;none;none", lists());
        // The data message turns the alert off without posting any notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void notificationMessagePostsOnTheAlertsChannelAndOpensMain() {
        // A notification message, with an empty data map plus a title and a body.
        Robolectric.setupService(CTFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(new ArrayMap<>(), "BTC alert", "BTC > $60,000.00"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("torsarex_channel_alerts", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("torsarex_channel_alerts"));
        assertEquals("BTC alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("BTC > $60,000.00", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mainOpenedFromATappedAlertTurnsItOffFirst() {
        store("BTC 60000 true USD true none", "BTC 60000 true USD true 101", "ETH 60000 true USD true none");
        Intent tapped = new Intent(app, MainActivity.class);
        // The alert's fields ride as intent extras, as they do on a tapped notification.
        for (Map.Entry<String, String> e : alertData("").entrySet()) tapped.putExtra(e.getKey(), e.getValue());
        // Only create runs, so the flag change is checked before the rest of the lifecycle.
        Robolectric.buildActivity(MainActivity.class, tapped).create();
        // Only the row with no account turns off; the row with account 101 and the ETH row stay
        // on.
        assertEquals("BTC;BTC;ETH | 1;1;1 | 60000;60000;60000 | true;true;true | USD;USD;USD | false;true;true | 0;1;2 | none;101;none", lists());
    }

    @Test
    public void newPushTokenIsStoredAndThePreviousKept() {
        CTFirebaseInstanceIDService service = Robolectric.setupService(CTFirebaseInstanceIDService.class);
        FirebaseInstanceId.setToken("t1");
        // The first token becomes both the current and the previous one.
        service.onTokenRefresh();
        assertEquals("t1 t1", alerts().getString("cttk", "") + " " + alerts().getString("cttkold", ""));
        FirebaseInstanceId.setToken("t2");
        service.onTokenRefresh();
        // A new token moves the old current one into cttkold.
        assertEquals("t2 t1", alerts().getString("cttk", "") + " " + alerts().getString("cttkold", ""));
        FirebaseInstanceId.setToken(null);
        // A null token changes neither value.
        service.onTokenRefresh();
        assertEquals("t2 t1", alerts().getString("cttk", "") + " " + alerts().getString("cttkold", ""));
    }
}
