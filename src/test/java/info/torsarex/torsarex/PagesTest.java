/*
 * Robolectric tests that build SlidesActivity for a signed-in test account and check its four
 * pager pages (summary, charts, gains and balance) against the local server that TestHost starts.
 * Each test signs in before building the activity, because setup runs the first fetch, and then
 * waits with TestHost.waitFor until replies reach the views. The helpers all read the shared field
 * a, so it must hold the built activity before any of them run. Several tests stop the server to
 * force failed or late replies, then call TestHost.up and signIn again before fetching anew.
 */
package info.torsarex.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Summary, charts, gains and balance pages as SlidesActivity builds them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Activity under test; set by open(), or directly where a test keeps the controller so it can
     * destroy the activity later.
     */
    private SlidesActivity a;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the server up even if the previous test
        // stopped it.
        TestHost.up();
    }

    private void open(String user) {
        // Sign-in comes first because setup() runs the activity's first fetch, which needs the
        // session.
        TestHost.signIn(user);
        a = Robolectric.buildActivity(SlidesActivity.class).setup().get();
    }

    /**
     * Switches pages without the scroll animation so the change is immediate; the waitFor
     * condition is already true, so it returns at its first check.
     */
    private void page(int i) throws Exception {
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(i, false);
        TestHost.waitFor(() -> true);
    }

    /** From the summary on to the charts page, once its line chart is drawn. */
    private void charts() throws Exception {
        // The summary reply must be in before leaving page 0; the chart counts as drawn only once
        // getData is non-null.
        TestHost.waitFor(() -> adapter(R.id.summarList) != null);
        page(1);
        TestHost.waitFor(() -> ((LineChart) a.findViewById(R.id.linechart)).getData() != null);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Null until the list's first reply has been handled; items() checks for that.
     */
    private Adapter adapter(int listId) {
        return ((ListView) a.findViewById(listId)).getAdapter();
    }

    /** The given cell of every row of the list, as the adapter draws it. */
    private List<String> column(int listId, int cellId) {
        // Each row is drawn into a fresh view (null convertView), so the text is exactly what the
        // adapter formats for that row, with nothing left over from a recycled view.
        ListView list = a.findViewById(listId);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            cells.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(cellId)).getText().toString());
        }
        return cells;
    }

    private List<String> items(int listId) {
        List<String> items = new ArrayList<>();
        // Rereads the adapter each step and yields an empty list while it is null; items are cast
        // to String, so the adapter must hold strings.
        for (int i = 0; adapter(listId) != null && i < adapter(listId).getCount(); i++) items.add((String) adapter(listId).getItem(i));
        return items;
    }

    /**
     * Checks each neighbouring pair. A pair whose first cell starts with a letter is compared as
     * text ignoring case, any other as numbers: "3,615.00" then "810.00" gives 3615 − 810 = 2805,
     * which passes descending and fails ascending. Equal neighbours pass either way, lists of zero
     * or one cell pass, and an empty cell fails at charAt(0).
     */
    private static void assertOrdered(List<String> cells, boolean desc) throws Exception {
        for (int i = 1; i < cells.size(); i++) {
            String x = cells.get(i - 1), y = cells.get(i);
            double c = Character.isLetter(x.charAt(0)) ? x.compareToIgnoreCase(y) : number(x) - number(y);
            assertTrue(cells + (desc ? " not descending" : " not ascending"), desc ? c >= 0 : c <= 0);
        }
    }

    private static double number(String s) throws Exception {
        // Percent signs are removed and US grouping is used, so "273.75%" reads as 273.75 and
        // "71,662.50" as 71662.5.
        return NumberFormat.getInstance(Locale.US).parse(s.replace("%", "")).doubleValue();
    }

    /** Clicks a summary control; the list on screen must be told the rows changed. */
    private void summarySort(int id) throws Exception {
        // One-element array so the anonymous observer can set a flag that the lambda below reads.
        boolean[] told = {false};
        click(id);
        // The observer is attached after the click, to whatever adapter is set then, so the wait
        // ends only if onChanged fires after performClick has returned, not during it.
        adapter(R.id.summarList).registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        TestHost.waitFor(() -> told[0]);
    }

    /** Runs the action and waits for the balance list's next adapter. */
    private void balance(Runnable action) throws Exception {
        // Compared by reference below: only a new adapter instance ends the wait, not a change
        // notified on the old one.
        Adapter old = adapter(R.id.blanceList);
        action.run();
        TestHost.waitFor(() -> adapter(R.id.blanceList) != old);
    }

    private void refresh() throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it has the same effect as a pull, without a gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipeContainer))).onRefresh();
    }

    private Intent started() {
        // Takes the next intent off the shadow's queue, or null if there is none, so each call
        // reads a different start.
        return shadowOf(a).getNextStartedActivity();
    }

    private String pieSlices() {
        PieDataSet set = ((PieChart) a.findViewById(R.id.piechart)).getData().getDataSet();
        List<String> s = new ArrayList<>();
        // Each slice as label=value with the raw float, e.g. BTC=71662.5, with no grouping or
        // rounding.
        for (int i = 0; i < set.getEntryCount(); i++) s.add(set.getEntryForIndex(i).getLabel() + "=" + set.getEntryForIndex(i).getY());
        return String.join(",", s);
    }

    private ILineDataSet lineSet(String label) {
        for (ILineDataSet s : ((LineChart) a.findViewById(R.id.linechart)).getData().getDataSets()) {
            // Exact label match; null when no data set has that label.
            if (label.equals(s.getLabel())) return s;
        }
        return null;
    }

    private String zoomSelected() {
        int blue = a.getColor(R.color.ctBlue);
        String on = "";
        int[] ids = {R.id.zoom14dBtn, R.id.zoom2mBtn, R.id.zoom12mBtn, R.id.zoomAllBtn};
        // A button counts as selected when its text colour is not ctBlue; the texts of all such
        // buttons are joined, so "14d" means that button alone is selected, and two at once would
        // read e.g. "14d2m".
        for (int id : ids) if (((TextView) a.findViewById(id)).getCurrentTextColor() != blue) on += text(id);
        return on;
    }

    @Test
    public void summaryShowsTotalsAndRowsAndEachControlWorks() throws Exception {
        open("alice");
        // Waits for the holdings list in its default order, highest value first, as the value
        // column below shows.
        TestHost.waitFor(() -> items(R.id.summarList).toString().equals("[BTC, ETH, XAU, EUR, DOGE]"));
        assertEquals("$95,900.00", text(R.id.totalValueLbl));
        assertEquals("1.4051 BTC", text(R.id.totalValueBtcLbl));
        assertEquals("$69,213.64", text(R.id.totalAcctValueLbl));
        assertEquals("$68,250.00", text(R.id.btcPriceLbl));
        assertEquals(View.GONE, a.findViewById(R.id.getStartedLbl).getVisibility());
        assertEquals("[71,662.50, 17,100.00, 3,615.00, 2,712.50, 810.00]", column(R.id.summarList, R.id.valueCurScLbl).toString());

        // The first tap shows zero balances, adding LTC as a sixth row, and the button then offers
        // to hide them; the second tap goes back to five rows.
        summarySort(R.id.zeroBalBtn);
        assertEquals("[BTC, ETH, XAU, EUR, DOGE, LTC]", items(R.id.summarList).toString());
        assertEquals("Hide zero balances", text(R.id.zeroBalBtn));
        summarySort(R.id.zeroBalBtn);
        assertEquals(5, adapter(R.id.summarList).getCount());

        // Each pair is a sort control and the cell it orders by; the first tap must sort
        // descending and the second ascending.
        int[][] sorts = {{R.id.coinBtn, R.id.coinScLbl}, {R.id.amountSortBtn, R.id.amountScLbl},
                {R.id.valueSortBtn, R.id.valueCurScLbl}, {R.id.priceSortBtn, R.id.priceCurScLbl},
                {R.id.price24SortBtn, R.id.changeScLbl}};
        for (int[] s : sorts) {
            summarySort(s[0]);
            assertOrdered(column(R.id.summarList, s[1]), true);
            summarySort(s[0]);
            assertOrdered(column(R.id.summarList, s[1]), false);
        }

        ListView list = a.findViewById(R.id.summarList);
        String first = items(R.id.summarList).get(0);
        // A row view drawn by the adapter carries its own click handler, so clicking it opens the
        // details of that row's coin, here whatever the last sort put first.
        list.getAdapter().getView(0, null, list).performClick();
        Intent details = started();
        assertEquals(CoinDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(first, details.getStringExtra("SELECTED_COIN"));

        click(R.id.alertsBtcBtn);
        Intent alerts = started();
        assertEquals(AlertsActivity.class.getName(), alerts.getComponent().getClassName());
        assertEquals("BTC", alerts.getStringExtra("SELECTED_COIN"));
        // The price passed on matches the BTC price label, 68,250.00.
        assertEquals(68250.0, alerts.getDoubleExtra("SELECTED_COIN_PRICE_CUR", 0), 0);

        // pull to refresh: past the reload pause it fetches again, within it it does not
        GV gv = (GV) a.getApplication();
        // The pause is 60000 ms and the last update 61000 ms ago: 61 s is past the pause, so this
        // refresh must fetch and move lastUpdate on.
        gv.setReloadPause(60000L);
        gv.setLastUpdate(System.currentTimeMillis() - 61000);
        long before = gv.getLastUpdate();
        refresh();
        TestHost.waitFor(() -> gv.getLastUpdate() > before);
        long fetched = gv.getLastUpdate();
        // Right after that fetch the pause has not run out, so this refresh must not fetch; the
        // one-second sleep gives a wrongly started fetch time to land before lastUpdate is
        // compared.
        refresh();
        Thread.sleep(1000);
        TestHost.waitFor(() -> true);
        assertEquals(fetched, (long) gv.getLastUpdate());
    }

    @Test
    public void summaryForAnAccountWithoutHoldingsShowsGetStarted() throws Exception {
        open("bob");
        TestHost.waitFor(() -> a.findViewById(R.id.getStartedLbl).getVisibility() == View.VISIBLE);
        assertEquals(0, adapter(R.id.summarList).getCount());
    }

    @Test
    public void chartsShowPieAndLinesAndEachControlWorks() throws Exception {
        open("alice");
        charts();
        PieChart pie = a.findViewById(R.id.piechart);
        LineChart line = a.findViewById(R.id.linechart);
        // Slices match the summary's value column, in the same order.
        assertEquals("BTC=71662.5,ETH=17100.0,XAU=3615.0,EUR=2712.5,DOGE=810.0", pieSlices());
        for (String s : new String[]{"Total", "Coins", "Currencies", "Commodities"}) assertTrue(s, lineSet(s) != null);
        // The default zoom gives 366 points per line; the last one, at index 365, is the newest.
        assertEquals(366, lineSet("Coins").getEntryCount());

        // Highlight x 0 is the first slice; the centre reads label, value and share of the total:
        // 71662.5 / 95900 = 74.73%.
        pie.highlightValue(new Highlight(0, 0, 0), true);
        assertEquals("BTC\n71,662.50\n74.73%", pie.getCenterText().toString());
        float today = lineSet("Coins").getEntryForIndex(365).getX();
        // Selecting the newest point of the data set at index 2 fills the four selection labels;
        // the coins figure is 71,662.50 + 17,100.00 + 810.00 = 89,572.50.
        line.highlightValue(new Highlight(today, 0, 2), true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.selTotLbl).getVisibility());
        assertEquals("69,213.63 89,572.50 2,712.50 3,615.00",
                text(R.id.selTotLbl) + " " + text(R.id.seCoinLbl) + " " + text(R.id.selCurLbl) + " " + text(R.id.selComLbl));

        click(R.id.curSwitchCBtn);
        // In BTC the BTC slice is its amount, 1.05, instead of its USD value.
        TestHost.waitFor(() -> pieSlices().startsWith("BTC=1.05,"));
        assertEquals("BTC", text(R.id.curSwitchCBtn));
        click(R.id.curSwitchCBtn);
        TestHost.waitFor(() -> pieSlices().startsWith("BTC=71662.5,"));
        assertEquals("USD", text(R.id.curSwitchCBtn));

        click(R.id.zoom14dBtn);
        assertEquals("14d", zoomSelected());
        click(R.id.zoom2mBtn);
        assertEquals("2m", zoomSelected());
        click(R.id.zoom12mBtn);
        assertEquals("12m", zoomSelected());
        click(R.id.zoomAllBtn);
        assertEquals("All", zoomSelected());
        // All widens the lines to 701 points once the new reply is in.
        TestHost.waitFor(() -> lineSet("Coins").getEntryCount() == 701);
    }

    @Test
    public void chartOnScreenKeepsItsSeriesWhileANewReplyIsParsed() throws Exception {
        open("alice");
        charts();
        List<Runnable> parses = new ArrayList<>();
        // AsyncTask work is queued in parses instead of run, so the test decides when the reply to
        // the zoom change is parsed.
        ShadowPausedAsyncTask.overrideExecutor(parses::add);
        click(R.id.zoomAllBtn);
        TestHost.waitFor(() -> !parses.isEmpty());
        // Keeps the data set that is on screen before the parse runs.
        ILineDataSet shown = lineSet("Coins");
        parses.forEach(Runnable::run);
        // After parsing, the set shown earlier still has its 366 points, so the parse builds new
        // series rather than refilling the ones in use.
        assertEquals(366, shown.getEntryCount());
        TestHost.waitFor(() -> lineSet("Coins").getEntryCount() == 701);
    }

    @Test
    public void chartRepliesArrivingAfterThePageOrScreenIsLeftAreDropped() throws Exception {
        TestHost.signIn("alice");
        // Keeps the controller so the activity can be paused, stopped and destroyed below.
        ActivityController<SlidesActivity> screen = Robolectric.buildActivity(SlidesActivity.class).setup();
        a = screen.get();
        charts();
        // With the server down the currency switch fails, and page 3 is shown before that outcome
        // is handled; the sleep and waitFor let it come in.
        TestHost.server.stop();
        click(R.id.curSwitchCBtn);
        page(3);
        Thread.sleep(1000);
        TestHost.waitFor(() -> true);

        // The test has no assertions: it fails only if handling a reply that arrives after the
        // page change, or after destroy, throws.
        TestHost.up();
        TestHost.signIn("alice");
        page(1);
        click(R.id.curSwitchCBtn);
        // The currency switch just started is still waiting when the activity is destroyed, so its
        // reply arrives afterwards.
        screen.pause().stop().destroy();
        Thread.sleep(1000);
        TestHost.waitFor(() -> true);
    }

    @Test
    public void pieFoldsCoinsPastEighteenIntoOther() throws Exception {
        open("alice");
        TestHost.waitFor(() -> adapter(R.id.summarList) != null);
        page(1);
        TestHost.waitFor(() -> ((PieChart) a.findViewById(R.id.piechart)).getData() != null);
        StringBuilder pie = new StringBuilder();
        // Twenty coins, C101 to C120, with amounts 20 down to 1, so the total is 210.
        for (int i = 1; i <= 20; i++) pie.append(i == 1 ? "" : ",").append("\"C").append(100 + i).append("\":").append(21 - i);
        ((GV) a.getApplication()).setResponseSummary("{\"response_code\":\"200\",\"pie\":{" + pie + "},\"historical\":{}}");
        // The app's cached summary reply was just replaced; leaving page 1 and coming back redraws
        // the pie from it.
        page(0);
        page(1);
        TestHost.waitFor(() -> pieSlices().startsWith("C101=20.0,"));
        // Eighteen slices: the seventeen largest, C101 to C117 (20 down to 4), plus Other holding
        // the rest, 3 + 2 + 1 = 6.
        assertEquals(18, ((PieChart) a.findViewById(R.id.piechart)).getData().getDataSet().getEntryCount());
        assertTrue(pieSlices(), pieSlices().endsWith(",C117=4.0,Other=6.0"));
        PieChart chart = a.findViewById(R.id.piechart);
        // Index 17 is the Other slice; 6 / 210 = 2.857%, shown as 2.86%.
        chart.highlightValue(new Highlight(17, 0, 0), true);
        assertEquals("Other\n6.00\n2.86%", chart.getCenterText().toString());
    }

    @Test
    public void gainsShowPerCoinValuesAndTotalsAndEachControlWorks() throws Exception {
        open("alice");
        TestHost.waitFor(() -> adapter(R.id.summarList) != null);
        page(2);
        TestHost.waitFor(() -> adapter(R.id.gainsList) != null);
        // The totals agree with each other: unrealized 95,900.00 − 31,710.28 = 64,189.72, and
        // 64,189.72 / 31,710.28 gives the 202.43% change.
        assertEquals("202.43% 31,710.28 95,900.00 64,189.72 5,023.91", text(R.id.currentChangeGBot) + " " + text(R.id.costGBtn)
                + " " + text(R.id.currentValueGBtn) + " " + text(R.id.unrealizedGBtn) + " " + text(R.id.realizedGBtn));
        // Unlike the summary, the gains list includes LTC, giving six rows.
        assertEquals("[BTC, ETH, XAU, EUR, DOGE, LTC]", items(R.id.gainsList).toString());
        int[] cells = {R.id.coinGcBtn, R.id.amountGcLbl, R.id.costUnitGcBtn, R.id.priceGcBtn, R.id.changeGcBtn,
                R.id.costGcBtn, R.id.valueGcBtn, R.id.unrealizedGcBtn, R.id.realizedGcBtn};
        List<String> btc = new ArrayList<>();
        for (int c : cells) btc.add(column(R.id.gainsList, c).get(0));
        // BTC row: cost 1.05 × 18,260.87 = 19,173.91, value 1.05 × 68,250.00 = 71,662.50,
        // unrealized 71,662.50 − 19,173.91 = 52,488.59, change (68,250.00 − 18,260.87) / 18,260.87
        // = 273.75%.
        assertEquals("[BTC, 1.05, 18,260.87, 68,250.00, 273.75%, 19,173.91, 71,662.50, 52,488.59, 4,673.91]", btc.toString());

        // Each total-bar control sorts the list by the matching cell, descending on the first tap
        // and ascending on the second.
        int[][] buttons = {{R.id.currentChangeGBot, R.id.changeGcBtn}, {R.id.costGBtn, R.id.costGcBtn},
                {R.id.currentValueGBtn, R.id.valueGcBtn}, {R.id.unrealizedGBtn, R.id.unrealizedGcBtn},
                {R.id.realizedGBtn, R.id.realizedGcBtn}};
        for (int[] b : buttons) {
            click(b[0]);
            assertOrdered(column(R.id.gainsList, b[1]), true);
            click(b[0]);
            assertOrdered(column(R.id.gainsList, b[1]), false);
        }
        ListView list = a.findViewById(R.id.gainsList);
        int[] headers = {R.id.coinGcBtn, R.id.costUnitGcBtn, R.id.priceGcBtn, R.id.changeGcBtn, R.id.costGcBtn,
                R.id.valueGcBtn, R.id.unrealizedGcBtn, R.id.realizedGcBtn};
        // The same controls inside a freshly drawn row also sort the whole list, in the same
        // two-tap order.
        for (int h : headers) {
            list.getAdapter().getView(0, null, list).findViewById(h).performClick();
            assertOrdered(column(R.id.gainsList, h), true);
            list.getAdapter().getView(0, null, list).findViewById(h).performClick();
            assertOrdered(column(R.id.gainsList, h), false);
        }

        click(R.id.curSwitchGBtn);
        TestHost.waitFor(() -> "BTC".equals(text(R.id.curSwitchGBtn)));
        // In BTC the current value reads 1.405128, the figure the summary shows rounded as 1.4051
        // BTC.
        assertEquals("1.405128", text(R.id.currentValueGBtn));
        click(R.id.curSwitchGBtn);
        TestHost.waitFor(() -> "USD".equals(text(R.id.curSwitchGBtn)));
        assertEquals("95,900.00", text(R.id.currentValueGBtn));
    }

    @Test
    public void balanceGroupsAndDepositsToggleAndRowsOpenDetails() throws Exception {
        open("alice");
        TestHost.waitFor(() -> adapter(R.id.summarList) != null);
        page(3);
        TestHost.waitFor(() -> adapter(R.id.blanceList) != null);
        // Rows come in groups: a header row naming the group, its coins, then a TOTAL_SUMMARY row.
        assertEquals("[Manually balance, BTC, ETH, XAU, TOTAL_SUMMARY, Binance, BTC, DOGE, ETH, TOTAL_SUMMARY, "
                + "Kraken, BTC, EUR, TOTAL_SUMMARY]", items(R.id.blanceList).toString());
        // Header rows have an empty value cell, and totals sum their group, e.g. 3,412.50 +
        // 3,420.00 + 3,615.00 = 10,447.50.
        assertEquals("[, 3,412.50, 3,420.00, 3,615.00, 10,447.50, , 54,600.00, 810.00, 13,680.00, 69,090.00, , 13,650.00, "
                + "2,712.50, 16,362.50]", column(R.id.blanceList, R.id.valueCurBLbl).toString());

        ListView list = a.findViewById(R.id.blanceList);
        // A header drawn into a recycled coin row shows none of that coin's fields, and back again.
        View header = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        for (int id : new int[]{R.id.coinBLbl, R.id.iconBImg, R.id.amountBLbl, R.id.valueCurBLbl, R.id.valueBtcBLbl}) {
            assertEquals(View.GONE, header.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, header, list).findViewById(R.id.valueCurBLbl).getVisibility());
        // Row 2 is ETH in the first group; the invisible button over the row opens its details.
        list.getAdapter().getView(2, null, list).findViewById(R.id.invisibleBBtn).performClick();
        Intent details = started();
        assertEquals(CoinDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("ETH", details.getStringExtra("SELECTED_COIN"));

        Spinner spin = a.findViewById(R.id.balanceSpin);
        // Each spinner choice rebuilds the balance list with a new grouping, as the expected lists
        // below show.
        balance(() -> spin.setSelection(1));
        assertEquals("[Ungrouped balance, BTC, DOGE, EUR, XAU, TOTAL_SUMMARY, Long term, BTC, TOTAL_SUMMARY, "
                + "Swing, ETH, TOTAL_SUMMARY]", items(R.id.blanceList).toString());
        balance(() -> spin.setSelection(2));
        String byType = "[Trade balance, BTC, DOGE, ETH, XAU, TOTAL_SUMMARY, Deposit balance, ETH, EUR, TOTAL_SUMMARY, "
                + "Mining balance, BTC, TOTAL_SUMMARY, Withdrawal balance, ETH, TOTAL_SUMMARY]";
        assertEquals(byType, items(R.id.blanceList).toString());

        // Hiding deposits and withdrawals drops the Deposit and Withdrawal groups; ETH then
        // remains only under Trade.
        balance(() -> click(R.id.depWithLbl));
        assertEquals("Without deposits/withdrawals", text(R.id.depWithLbl));
        assertEquals("[Trade balance, BTC, DOGE, ETH, XAU, TOTAL_SUMMARY, Mining balance, BTC, TOTAL_SUMMARY]",
                items(R.id.blanceList).toString());
        balance(() -> click(R.id.depWithLbl));
        assertEquals("With deposits/withdrawals", text(R.id.depWithLbl));
        assertEquals(byType, items(R.id.blanceList).toString());
    }

    @Test
    public void sortAndToggleTapsBeforeAnyReplyIsCachedWaitForIt() throws Exception {
        // The server is down before the activity is built, so the taps below arrive with no reply
        // cached.
        TestHost.server.stop();
        open("alice");
        click(R.id.coinBtn);
        click(R.id.zeroBalBtn);
        // The zero-balance label changes at once, even without data.
        assertEquals("Hide zero balances", text(R.id.zeroBalBtn));
        page(2);
        click(R.id.costGBtn);
        TestHost.up();
        TestHost.signIn("alice");
        // Back online, this tap fetches again, and the gains list must still fill to six rows.
        click(R.id.curSwitchGBtn);
        TestHost.waitFor(() -> items(R.id.gainsList).size() == 6);
    }

    /** Stops the server, runs the action, expects the connection dialog, restarts the server and taps Retry. */
    private void failThenRetry(Runnable action) throws Exception {
        // Remembers the latest dialog so that one left from an earlier step is not taken for the
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        TestHost.server.stop();
        action.run();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
        // The server is back and the account signed in again before Retry, so the retried fetch
        // can succeed.
        TestHost.up();
        TestHost.signIn("alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aServerErrorOnEachPageShowsTheConnectionDialogWhoseRetryFetchesAgain() throws Exception {
        failThenRetry(() -> open("alice"));
        // Retry after the failed first load fills the summary totals.
        TestHost.waitFor(() -> "$95,900.00".equals(text(R.id.totalValueLbl)));

        page(1);
        // The gains list is also built while page 1 shows, so it is ready before page 2.
        TestHost.waitFor(() -> ((PieChart) a.findViewById(R.id.piechart)).getData() != null && adapter(R.id.gainsList) != null);
        failThenRetry(() -> click(R.id.curSwitchCBtn));
        TestHost.waitFor(() -> pieSlices().startsWith("BTC=1.05,"));

        page(2);
        TestHost.waitFor(() -> adapter(R.id.blanceList) != null);
        failThenRetry(() -> click(R.id.curSwitchGBtn));
        TestHost.waitFor(() -> "BTC".equals(text(R.id.curSwitchGBtn)));

        page(3);
        TestHost.waitFor(() -> adapter(R.id.trendsList) != null);
        Adapter old = adapter(R.id.blanceList);
        failThenRetry(() -> click(R.id.depWithLbl));
        TestHost.waitFor(() -> adapter(R.id.blanceList) != old);
        // Retry delivers the toggled balance: without deposits and withdrawals, the first group
        // keeps only BTC and XAU.
        assertTrue(items(R.id.blanceList).toString().startsWith("[Manually balance, BTC, XAU, TOTAL_SUMMARY,"));
    }
}
