/*
 * Drives the Trends page of SlidesActivity, CoinDetailsActivity and CalculatorActivity with
 * Robolectric against the replacement server, and checks their texts, colours, started intents and
 * dialogs. trends() and trendsPage() open the pager and wait until the Trends adapter holds the
 * five coins in volume order. rows() then waits for any expected order, read back from the adapter
 * by coins() as a space-joined string of symbols. Replies arrive off the main thread, so each
 * check after a click or a text change first waits through TestHost.waitFor, which idles the main
 * looper on each pass. Calculator tests count their conversions by the lines logged under the tag
 * CALCULATOR:.
 */
package info.torsarex.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Trends (TrendsFragment, TrendsAdapter), coin details and the calculator, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TrendsDetailsTest {

    /**
     * The activity under test, set by trends() or by the tests that build SlidesActivity
     * themselves.
     */
    private SlidesActivity slides;
    /**
     * The Trends list. It is assigned inside the wait in trendsPage, because the page's view may
     * not exist until the pager has created it.
     */
    private ListView list;

    @Before
    public void up() throws Exception {
        TestHost.up();
    }

    /** Opens the main pager logged out (the Trends page only) and waits for its rows. */
    private void trends() throws Exception {
        slides = Robolectric.buildActivity(SlidesActivity.class).setup().get();
        // Logged out, the pager holds only the Trends page, so it is page 0.
        trendsPage(0);
    }

    /** Shows the given page of the pager, the Trends page, and waits for its rows by volume. */
    private void trendsPage(int page) throws Exception {
        ((ViewPager) slides.findViewById(R.id.container)).setCurrentItem(page);
        // The assignment runs on every pass, so list picks up the view as soon as the fragment
        // attaches it. A null result just keeps the wait going.
        TestHost.waitFor(() -> (list = slides.findViewById(R.id.trendsList)) != null && list.getAdapter() != null);
        // The default order is by volume, descending. The column test shows that a second click on
        // the volume label gives this same order.
        rows("BTC ETH DOGE LTC ADA");
    }

    private void rows(String coins) throws Exception {
        // The whole joined string must match, so the wait fails on a missing or extra row as well
        // as on a wrong order.
        TestHost.waitFor(() -> coins.equals(coins()));
    }

    private String coins() {
        StringBuilder b = new StringBuilder();
        // Each item's toString is joined with single spaces and no leading one, so an empty
        // adapter gives "".
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(i == 0 ? "" : " ").append(list.getAdapter().getItem(i));
        return b.toString();
    }

    private View row(int i) {
        // With no view to convert, getView builds a fresh row, so it shows the adapter's current
        // data rather than a row already on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int color(View v, int id) {
        return ((TextView) v.findViewById(id)).getCurrentTextColor();
    }

    private static int res(int color) {
        // Resolves a colour resource to its ARGB int, the form getCurrentTextColor returns.
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), color);
    }

    private static Intent started(Activity a) {
        // Each call hands back the next started intent and removes it, so intents must be read in
        // the order they were started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void trendsLoggedOutShowEveryCoinAndLeadToLoginAndSettings() throws Exception {
        trends();
        View eth = row(1);
        // The BTC price column rounds to five places. For example, the details screen's 0.05010989
        // shows here as 0.05011.
        assertEquals("ETH|Ethereum (30d)|Price in USD|3,420.00|0.05011|185,000.00",
                text(eth, R.id.coinTLbl) + "|" + text(eth, R.id.coinNameTLbl) + "|" + text(eth, R.id.priceCurTitTLbl) + "|"
                        + text(eth, R.id.priceCurTLbl) + "|" + text(eth, R.id.priceBtcTLbl) + "|" + text(eth, R.id.volumeTLbl));
        // Each change gets an arrow by its sign; the next two lines check that rises are green and
        // falls red.
        assertEquals("▲0.88 %|▼0.87 %|▲7.55 %", text(eth, R.id.change1dTLbl) + "|" + text(eth, R.id.change7dTLbl) + "|" + text(eth, R.id.change30dTLbl));
        assertEquals(res(R.color.ctGreenvalue), color(eth, R.id.change1dTLbl));
        assertEquals(res(R.color.ctRedvalue), color(eth, R.id.change7dTLbl));
        // BTC's price in BTC is always 1, shown as 1.00.
        assertEquals("68,250.00|1.00", text(row(0), R.id.priceCurTLbl) + "|" + text(row(0), R.id.priceBtcTLbl));
        // Logged out, a portfolio coin still shows the star.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.starTBtn).getVisibility());

        View login = slides.findViewById(R.id.loginTrendsBtn);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // The login button is visible only when logged out, and it opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), started(slides).getComponent().getClassName());
        slides.findViewById(R.id.settingsTButton).performClick();
        assertEquals(SettingsActivity.class.getName(), started(slides).getComponent().getClassName());
    }

    @Test
    public void filterNarrowsBySymbolOrName() throws Exception {
        trends();
        EditText filter = slides.findViewById(R.id.trendsFilterTxt);
        filter.setText("coin");
        // No symbol contains "coin", so these three rows match by coin name, in either case.
        rows("BTC DOGE LTC");
        filter.setText("ADA");
        // "ADA" matches by symbol.
        rows("ADA");
        // No match: no rows left on screen to tap.
        filter.setText("zzz");
        TestHost.waitFor(() -> list.getChildCount() == 0);
        filter.setText("");
        // Clearing the filter brings back every coin in volume order.
        rows("BTC ETH DOGE LTC ADA");
    }

    @Test
    public void starsMakeFavouritesAndStarButtonShowsOnlyThem() throws Exception {
        trends();
        // In volume order, row 3 is LTC and row 2 is DOGE.
        row(3).findViewById(R.id.starTBtn).performClick();
        row(2).findViewById(R.id.starTBtn).performClick();
        slides.findViewById(R.id.starBtn).performClick();
        // The favourites-only list keeps the volume order: DOGE before LTC.
        rows("DOGE LTC");
        ((EditText) slides.findViewById(R.id.trendsFilterTxt)).setText("lite");
        // The filter applies inside the favourites-only list.
        rows("LTC");
        ((EditText) slides.findViewById(R.id.trendsFilterTxt)).setText("");
        rows("DOGE LTC");
        // Unstarring a favourite drops it from the favourites-only list.
        row(0).findViewById(R.id.starTBtn).performClick();
        // In the favourites-only list, row 0 is DOGE.
        rows("LTC");
        slides.findViewById(R.id.starBtn).performClick();
        // A second click on the star button shows every coin again.
        rows("BTC ETH DOGE LTC ADA");
    }

    @Test
    public void columnLabelsSortBothWays() throws Exception {
        trends();
        // A row's labels act as column headers: clicking one sorts by that column, and clicking
        // the same column again reverses it.
        View header = row(0);
        // The list starts sorted by volume descending, so the first volume click turns it
        // ascending.
        sort(header, R.id.volumeTLbl, "ADA LTC DOGE ETH BTC", "Sorting by: Volume (Ascending)");
        sort(header, R.id.volumeTLbl, "BTC ETH DOGE LTC ADA", "Sorting by: Volume (Descending)");
        // Moving to another column starts it descending.
        sort(header, R.id.coinTLbl, "LTC ETH DOGE BTC ADA", "Sorting by: Coin (Descending)");
        sort(header, R.id.coinTLbl, "ADA BTC DOGE ETH LTC", "Sorting by: Coin (Ascending)");
        sort(header, R.id.priceCurTLbl, "BTC ETH LTC ADA DOGE", "Sorting by: Price (Descending)");
        // Both price labels share one "Price" sort, so the BTC price click reverses the currency
        // price order: BTC ETH LTC ADA DOGE becomes DOGE ADA LTC ETH BTC.
        sort(header, R.id.priceBtcTLbl, "DOGE ADA LTC ETH BTC", "Sorting by: Price (Ascending)");
        // A change column, like any new column, starts descending.
        sort(header, R.id.change1dTLbl, "DOGE BTC ETH LTC ADA", "Sorting by: 24h trend (Descending)");
        sort(header, R.id.change1dTLbl, "ADA LTC ETH BTC DOGE", "Sorting by: 24h trend (Ascending)");
        sort(header, R.id.change7dTLbl, "DOGE ADA BTC LTC ETH", "Sorting by: 7d trend (Descending)");
        sort(header, R.id.change7dTLbl, "ETH LTC BTC ADA DOGE", "Sorting by: 7d trend (Ascending)");
        sort(header, R.id.change30dTLbl, "DOGE BTC ETH LTC ADA", "Sorting by: 30d trend (Descending)");
        sort(header, R.id.change30dTLbl, "ADA LTC ETH BTC DOGE", "Sorting by: 30d trend (Ascending)");
    }

    @Test
    public void volumeSortRanksOrderNumbersAsNumbers() throws Exception {
        // The controller is kept so the activity can be paused and resumed after the reply is
        // edited.
        ActivityController<SlidesActivity> screen = Robolectric.buildActivity(SlidesActivity.class).setup();
        slides = screen.get();
        trendsPage(0);
        // The same reply with plain rank numbers, BTC ranked 10th.
        GV gv = (GV) slides.getApplication();
        // Any leading zeros are removed from each order_number string, then rank 1 becomes rank
        // 10. Compared as text, "10" would sort before "2"; BTC coming last proves the ranks are
        // compared as numbers.
        gv.setResponseTrends(gv.getResponseTrends().replaceAll("\"order_number\":\"0*(\\d+)\"", "\"order_number\":\"$1\"")
                .replace("\"order_number\":\"1\"", "\"order_number\":\"10\""));
        // Pausing and resuming redraws the page from the edited reply now held by GV.
        screen.pause().resume();
        rows("ETH DOGE LTC ADA BTC");
    }

    private void sort(View header, int label, String coins, String by) throws Exception {
        // The header is a row built by row(0), and a click on one of its labels re-sorts the
        // adapter.
        header.findViewById(label).performClick();
        rows(coins);
        // The label above the list names the column and the direction now in use.
        assertEquals(by, text(slides, R.id.sortingByTLbl));
    }

    @Test
    public void trendsSignedInShowPortfolioIconAndOpenCoinDetailsWithCost() throws Exception {
        // The session must be stored before the activity is built, so the pager opens in its
        // signed-in form.
        TestHost.signIn("alice");
        slides = Robolectric.buildActivity(SlidesActivity.class).setup().get();
        // The Gains page hands the cost per unit of each coin on to the Trends rows.
        ((ViewPager) slides.findViewById(R.id.container)).setCurrentItem(2);
        GV gv = (GV) slides.getApplication();
        // Both GV lists must contain BTC before the Trends rows can mark it as held and show its
        // cost.
        TestHost.waitFor(() -> gv.getList_coinGains().contains("BTC") && gv.getList_coinsInPortfolio().contains("BTC"));
        // Signed in, the Trends page sits at index 4 of the pager.
        trendsPage(4);
        assertEquals(View.GONE, slides.findViewById(R.id.loginTrendsBtn).getVisibility());
        View btc = row(0);
        // A held coin shows the portfolio icon in place of the star, while row 4 (ADA, not held)
        // keeps its star.
        assertEquals(View.GONE, btc.findViewById(R.id.starTBtn).getVisibility());
        assertEquals(View.VISIBLE, btc.findViewById(R.id.portfolioIcon).getVisibility());
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.starTBtn).getVisibility());

        // Each row has a tap target over it, and a tap opens the coin details.
        btc.findViewById(R.id.invisibleTBtn).performClick();
        Intent i = started(slides);
        assertEquals(CoinDetailsActivity.class.getName(), i.getComponent().getClassName());
        // The cost per unit comes from the Gains data and is handed on already formatted, with
        // four decimals.
        assertEquals("BTC|1|18,260.8696", i.getStringExtra("SELECTED_COIN") + "|" + i.getStringExtra("HAS_IMAGE") + "|" + i.getStringExtra("COSTPU_FORMATTED"));
    }

    // ---------------------------------------------------------------------------------------------
    // Coin details

    private CoinDetailsActivity details(String coin) {
        // These extras stand for what a Trends row sends. The cost is given both as a float and as
        // the formatted text.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoinDetailsActivity.class)
                .putExtra("SELECTED_COIN", coin).putExtra("HAS_IMAGE", "1")
                .putExtra("COSTPU_VALUE", 1466.6667f).putExtra("COSTPU_FORMATTED", "1,466.6667");
        // setup() runs the activity through create, start and resume, so its requests have started
        // when this returns.
        return Robolectric.buildActivity(CoinDetailsActivity.class, i).setup().get();
    }

    @Test
    public void coinDetailsShowPricesChartAndSelection() throws Exception {
        CoinDetailsActivity a = details("ETH");
        LineChart chart = a.findViewById(R.id.linechartTH);
        // The chart gets its data only after the history reply is handled.
        TestHost.waitFor(() -> chart.getData() != null);
        // The details show more digits than the Trends row: the currency price with four decimals,
        // the BTC price with eight and the volume with six.
        assertEquals("ETH|Ethereum|ethereum.org|$3,420.0000|0.05010989|185,000.000000|Cost per unit: 1,466.6667",
                text(a, R.id.coinTHLbl) + "|" + text(a, R.id.coinNameTHLbl) + "|" + text(a, R.id.coinURLTHLbl) + "|" + text(a, R.id.priceCurTHLbl)
                        + "|" + text(a, R.id.priceBtcTHLbl) + "|" + text(a, R.id.volumeBtcTHLbl) + "|" + text(a, R.id.cpuTHLbl));
        assertEquals("▲0.88%|▼0.87%|▲7.55%", text(a, R.id.change1dTHLbl) + "|" + text(a, R.id.change7dTHLbl) + "|" + text(a, R.id.change30dTHLbl));
        assertEquals(res(R.color.ctRedvalue), ((TextView) a.findViewById(R.id.change7dTHLbl)).getCurrentTextColor());

        // Cost per unit, BTC and currency lines, one point a day.
        assertEquals("CPU BTC USD", chart.getData().getDataSets().get(0).getLabel() + " " + chart.getData().getDataSets().get(1).getLabel() + " " + chart.getData().getDataSets().get(2).getLabel());
        // Data set 2 is the currency line, going by the labels checked above.
        ILineDataSet cur = chart.getData().getDataSetByIndex(2);
        // A history over 400 days opens zoomed to 12 months.
        assertZoom(a, R.id.zoom12mTHBtn);
        // Each zoom button, once clicked, must be the only one with the "on" background.
        for (int id : new int[] {R.id.zoom14dTHBtn, R.id.zoom2mTHBtn, R.id.zoomAllTHBtn}) {
            a.findViewById(id).performClick();
            assertZoom(a, id);
        }

        // With one point a day and the last point for today, the entry at count − 31 is 30 days
        // back. That is the day computed for the label below.
        Entry e = cur.getEntryForIndex(cur.getEntryCount() - 31);
        // Highlighting on data set 2 with the listener called updates the selection label, just as
        // a tap on the chart would.
        chart.highlightValue(new Highlight(e.getX(), e.getY(), 2), true);
        // The server's days start at midnight UTC; the label shows that moment in the local zone.
        String day = LocalDate.now(ZoneOffset.UTC).minusDays(30).atStartOfDay(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MMM d, yy", Locale.US));
        assertEquals("$3,180.00 • 0.050316 BTC (" + day + ")", text(a, R.id.selectedValueTHLbl));
    }

    private static void assertZoom(CoinDetailsActivity a, int on) {
        for (int id : new int[] {R.id.zoom14dTHBtn, R.id.zoom2mTHBtn, R.id.zoom12mTHBtn, R.id.zoomAllTHBtn}) {
            // Compares the resource the button's background was created from, since the drawables
            // themselves cannot be compared.
            assertEquals(id == on ? R.drawable.zoombot_on : R.drawable.blue_button,
                    shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void coinDetailsButtonsOpenBrowserAlertsAndCalculator() throws Exception {
        // The alert preferences hold parallel lists split by ";". Here BTC's alert is off and
        // ETH's is on.
        RuntimeEnvironment.getApplication().getSharedPreferences("CTALERTS", Context.MODE_PRIVATE).edit()
                .putString("alerts_arr_coin", "BTC;ETH").putString("alerts_arr_on", "false;true").commit();
        CoinDetailsActivity a = details("ETH");
        // The label is set from the preferences as the activity starts, before any reply, so no
        // wait is needed.
        assertEquals("Alerts on", text(a, R.id.alertsOnOfLbl));
        // The site link comes from the reply, so the test waits for it before tapping.
        TestHost.waitFor(() -> "Ethereum".equals(text(a, R.id.coinNameTHLbl)));

        a.findViewById(R.id.coinURLTHLbl).performClick();
        Intent i = started(a);
        assertEquals(Intent.ACTION_VIEW + " https://ethereum.org", i.getAction() + " " + i.getData());
        a.findViewById(R.id.alertsTHBtn).performClick();
        i = started(a);
        assertEquals(AlertsActivity.class.getName(), i.getComponent().getClassName());
        // Both prices travel as doubles: 3420 prints as 3420.0, and the BTC price keeps all eight
        // decimals.
        assertEquals("ETH 3420.0 0.05010989", i.getStringExtra("SELECTED_COIN") + " " + i.getDoubleExtra("SELECTED_COIN_PRICE_CUR", 0) + " " + i.getDoubleExtra("SELECTED_COIN_PRICE_BTC", 0));
        // The Calculator button (no id) sits beside the alerts label.
        ((ViewGroup) a.findViewById(R.id.alertsOnOfLbl).getParent()).getChildAt(2).performClick();
        // The Calculator button is the third child of the alerts label's parent.
        i = started(a);
        assertEquals(CalculatorActivity.class.getName() + " ETH", i.getComponent().getClassName() + " " + i.getStringExtra("SELECTED_COIN"));
    }

    @Test
    public void bellIsOffWhenOnlyAnotherCoinsAlertIsOn() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("CTALERTS", Context.MODE_PRIVATE).edit()
                .putString("alerts_arr_coin", "ETH;BTC").putString("alerts_arr_on", "false;true").commit();
        // ETH's own entry is off while BTC's is on, so the label follows only the shown coin's own
        // flag.
        assertEquals("Alerts off", text(details("ETH"), R.id.alertsOnOfLbl));
    }

    @Test
    public void coinDetailsOfAnUnknownCoinShowConnectionErrorWithRetry() throws Exception {
        // The server has no data for this symbol, so the details request fails.
        details("NOPE");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The title and Retry button are those of the connection-error dialog.
        assertEquals("Connection error|Retry", shadowOf(d).getTitle() + "|" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    // ---------------------------------------------------------------------------------------------
    // Calculator

    private CalculatorActivity calculator() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class)
                .putExtra("SELECTED_COIN", "ETH").putExtra("HAS_IMAGE", "1");
        return Robolectric.buildActivity(CalculatorActivity.class, i).setup().get();
    }

    /**
     * Reads the two coin symbols and their amounts as "coin1 amount1 = coin2 amount2".
     */
    private static String amounts(CalculatorActivity a) {
        return text(a, R.id.coin1Lbl) + " " + text(a, R.id.amount1Lbl) + " = " + text(a, R.id.coin2Lbl) + " " + text(a, R.id.amount2Lbl);
    }

    private static void replies(int n) throws Exception {
        // The count is a running total for the test, so each call passes the number of conversions
        // expected so far.
        TestHost.waitFor(() -> ShadowLog.getLogsForTag("CALCULATOR:").size() == n);
    }

    @Test
    public void calculatorConvertsBothWays() throws Exception {
        CalculatorActivity a = calculator();
        // Opening the calculator converts 1 ETH to BTC at once.
        replies(1);
        assertEquals("ETH 1.00 = BTC 0.05010989", amounts(a));
        EditText amount1 = a.findViewById(R.id.amount1Lbl), amount2 = a.findViewById(R.id.amount2Lbl), coin1 = a.findViewById(R.id.coin1Lbl), coin2 = a.findViewById(R.id.coin2Lbl);
        amount1.setText("2");
        // Moving focus away from amount 1 converts it.
        amount2.requestFocus();
        replies(2);
        // 2 × 0.05010989 = 0.10021978.
        assertEquals("ETH 2 = BTC 0.10021978", amounts(a));
        amount2.setText("1");
        amount2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        replies(3);
        // The done action on amount 2 converts the other way, putting the ETH amount worth 1 BTC
        // into amount 1.
        assertEquals("ETH 19.95614039 = BTC 1", amounts(a));
        coin2.setText("USD");
        coin2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        replies(4);
        // 1 / 3420 ≈ 0.000292398, shown with seven decimals as 0.0002924.
        assertEquals("ETH 0.0002924 = USD 1", amounts(a));
        // Leaving amount 2 (focused by the done above) converts it again.
        coin1.requestFocus();
        // Amount 2 loses focus here, which counts as one more conversion.
        replies(5);
        coin1.setText("BTC");
        amount1.requestFocus();
        replies(6);
        // With the coin changed to BTC and amount 1 kept, leaving amount 1 recomputes the USD
        // amount.
        assertEquals("BTC 0.0002924 = USD 19.95614035", amounts(a));
        // An unknown symbol leaves the amounts as they are.
        coin2.setText("ZZZ");
        coin2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        replies(7);
        // The reply for the unknown symbol is still counted, but neither amount changes.
        assertEquals("BTC 0.0002924 = ZZZ 19.95614035", amounts(a));
    }

    @Test
    public void calculatorAmountWithoutADigitBecomesOne() throws Exception {
        CalculatorActivity a = calculator();
        replies(1);
        EditText amount1 = a.findViewById(R.id.amount1Lbl), amount2 = a.findViewById(R.id.amount2Lbl);
        // "." holds no digit, so the amount is taken as 1 and then shown as 1.00.
        amount1.setText(".");
        amount2.requestFocus();
        replies(2);
        assertEquals("ETH 1.00 = BTC 0.05010989", amounts(a));
        amount2.setText("abc");
        amount2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        replies(3);
        // The letters in amount 2 are read as 1, and amount 1 becomes the ETH amount worth 1 BTC.
        assertEquals("ETH 19.95614039 = BTC 1.00", amounts(a));
        amount2.setText(".");
        amount1.requestFocus();
        replies(4);
        // A "." in amount 2 again becomes 1.00. Since that equals the last value converted, amount
        // 1 stays the same.
        assertEquals("ETH 19.95614039 = BTC 1.00", amounts(a));
    }

    @Test
    public void calculatorClosedBeforeItsRequestFailsShowsNoDialog() throws Exception {
        CalculatorActivity a = calculator();
        replies(1);
        // With the server stopped, the next conversion request fails.
        TestHost.server.stop();
        try {
            ((EditText) a.findViewById(R.id.coin2Lbl)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The calculator is closed before that failure comes back.
            a.closeCalcView(null);
            // The queue is a private field, so it is read by reflection.
            RequestQueue q = ReflectionHelpers.getField(a, "requestQueue");
            // Waits until the queue holds no request: the filter counts them and cancels none.
            TestHost.waitFor(() -> {
                // The counter sits in an array because the lambda can only change an effectively
                // final variable.
                int[] n = {0};
                q.cancelAll((RequestQueue.RequestFilter) r -> ++n[0] < 0);
                return n[0] == 0;
            });
            // The failure arrived after the close, and no error dialog was shown.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // The server restarts in finally, so later tests have it even if an assertion here
            // fails.
            TestHost.up();
        }
    }

    @Test
    public void calculatorNetworkErrorShowsItsDialogAndRetryConverts() throws Exception {
        // Stopping the server before opening makes the very first conversion fail.
        TestHost.server.stop();
        CalculatorActivity a = calculator();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error: the conversion could not be loaded", shadowOf(d).getTitle().toString());
        // The server must be back before Retry, or the retry would fail again.
        TestHost.up();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one line is counted, so the failed first attempt logged nothing under the tag.
        replies(1);
        assertEquals("ETH 1.00 = BTC 0.05010989", amounts(a));
    }
}
