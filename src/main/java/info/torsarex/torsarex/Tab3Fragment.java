/*
 * Shows a pie of current value per holding and a dated line chart of coins, currencies,
 * commodities and total, both built from one summary reply that is requested by a POST carrying
 * the saved session. The reply is stored on the application object. prepareNewData checks its
 * response code, then loadPie cuts the pie object out of the raw text by searching for key
 * markers, draws it and calls loadLine, which hands the four history series to TaskSortLine off
 * the main thread. TaskSortLine's onPostExecute swaps its lists into the fragment fields and calls
 * setLineChart, which splits the total series at sign changes and draws everything. The BTC switch
 * and the zoom buttons change flags on the application object and then reload or rescale, while
 * the chart listeners read the fragment's parallel key and value lists to fill the selection
 * labels. Comparing the stored reply with the one last charted decides whether the charts are
 * redrawn when the tab is shown and whether they animate.
 */
package info.torsarex.torsarex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tab3Fragment extends Fragment {

    /**
     * Every chart request made by loadJsonCharts posts to this one endpoint, and its single reply
     * feeds both the pie and the line chart.
     */
    private final static String urlSummary = "https://tracker.example/app/android/v4/android.php";

    private final static String TAG = "Tab3Fragment";
    /**
     * Created once in onCreateView and reused by every loadJsonCharts call, including the retry
     * from showConnectionAlert and the full-history fetch in zoomAll.
     */
    private RequestQueue requestQueue;
    /**
     * Built in onCreateView, then used on the main thread for the summary and the pie and on
     * TaskSortLine's background thread for the history series, so onCreateView must have run
     * before either of them.
     */
    private Gson gsonC;

    /**
     * Pie keys and values are parallel lists: after loadPie's sort, index i of one matches index i
     * of the other, largest value first. The pie listener maps a highlighted slice back to its key
     * through this order.
     */
    private ArrayList<String> list_pieKey = new ArrayList<String>();
    private ArrayList<Float> list_pieValue = new ArrayList<Float>();
    /**
     * Rebuilt on every loadPie call. With 25 keys it holds the 17 largest values plus one Other
     * entry that sums the remaining 8, for 18 entries in all.
     */
    private List<PieEntry> pieEntries = new ArrayList<>();

    /**
     * Per-series parallel lists: keys are timestamps in seconds and values are that day's amounts,
     * and the Entry list holds the same pairs for the chart. TaskSortLine replaces all of them
     * together on the main thread. The line listener looks a timestamp up in the coins keys and
     * uses that index in the other three value lists, so all four series must share the same days
     * in the same order.
     */
    private ArrayList<Long> list_hisCoinsKey = new ArrayList<Long>();
    private ArrayList<Float> list_hisCoinsValue = new ArrayList<Float>();
    private List<Entry> hisCoinsEntries = new ArrayList<>();

    private ArrayList<Long> list_hisCurKey = new ArrayList<Long>();
    private ArrayList<Float> list_hisCurValue = new ArrayList<Float>();
    private List<Entry> hisCurEntries = new ArrayList<>();

    private ArrayList<Long> list_hisComKey = new ArrayList<Long>();
    private ArrayList<Float> list_hisComValue = new ArrayList<Float>();
    private List<Entry> hisComEntries = new ArrayList<>();

    /**
     * Total values may be negative, unlike what the other series show here; setLineChart cuts this
     * series wherever it crosses zero.
     */
    private ArrayList<Long> list_hisTotKey = new ArrayList<Long>();
    private ArrayList<Float> list_hisTotValue = new ArrayList<Float>();
    private List<Entry> hisTotEntries = new ArrayList<>();

    /**
     * Set from the reply in prepareNewData or from the application object in loadPie. Both chart
     * listeners and NoZeroFormatter pass it to Currency.getInstance, which throws unless it holds
     * a valid ISO 4217 code.
     */
    private String userCurrency = "";

    /**
     * Sum of every pie value, including those folded into Other; loadPie resets it to zero and
     * recomputes it, and the pie listener divides by it to get a slice's percentage.
     */
    private Float totSumPie = 0.0F;

    /**
     * Builds the tab's views and wires the BTC switch, the zoom buttons, the selection box and
     * both chart listeners, and styles labels by night mode. No data is drawn here; the charts
     * fill later through onResume, setMenuVisibility or a reply reaching loadPie.
     */
    @Nullable

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tab3_fragment, container, false);

        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.settingsCButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(i);
            }
        });

        // Both spinners start hidden. The BTC switch shows progressbarC and zoomAll shows
        // progressbarZoom, and the reply, error and non-200 paths each hide both.
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbarC);
        progressBar.setVisibility(View.GONE);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbarZoom);
        progressBar.setVisibility(View.GONE);

        Button btcSwitch = (Button) view.findViewById(R.id.curSwitchCBtn);
        btcSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Looked up through the activity rather than the inflated view, so it is found
                // only while this fragment's layout is attached.
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarC);
                progressBar.setVisibility(View.VISIBLE);

                // Flips the BTC flag, then requests the charts again. getParams reads the flag
                // when Volley builds the body, so the new value reaches the server.
                // TaskReloadFromC also runs LoadGainsJSON and LoadBalanceJSON off the main thread.
                // The two branches differ only in the value stored.
                if (((GV) getActivity().getApplication()).getShowChartsInBTC()) {
                    ((GV) getActivity().getApplication()).setShowChartsInBTC(false);
                    loadJsonCharts();
                    TaskReloadFromC taskReloadFromC = new TaskReloadFromC();
                    taskReloadFromC.execute();
                } else {
                    ((GV) getActivity().getApplication()).setShowChartsInBTC(true);
                    loadJsonCharts();
                    TaskReloadFromC taskReloadFromC = new TaskReloadFromC();
                    taskReloadFromC.execute();
                }
            }
        });

        TextView tvLegTot = (TextView) view.findViewById(R.id.legTVLbl);
        TextView tvLegCoins = (TextView) view.findViewById(R.id.legCoinsLbl);
        TextView tvLegCom = (TextView) view.findViewById(R.id.legComLbl);
        TextView tvLegCur = (TextView) view.findViewById(R.id.legCurLbl);

        TextView tvSelCoin = (TextView) view.findViewById(R.id.seCoinLbl);
        TextView tvSelCur = (TextView) view.findViewById(R.id.selCurLbl);

        TextView tvSelCom = (TextView) view.findViewById(R.id.selComLbl);
        TextView tvSelTot = (TextView) view.findViewById(R.id.selTotLbl);

        ImageView borderSel = (ImageView) view.findViewById(R.id.borderSel);

        // night_mode comes from the "CT" preferences and is read again in loadPie, setLineChart,
        // the line listener and each zoom method. Here only the selection box drawable depends on
        // it, because the label colours are the same in both branches.
        SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isNightMode = spref.getBoolean("night_mode", false);

        if (isNightMode) {
            tvLegTot.setTextColor(getResources().getColor(R.color.ctDategray));
            tvLegCoins.setTextColor(getResources().getColor(R.color.ctDategray));
            tvLegCom.setTextColor(getResources().getColor(R.color.ctDategray));
            tvLegCur.setTextColor(getResources().getColor(R.color.ctDategray));

            borderSel.setBackground(getResources().getDrawable(R.drawable.blue_button_night));

            tvSelCoin.setTextColor(getResources().getColor(R.color.lineCoins));
            tvSelCur.setTextColor(getResources().getColor(R.color.lineCur));
        } else {
            tvLegTot.setTextColor(getResources().getColor(R.color.ctDategray));
            tvLegCoins.setTextColor(getResources().getColor(R.color.ctDategray));
            tvLegCom.setTextColor(getResources().getColor(R.color.ctDategray));
            tvLegCur.setTextColor(getResources().getColor(R.color.ctDategray));

            borderSel.setBackground(getResources().getDrawable(R.drawable.blue_button_white));

            tvSelCoin.setTextColor(getResources().getColor(R.color.lineCoins));
            tvSelCur.setTextColor(getResources().getColor(R.color.lineCur));
        }

        // Each zoom button rescales the line chart and gives itself the zoombot_on look while the
        // other three get blue_button.
        Button btnZoom14d = (Button) view.findViewById(R.id.zoom14dBtn);
        btnZoom14d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoom14d();
            }
        });

        Button btnZoom2m = (Button) view.findViewById(R.id.zoom2mBtn);
        btnZoom2m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoom2m();
            }
        });

        Button btnZoom12m = (Button) view.findViewById(R.id.zoom12mBtn);
        btnZoom12m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoom12m();
            }
        });

        Button btnZoomAll = (Button) view.findViewById(R.id.zoomAllBtn);
        btnZoomAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomAll();
            }
        });

        // The four selection labels and their box stay hidden until a line point is picked, and
        // tapping the box hides them again.
        tvSelTot.setVisibility(View.GONE);
        tvSelCoin.setVisibility(View.GONE);
        tvSelCur.setVisibility(View.GONE);
        tvSelCom.setVisibility(View.GONE);
        borderSel.setVisibility(View.GONE);

        borderSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView tvSelCoin = (TextView) getActivity().findViewById(R.id.seCoinLbl);
                TextView tvSelCur = (TextView) getActivity().findViewById(R.id.selCurLbl);

                TextView tvSelCom = (TextView) getActivity().findViewById(R.id.selComLbl);
                TextView tvSelTot = (TextView) getActivity().findViewById(R.id.selTotLbl);

                ImageView borderSel = (ImageView) getActivity().findViewById(R.id.borderSel);

                tvSelTot.setVisibility(View.GONE);
                tvSelCoin.setVisibility(View.GONE);
                tvSelCur.setVisibility(View.GONE);
                tvSelCom.setVisibility(View.GONE);
                borderSel.setVisibility(View.GONE);
            }
        });

        // A view made again for this fragment keeps its queue, so no new dispatcher threads start.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        // Gson parses the summary, the pie map and the four history maps. setLenient lets it
        // accept JSON that strict mode would reject, and the date pattern applies only to Date
        // fields.
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("M/d/yy hh:mm a");
        gsonC = builder.setLenient().create();

        PieChart pieChart = (PieChart) view.findViewById(R.id.piechart);
        // "---" shows until loadPie sets data, and loadPie then clears the no-data text.
        pieChart.setNoDataText("---");
        pieChart.setNoDataTextColor(getResources().getColor(R.color.ctDarkvalue));

        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Log.e("VAL SELECTED", "Value: " + e.getY() + ", Coin: " + h.getX() + ", coin: " + list_pieKey.get(Math.round(h.getX())));

                // For a pie the highlight's x is the slice index in pieEntries. It equals the
                // list_pieKey index for every slice except the last when there are more than 18
                // keys. With 20 keys, index 5 gives list_pieKey.get(5), but index 17 would give
                // the 18th key, which the check below replaces with Other.
                Float pieIndex = h.getX();
                String selectedCoin = list_pieKey.get(Math.round(h.getX()));

                // the "Other" slice only exists when there are more than 18 entries
                if (pieIndex >= 17 && list_pieKey.size() > 18) {
                    selectedCoin = "Other";
                }

                Float selectedValue = e.getY();
                // Example: a value of 25 over a totSumPie of 200 gives 12.5, shown as 12.50 by the
                // two fraction digits set below.
                Float selectedPercentage = (selectedValue * 100) / totSumPie;

                // NumberFormat.getInstance gives the locale's plain number pattern, which has no
                // currency sign, so the output is grouped digits such as 1,234.50 in an English
                // locale. Currency.getInstance still throws if userCurrency is not a valid code.
                Currency curr = Currency.getInstance(userCurrency);
                NumberFormat currFormat = NumberFormat.getInstance();
                currFormat.setCurrency(curr);
                currFormat.setMaximumFractionDigits(2);
                currFormat.setMinimumFractionDigits(2);

                // The percentage is formatted first so it keeps two fraction digits. Only the
                // amount below gets up to eight in BTC mode, such as 0.01234567, and the minimum
                // of two still pads 0.5 to 0.50.
                String percString = currFormat.format(selectedPercentage) + getActivity().getApplicationContext().getResources().getText(R.string.percentage_symbol);

                if (((GV) getActivity().getApplication()).getShowChartsInBTC()) {
                    currFormat.setMaximumFractionDigits(8);
                }

                // Three lines hold the name, the amount and the percentage. The bold and 1.2x
                // spans run from 0 to the name's length, so only the name is enlarged.
                String centerString = selectedCoin + "\n" + currFormat.format(selectedValue) + "\n" + percString;

                final Spannable centerSpan = new SpannableString(centerString);
                centerSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, selectedCoin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                centerSpan.setSpan(new RelativeSizeSpan(1.2f), 0, selectedCoin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pieChart.setCenterText(centerSpan);
            }

            @Override
            public void onNothingSelected() {
                if (((GV) getActivity().getApplication()).getShowChartsInBTC()) {
                    pieChart.setCenterText("Value per\nCurrency\nin BTC");
                } else {
                    pieChart.setCenterText("Value per\nCurrency\nin " + userCurrency);
                }

                TextView tvSelTot = (TextView) getActivity().findViewById(R.id.selTotLbl);
                TextView tvSelCoin = (TextView) getActivity().findViewById(R.id.seCoinLbl);

                TextView tvSelCom = (TextView) getActivity().findViewById(R.id.selComLbl);
                TextView tvSelCur = (TextView) getActivity().findViewById(R.id.selCurLbl);

                ImageView borderSel = (ImageView) getActivity().findViewById(R.id.borderSel);

                tvSelTot.setVisibility(View.GONE);
                tvSelCoin.setVisibility(View.GONE);
                tvSelCur.setVisibility(View.GONE);
                tvSelCom.setVisibility(View.GONE);
                borderSel.setVisibility(View.GONE);
            }
        });

        LineChart lineChart = (LineChart) view.findViewById(R.id.linechart);
        lineChart.setNoDataText("---");
        lineChart.setNoDataTextColor(getResources().getColor(R.color.ctDarkvalue));

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The highlight's x is the entry's timestamp, and the loop finds its position in
                // the coins keys. The comparison widens the long key to float, the same conversion
                // made when the Entry was built, so a key matches its own entry's x. With no break
                // the last match wins. A highlight on a total zero-crossing point, whose x need
                // not be a coins key, leaves currIndex null and changes nothing.
                Integer currIndex = null;

                for (int i = 0; i < list_hisCoinsKey.size(); i++) {
                    if (list_hisCoinsKey.get(i).longValue() == h.getX()) {
                        currIndex = i;
                    }
                }

                if (currIndex != null) {
                    String strTotValue = "";
                    String strCoinsValue = "";
                    String strComsValue = "";
                    String strCurValue = "";

                    // One index serves all four value lists. get throws IndexOutOfBoundsException
                    // if a series holds fewer points than the coins series.
                    Float floatTotVal = list_hisTotValue.get(currIndex);
                    Float floatCoinsValue = list_hisCoinsValue.get(currIndex);
                    Float floatComsValue = list_hisComValue.get(currIndex);
                    Float floatCurValue = list_hisCurValue.get(currIndex);

                    Currency curr = Currency.getInstance(userCurrency);
                    NumberFormat formatCurrency = NumberFormat.getInstance();
                    formatCurrency.setCurrency(curr);
                    // The minimum is two digits in both modes and the maximum is six in BTC mode.
                    // Example: 0.12345678 shows as 0.123457, and 1500 shows as 1,500.00 in an
                    // English locale.
                    formatCurrency.setMinimumFractionDigits(2);

                    if (((GV) getActivity().getApplication()).getShowChartsInBTC()) {
                        formatCurrency.setMaximumFractionDigits(6);
                    } else {
                        formatCurrency.setMaximumFractionDigits(2);
                    }

                    strTotValue = formatCurrency.format(floatTotVal);
                    strCoinsValue = formatCurrency.format(floatCoinsValue);
                    strComsValue = formatCurrency.format(floatComsValue);
                    strCurValue = formatCurrency.format(floatCurValue);

                    TextView tvSelTot = (TextView) getActivity().findViewById(R.id.selTotLbl);
                    TextView tvSelCoin = (TextView) getActivity().findViewById(R.id.seCoinLbl);

                    TextView tvSelCom = (TextView) getActivity().findViewById(R.id.selComLbl);
                    TextView tvSelCur = (TextView) getActivity().findViewById(R.id.selCurLbl);

                    ImageView borderSel = (ImageView) getActivity().findViewById(R.id.borderSel);

                    tvSelTot.setText(strTotValue);
                    tvSelCoin.setText(strCoinsValue);
                    tvSelCom.setText(strComsValue);
                    tvSelCur.setText(strCurValue);

                    SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
                    Boolean isNightMode = spref.getBoolean("night_mode", false);

                    // The box drawable is re-chosen on each selection, so it follows night_mode as
                    // stored at that moment.
                    if (isNightMode) {
                        borderSel.setBackground(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.blue_button_night));
                    } else {
                        borderSel.setBackground(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.blue_button_white));
                    }

                    tvSelTot.setVisibility(View.VISIBLE);
                    tvSelCoin.setVisibility(View.VISIBLE);
                    tvSelCur.setVisibility(View.VISIBLE);
                    tvSelCom.setVisibility(View.VISIBLE);
                    borderSel.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected() {
                TextView tvSelTot = (TextView) getActivity().findViewById(R.id.selTotLbl);
                TextView tvSelCoin = (TextView) getActivity().findViewById(R.id.seCoinLbl);

                TextView tvSelCom = (TextView) getActivity().findViewById(R.id.selComLbl);
                TextView tvSelCur = (TextView) getActivity().findViewById(R.id.selCurLbl);

                ImageView borderSel = (ImageView) getActivity().findViewById(R.id.borderSel);

                tvSelTot.setVisibility(View.GONE);
                tvSelCoin.setVisibility(View.GONE);
                tvSelCur.setVisibility(View.GONE);
                tvSelCom.setVisibility(View.GONE);
                borderSel.setVisibility(View.GONE);
            }
        });

        // Marks the tab as not visible to the user when its view is created.
        setUserVisibleHint(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the stored reply whenever one exists, without a new request. loadPie skips
        // the animation if that reply is already the one charted.
        if (!"".equals(((GV) getActivity().getApplication()).getResponseSummary())) {
            loadPie();
        }

    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            String myResponseSummary = ((GV) getActivity().getApplication()).getResponseSummary();
            String myResponseChart = ((GV) getActivity().getApplication()).getResponseInCharts();

            if (!"".equals(myResponseSummary) && !myResponseSummary.equals(myResponseChart)) {
                loadPie();
            }

        }

    }

    private void loadJsonCharts() {
        // The request is sent only when a session is saved under "CTX". A missing or empty session
        // opens LoginActivity instead, and no reply callback runs.
        SharedPreferences prefApi = getActivity().getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        final String api = prefApi.getString("session", null);

        if (api != null && !"".equals(api)) {

            StringRequest request = new StringRequest(Request.Method.POST,
                    urlSummary,
                    onPostsLoaded,
                    onPostsError) {
                @Override
                protected Map<String, String> getParams() {

                    // getParams runs when Volley builds the request body, not when the request is
                    // queued, so the BTC and all-data flags are read at send time. api_key carries
                    // MD5.md5 of the session, not the session string.
                    String hash = MD5.md5(api);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("api_key", hash);

                    boolean btc = ((GV) getActivity().getApplication()).getShowChartsInBTC();
                    params.put("btc", String.valueOf(btc));

                    boolean all = ((GV) getActivity().getApplication()).getShowChartAllData();

                    // all is sent only when true, so by default the server sees no all parameter.
                    // Once zoomAll sets the flag, every later request, BTC switches included, asks
                    // for it.
                    if (all) {
                        params.put("all", "true");
                    }

                    return params;
                }
            };

            // Allows one retry. DefaultRetryPolicy adds the current timeout times the 1.0 backoff
            // before retrying, so the second attempt waits up to 14000 ms, about 21 s in all
            // before onPostsError runs.
            int socketTimeout = 7000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            request.setRetryPolicy(policy);
            requestQueue.add(request);

        } else {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * Stores the raw reply before anything else, so it is kept even without a view. Parsing and
     * drawing happen only when progressbarC is found in the activity, which means this fragment's
     * layout is attached.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // The screen may be gone by the time the reply arrives; nothing is then stored or shown.
            if (getActivity() == null) return;
            ((GV) getActivity().getApplication()).setResponseSummary(response);

            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarC);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);

                progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarZoom);
                progressBar.setVisibility(View.GONE);

                prepareNewData();
            }

        }
    };

    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(Tab1Fragment.class.getSimpleName(), error.toString());
            // Like a reply, an error is only shown while the fragment's view exists.
            if (getActivity() != null && getActivity().findViewById(R.id.progressbarC) != null) {
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarC);
                progressBar.setVisibility(View.GONE);

                progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarZoom);
                progressBar.setVisibility(View.GONE);

                showConnectionAlert();
            }
        }
    };

    /**
     * Parses the stored reply into SummaryJSON and branches on response_code as a string. "200"
     * saves the currency and update time and then draws. "403" opens LoginActivity. Any other code
     * hides both spinners and offers a retry.
     */
    private void prepareNewData() {

        String myResponse = ((GV) getActivity().getApplication()).getResponseSummary();

        // Malformed JSON makes fromJson throw JsonSyntaxException, which this method does not
        // catch. getSummaryData is read only in the 200 branch.
        SummaryJSON summaryJSON = gsonC.fromJson(myResponse, SummaryJSON.class);
        String response_code = summaryJSON.getResponse_code();

        if ("200".equals(response_code)) {
            userCurrency = summaryJSON.getSummaryData().getUser_currency();
            ((GV) getActivity().getApplication()).setUserCURRENCY(userCurrency);

            // timeUpdate is in seconds, and multiplying by 1000L gives the milliseconds Date
            // expects; for example, 1500000000 becomes 1500000000000.
            long unixDateUpdated = summaryJSON.getSummaryData().getTimeUpdate();
            String dateUpdated = DateFormat.format("MMM d, h:mm a", new Date(unixDateUpdated * 1000L)).toString();

            ((GV) getActivity().getApplication()).setDateOfUpdate(dateUpdated);

            loadPie();

        } else if ("403".equals(response_code)) {
            Intent i = new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
        } else {
            if (getActivity() != null) {
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarC);
                progressBar.setVisibility(View.GONE);

                progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarZoom);
                progressBar.setVisibility(View.GONE);

                showConnectionAlert();
            }
        }
    }

    private String summaryRes = "";
    private String responseInCharts = "";

    /**
     * Draws the pie from the stored reply and then starts the line chart through loadLine. Nothing
     * is drawn unless the BTC switch is found in the activity, meaning the layout is attached, and
     * the reply contains a pie object.
     */
    private void loadPie() {
        String responseSummary = ((GV) getActivity().getApplication()).getResponseSummary();
        // This local hides the field of the same name and is read only for the animation check
        // further down.
        String responseInCharts = ((GV) getActivity().getApplication()).getResponseInCharts();

        Button btcSwitch = (Button) getActivity().findViewById(R.id.curSwitchCBtn);

        if (btcSwitch != null) {
            userCurrency = ((GV) getActivity().getApplication()).getUserCURRENCY();
            Boolean showChartsInBTC = ((GV) getActivity().getApplication()).getShowChartsInBTC();

            // The switch shows the active mode: BTC with yellow styling, or the user's currency
            // code with blue styling.
            if (showChartsInBTC) {
                btcSwitch.setText(getActivity().getApplicationContext().getResources().getText(R.string.btc));
                btcSwitch.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBtcYellow));
                btcSwitch.setBackground(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.btc_button));
            } else {
                btcSwitch.setText(userCurrency);
                btcSwitch.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBlue));
                btcSwitch.setBackground(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.blue_button));
            }

            if (responseSummary.contains(",\"pie\":{")) {
                ((GV) getActivity().getApplication()).setJustLeftSettings(false);

                TextView updatedLbl = (TextView) getActivity().findViewById(R.id.dateUpdatedCLbl);
                updatedLbl.setText(((GV) getActivity().getApplication()).getDateOfUpdate());

                // pieStartIndex points at the comma of ,"pie":{ and adding 7 lands on its opening
                // brace, so the substring starts with {. The end starts at ,"historical":{ and
                // moves back to any of the other four markers that lies after the brace and before
                // the current end. The pie object therefore stops at whichever key follows it;
                // with pie, then details, then historical, the end becomes the details comma.
                int pieStartIndex = responseSummary.indexOf(",\"pie\":{");
                int pieStartIndexBracket = pieStartIndex + 7;

                int pieEndIndex = responseSummary.indexOf(",\"historical\":{");

                int tempIndex = responseSummary.indexOf(",\"details\":{");
                if (tempIndex > pieStartIndexBracket && pieEndIndex > tempIndex) {
                    pieEndIndex = tempIndex;
                }

                tempIndex = responseSummary.indexOf(",\"fiat_cur\":{");
                if (tempIndex > pieStartIndexBracket && pieEndIndex > tempIndex) {
                    pieEndIndex = tempIndex;
                }

                tempIndex = responseSummary.indexOf(",\"summary\":{");
                if (tempIndex > pieStartIndexBracket && pieEndIndex > tempIndex) {
                    pieEndIndex = tempIndex;
                }

                tempIndex = responseSummary.indexOf(",\"app_version\":");
                if (tempIndex > pieStartIndexBracket && pieEndIndex > tempIndex) {
                    pieEndIndex = tempIndex;
                }

                String pieResponse = responseSummary.substring(pieStartIndexBracket, pieEndIndex);

                Type pieType = new TypeToken<TreeMap<String, Float>>() {
                }.getType();
                // The TreeMap yields coin names in alphabetical order. The exchange sort below
                // then puts the larger value first, swapping keys and values together. Values
                // [3,5,4]: at i=0, 5 swaps in, giving [5,3,4]; at i=1, 4 swaps in, giving [5,4,3].
                TreeMap<String, Float> map = gsonC.fromJson(pieResponse, pieType);
                list_pieKey.clear();
                list_pieValue.clear();

                pieEntries.clear();

                for (Map.Entry<String, Float> entry : map.entrySet()) {
                    String keyPie = entry.getKey();
                    Float valPie = entry.getValue();

                    list_pieKey.add(keyPie);
                    list_pieValue.add(valPie);
                }

                for (int i = 0; i < list_pieKey.size(); i++) {

                    for (int j = i + 1; j < list_pieKey.size(); j++) {
                        if (list_pieValue.get(i) < list_pieValue.get(j)) {
                            Collections.swap(list_pieKey, i, j);
                            Collections.swap(list_pieValue, i, j);
                        }
                    }
                }

                Float otherValue = 0.0F;
                // totSumPie covers every key. The chart sizes slices from the entry values, whose
                // sum equals totSumPie once the Other entry is included, so the listener's
                // percentages match the slice sizes.
                totSumPie = 0.0F;

                for (int i = 0; i < list_pieKey.size(); i++) {
                    String currPieKey = list_pieKey.get(i);
                    Float currPieVal = list_pieValue.get(i);

                    totSumPie += currPieVal;

                    if (list_pieKey.size() <= 18) { // up to 18 slices, beyond that the rest goes into "Other"

                        pieEntries.add(new PieEntry(currPieVal, currPieKey));
                    } else {

                        if (i < 17) {
                            pieEntries.add(new PieEntry(currPieVal, currPieKey));
                        } else {
                            otherValue += currPieVal;
                        }
                    }

                }

                // Other goes last, at index 17, after the 17 largest slices, which is the index
                // the pie listener checks for.
                if (list_pieKey.size() > 18) {
                    pieEntries.add(new PieEntry(otherValue, "Other"));
                }

                PieDataSet pieDataSet = new PieDataSet(pieEntries, "");

                PieChart pieChart = (PieChart) getActivity().findViewById(R.id.piechart);
                pieChart.setNoDataText("");

                // This setColors overload resolves the colour resource ids through the Context.
                // Eighteen colours cover the maximum of 18 slices, so no colour repeats within one
                // pie.
                pieDataSet.setColors(new int[]{

                                R.color.pie1, R.color.pie2, R.color.pie3, R.color.pie4, R.color.pie5, R.color.pie6,
                                R.color.pie7, R.color.pie8, R.color.pie9, R.color.pie10, R.color.pie11, R.color.pie12,
                                R.color.pie13, R.color.pie14, R.color.pie15, R.color.pie16, R.color.pie17, R.color.pie18
                        }
                        , getActivity());

                pieDataSet.setSelectionShift(12f);

                pieDataSet.setDrawValues(false);

                pieChart.setDrawEntryLabels(false);

                // Animates only when the reply differs from the one setLineChart last recorded as
                // charted, so redraws of the same data from onResume or a tab switch do not replay
                // the animation.
                if (!responseInCharts.equals(responseSummary)) {
                    pieChart.animateX(500);
                }

                pieChart.setHoleRadius(60);
                pieChart.setTransparentCircleRadius(65);
                pieChart.setRotationAngle(30);
                pieChart.setRotationEnabled(false);

                pieChart.setMinOffset(4);

                pieChart.getDescription().setEnabled(false);

                // With no currency known yet, the centre shows the dot placeholder instead of a
                // caption.
                if (!"".equals(userCurrency)) {
                    if (showChartsInBTC) {
                        pieChart.setCenterText("Value per\nCurrency\nin BTC");
                    } else {
                        pieChart.setCenterText("Value per\nCurrency\nin " + userCurrency);
                    }
                } else {
                    pieChart.setCenterText("•••");
                }
                pieChart.setDrawCenterText(true);

                pieChart.setCenterTextTypeface(Typeface.SANS_SERIF);
                pieChart.setCenterTextSize(13);

                SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
                Boolean isNightMode = spref.getBoolean("night_mode", false);

                if (isNightMode) {
                    pieChart.setHoleColor(getResources().getColor(R.color.ctBackgroundNight));
                    pieChart.setNoDataTextColor(getResources().getColor(R.color.ctDategray));
                    pieChart.setCenterTextColor(getResources().getColor(R.color.ctWhitevalue));
                } else {
                    pieChart.setNoDataTextColor(getResources().getColor(R.color.ctDategray));
                    pieChart.setCenterTextColor(getResources().getColor(R.color.ctDarkvalue));
                }

                Legend legend = pieChart.getLegend();
                legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

                legend.setTypeface(Typeface.SANS_SERIF);
                legend.setTextSize(11);

                if (isNightMode) {
                    legend.setTextColor(getResources().getColor(R.color.ctDategray));
                } else {
                    legend.setTextColor(getResources().getColor(R.color.ctDategray));
                }

                legend.setForm(Legend.LegendForm.CIRCLE);

                legend.setXEntrySpace(14f);
                legend.setYEntrySpace(0f);
                legend.setYOffset(10f);

                legend.getCalculatedLineSizes();
                legend.setWordWrapEnabled(true);

                PieData data = new PieData(pieDataSet);
                pieChart.setData(data);
                pieChart.invalidate();

                // The line chart starts only after the pie has been given data, so a reply without
                // a pie object draws neither chart.
                loadLine();
            }
        }
    }

    private void loadLine() {
        // Copies the stored reply into summaryRes before the task starts, because TaskSortLine
        // parses that field off the main thread. responseInCharts is copied too, for
        // setLineChart's animation check. A new AsyncTask is created each time because an instance
        // can execute only once.
        summaryRes = ((GV) getActivity().getApplication()).getResponseSummary();
        responseInCharts = ((GV) getActivity().getApplication()).getResponseInCharts();

        if (summaryRes.contains("\"Coins\":{")) {

            TaskSortLine taskSortLine = new TaskSortLine();
            taskSortLine.execute();

        }
    }

    /**
     * The sign of the earliest total, set from TaskSortLine; zero counts as positive. It seeds the
     * sign of setLineChart's first segment.
     */
    private Boolean firstTotalValueIsPositive;

    private void setLineChart() {
        // One flag per segment: flag k is the sign of segment k. entriesTotalValuesTogether.size()
        // is the index of the segment being built, so the get calls below read the current
        // segment's sign, and each split appends the sign of the next segment.
        ArrayList<Boolean> totalValiesFlagsPosNeg = new ArrayList<>();
        totalValiesFlagsPosNeg.add(firstTotalValueIsPositive);

        ArrayList<ArrayList<Entry>> entriesTotalValuesTogether = new ArrayList<ArrayList<Entry>>();
        List<Entry> internalTotalList = new ArrayList<Entry>();

        Float zeroFloat = 0.0F;
        String zeroX = "";

        // Rounds a crossing x to whole seconds without grouping separators, so Float.parseFloat
        // can read the text back; a separator such as a comma would make parseFloat throw.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        nf.setGroupingUsed(false);

        // split the total line into segments at each sign change, adding the zero crossing point
        for (int i = 0; i < hisTotEntries.size(); i++) {

            // A crossing found on the previous step also opens the new segment, so neighbouring
            // segments share the point (x, 0) and their fills meet at zero.
            if (!"".equals(zeroX)) {
                internalTotalList.add(new Entry(Float.parseFloat(zeroX), zeroFloat));
                zeroX = "";
            }
            internalTotalList.add(new Entry(hisTotEntries.get(i).getX(), hisTotEntries.get(i).getY()));
            // The last point always closes the current segment; the branches below read i + 1 and
            // so run only for earlier points.
            if (i == hisTotEntries.size() - 1) {
                entriesTotalValuesTogether.add(new ArrayList<>(internalTotalList));
            } else {
                // A positive segment splits only when the next value is below zero, and a negative
                // one only when it is above zero, so a next value of exactly 0 does not start a
                // new segment.
                if (totalValiesFlagsPosNeg.get(entriesTotalValuesTogether.size()) == true && hisTotEntries.get(i + 1).getY() < 0
                        || i == hisTotEntries.size() - 1) {

                    Float yGap = Math.abs(hisTotEntries.get(i).getY() - hisTotEntries.get(i + 1).getY());
                    Float xGap = hisTotEntries.get(i + 1).getX() - hisTotEntries.get(i).getX();

                    Float yToZero = Math.abs(0 - hisTotEntries.get(i).getY());
                    // Linear interpolation to y = 0. From (100, 50) to (200, -50): yGap is 100,
                    // xGap is 100 and yToZero is 50, so incX = 50*100/100 = 50 and the crossing is
                    // at x = 150. yGap cannot be zero here because the two values lie on opposite
                    // sides of zero.
                    Float incX = (yToZero * xGap) / yGap;

                    zeroFloat = (incX) + hisTotEntries.get(i).getX();
                    zeroX = nf.format(zeroFloat);

                    // zeroFloat briefly holds the crossing x and is then set back to 0, so both
                    // entries built from zeroX get y = 0.
                    zeroFloat = 0.0F;

                    internalTotalList.add(new Entry(Float.parseFloat(zeroX), zeroFloat));

                    // A copy is stored because internalTotalList is cleared and refilled for the
                    // next segment.
                    entriesTotalValuesTogether.add(new ArrayList<>(internalTotalList));
                    totalValiesFlagsPosNeg.add(false);

                    internalTotalList.clear();

                } else if (totalValiesFlagsPosNeg.get(entriesTotalValuesTogether.size()) == false && hisTotEntries.get(i + 1).getY() > 0
                        || i == hisTotEntries.size() - 1) {

                    Float yGap = Math.abs(hisTotEntries.get(i).getY() - hisTotEntries.get(i + 1).getY());
                    Float xGap = hisTotEntries.get(i + 1).getX() - hisTotEntries.get(i).getX();

                    Float yToZero = Math.abs(0 - hisTotEntries.get(i).getY());
                    // Mirror of the branch above for a negative segment turning positive: from
                    // (100, -20) to (200, 60), incX = 20*100/80 = 25, so the crossing is at x =
                    // 125.
                    Float incX = (yToZero * xGap) / yGap;

                    zeroFloat = (incX) + hisTotEntries.get(i).getX();
                    zeroX = nf.format(zeroFloat);

                    zeroFloat = 0.0F;

                    internalTotalList.add(new Entry(Float.parseFloat(zeroX), zeroFloat));

                    entriesTotalValuesTogether.add(new ArrayList<>(internalTotalList));
                    totalValiesFlagsPosNeg.add(true);

                    internalTotalList.clear();
                }
            }

        }

        // One LineDataSet per total segment, all labelled Total. Index i here matches flag i,
        // which picks the segment's colour below.
        ArrayList listTotal = new ArrayList<LineDataSet>();

        LineDataSet lineDataSetCoins = new LineDataSet(hisCoinsEntries, "Coins");
        lineDataSetCoins.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineDataSet lineDataSetCur = new LineDataSet(hisCurEntries, "Currencies");
        lineDataSetCur.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineDataSet lineDataSetCom = new LineDataSet(hisComEntries, "Commodities");
        lineDataSetCom.setAxisDependency(YAxis.AxisDependency.RIGHT);

        ArrayList dataSets = new ArrayList<LineDataSet>();
        dataSets.add(lineDataSetCom);   //first added - first drawn
        dataSets.add(lineDataSetCur);   //last added - top layer
        dataSets.add(lineDataSetCoins);

        for (int i = 0; i < entriesTotalValuesTogether.size(); i++) {

            listTotal.add(new LineDataSet(entriesTotalValuesTogether.get(i), "Total"));
            ((LineDataSet) listTotal.get(i)).setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataSets.add(listTotal.get(i));
        }

        // If the layout is gone, this returns before any styling; the data sets built above are
        // dropped and responseInCharts stays unchanged.
        LineChart lineChart = (LineChart) getActivity().findViewById(R.id.linechart);

        if (lineChart == null) {
            return;
        }

        for (int i = 0; i < entriesTotalValuesTogether.size(); i++) {
            ((LineDataSet) listTotal.get(i)).setLineWidth(1f);
            ((LineDataSet) listTotal.get(i)).setValueFormatter(new NoZeroFormatter());
            ((LineDataSet) listTotal.get(i)).setDrawCircles(false);
            ((LineDataSet) listTotal.get(i)).setDrawFilled(true);
            ((LineDataSet) listTotal.get(i)).setFillAlpha(30);
            ((LineDataSet) listTotal.get(i)).setMode(LineDataSet.Mode.CUBIC_BEZIER);
            ((LineDataSet) listTotal.get(i)).setCubicIntensity(0.1f);
            ((LineDataSet) listTotal.get(i)).setHighLightColor(getResources().getColor(R.color.lineTot));
            ((LineDataSet) listTotal.get(i)).setDrawValues(false);


            // Segments flagged positive, zero included, use lineTot, and negative ones use
            // ctRedvalue, for both the line and the fill.
            if (totalValiesFlagsPosNeg.get(i)) {
                ((LineDataSet) listTotal.get(i)).setColor(getResources().getColor(R.color.lineTot));
                ((LineDataSet) listTotal.get(i)).setFillColor(getResources().getColor(R.color.lineTot));
            } else {
                ((LineDataSet) listTotal.get(i)).setColor(getResources().getColor(R.color.ctRedvalue));
                ((LineDataSet) listTotal.get(i)).setFillColor(getResources().getColor(R.color.ctRedvalue));
            }

        }

        lineDataSetCoins.setDrawValues(false);
        lineDataSetCur.setDrawValues(false);
        lineDataSetCom.setDrawValues(false);

        lineDataSetCoins.setValueFormatter(new NoZeroFormatter());
        lineDataSetCur.setValueFormatter(new NoZeroFormatter());
        lineDataSetCom.setValueFormatter(new NoZeroFormatter());

        lineDataSetCoins.setDrawCircles(false);
        lineDataSetCur.setDrawCircles(false);
        lineDataSetCom.setDrawCircles(false);

        lineDataSetCoins.setDrawFilled(true);
        lineDataSetCur.setDrawFilled(true);
        lineDataSetCom.setDrawFilled(true);

        lineDataSetCoins.setLineWidth(1f);
        lineDataSetCur.setLineWidth(1f);
        lineDataSetCom.setLineWidth(1f);

        lineDataSetCoins.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSetCoins.setCubicIntensity(0.1f);

        lineDataSetCur.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSetCur.setCubicIntensity(0.1f);

        lineDataSetCom.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSetCom.setCubicIntensity(0.1f);

        SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isNightMode = spref.getBoolean("night_mode", false);

        // Night mode uses a fill alpha of 15 for the three series and day mode uses 10; the totals
        // keep the 30 set above in both modes.
        if (isNightMode) {

            lineDataSetCoins.setColor(getResources().getColor(R.color.lineCoins));
            lineDataSetCur.setColor(getResources().getColor(R.color.lineCur));
            lineDataSetCom.setColor(getResources().getColor(R.color.lineCom));

            lineDataSetCoins.setFillColor(getResources().getColor(R.color.lineCoins));
            lineDataSetCur.setFillColor(getResources().getColor(R.color.lineCur));
            lineDataSetCom.setFillColor(getResources().getColor(R.color.lineCom));

            lineDataSetCoins.setFillAlpha(15);
            lineDataSetCur.setFillAlpha(15);
            lineDataSetCom.setFillAlpha(15);

            lineDataSetCoins.setHighLightColor(getResources().getColor(R.color.lineCoins));
            lineDataSetCur.setHighLightColor(getResources().getColor(R.color.lineCur));
            lineDataSetCom.setHighLightColor(getResources().getColor(R.color.lineCom));

            lineChart.getDescription().setTextColor(getResources().getColor(R.color.ctDategray));

            lineChart.getXAxis().setTextColor(getResources().getColor(R.color.ctDategray));

            lineChart.getAxisRight().setTextColor(getResources().getColor(R.color.ctDategray));
            lineChart.getAxisRight().setGridColor(getResources().getColor(R.color.ctDategray));
        } else {

            lineDataSetCoins.setColor(getResources().getColor(R.color.lineCoins));
            lineDataSetCur.setColor(getResources().getColor(R.color.lineCur));
            lineDataSetCom.setColor(getResources().getColor(R.color.lineCom));

            lineDataSetCoins.setFillColor(getResources().getColor(R.color.lineCoins));
            lineDataSetCur.setFillColor(getResources().getColor(R.color.lineCur));
            lineDataSetCom.setFillColor(getResources().getColor(R.color.lineCom));

            lineDataSetCoins.setFillAlpha(10);
            lineDataSetCur.setFillAlpha(10);
            lineDataSetCom.setFillAlpha(10);

            lineDataSetCoins.setHighLightColor(getResources().getColor(R.color.lineCoins));
            lineDataSetCur.setHighLightColor(getResources().getColor(R.color.lineCur));
            lineDataSetCom.setHighLightColor(getResources().getColor(R.color.lineCom));

            lineChart.getDescription().setTextColor(getResources().getColor(R.color.ctDategray));

            lineChart.getXAxis().setTextColor(getResources().getColor(R.color.ctDategray));

            lineChart.getAxisRight().setTextColor(getResources().getColor(R.color.ctDategray));
            lineChart.getAxisRight().setGridColor(getResources().getColor(R.color.ctDategray));
        }

        // Every data set is tied to the right axis, so the left axis has its labels, line and grid
        // turned off.
        lineChart.getAxisRight().setDrawGridLines(false);

        lineChart.getDescription().setText("Balance by Day");

        lineChart.getAxisLeft().setDrawLabels(false);
        lineChart.getAxisLeft().setDrawAxisLine(false);

        lineChart.getAxisRight().setDrawAxisLine(false);

        lineChart.getXAxis().setDrawLabels(true);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        lineChart.getXAxis().setDrawGridLines(false);

        lineChart.getAxisLeft().setDrawGridLines(false);

        lineChart.getXAxis().setDrawAxisLine(false);

        lineChart.setDrawBorders(false);

        lineChart.setExtraBottomOffset(32);
        lineChart.setMinOffset(4);

        // Fixing the right axis at 57 keeps the plot area the same width whatever the length of
        // the value labels.
        lineChart.getAxisRight().setMaxWidth(57);
        lineChart.getAxisRight().setMinWidth(57);

        lineChart.setDoubleTapToZoomEnabled(false);

        lineChart.setPinchZoom(true);

        // Touch, and with it highlighting and the selection labels, is turned on only when there
        // are more than 2 coin points.
        if (hisCoinsEntries.size() > 2) {
            lineChart.setTouchEnabled(true);
        } else {
            lineChart.setTouchEnabled(false);
        }
        // Refits the y range to the points in view while zoomed, so a 14-day view is not flattened
        // to the full history's range.
        lineChart.setAutoScaleMinMaxEnabled(true);

        Legend legendLine = lineChart.getLegend();
        legendLine.setEnabled(false);

        // This compares with the reply last charted before the next line records the current one,
        // after which setMenuVisibility and loadPie treat it as drawn.
        if (!responseInCharts.equals(summaryRes)) {
            lineChart.animateX(250);
        }

        ((GV) getActivity().getApplication()).setResponseInCharts(summaryRes);

        IAxisValueFormatter formatter = new DateValueFormatter();

        lineChart.getXAxis().setValueFormatter(formatter);

        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);

        // With exactly 366 coin points, the All button is given the blue_button look.
        if (list_hisCoinsKey.size() == 366) {
            Button btnZoomAll = (Button) getActivity().findViewById(R.id.zoomAllBtn);
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoomAll.setBackground(getResources().getDrawable(R.drawable.blue_button));
        }

        lineChart.invalidate();
    }

    /**
     * Axis x values are seconds. The cast to long happens before the multiply, so the product is
     * long milliseconds: 1500000000 seconds gives 1500000000000 ms, shown as dd/MM/yy.
     */
    private class DateValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return DateFormat.format("dd/MM/yy", new Date((long) value * 1000)).toString();
        }

    }

    /**
     * Formats a value with no fraction digits and returns an empty string for zero or negative
     * values. It is built per data set in setLineChart, so Currency.getInstance needs a valid
     * userCurrency at that point.
     */
    private class NoZeroFormatter implements IValueFormatter {
        private NumberFormat noZeroFormatter;

        NoZeroFormatter() {
            Currency currencyChart = Currency.getInstance(userCurrency);
            this.noZeroFormatter = NumberFormat.getInstance();

            noZeroFormatter.setCurrency(currencyChart);
            noZeroFormatter.setMaximumFractionDigits(0);
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            if (value > 0) {
                return noZeroFormatter.format(value);
            } else {
                return "";
            }
        }
    }

    /**
     * With more than 14 points, the x axis is zoomed by count/14 about the chart's right edge; 70
     * points give a factor of 5.0, so at full width about 14 points would span the view. With 14
     * or fewer, only the zoom(-1f, -1f) call is made. The button styles are then set by
     * night_mode.
     */
    private void zoom14d() {
        LineChart lineChart = (LineChart) getActivity().findViewById(R.id.linechart);
        Button btnZoom14d = (Button) getActivity().findViewById(R.id.zoom14dBtn);
        Button btnZoom2m = (Button) getActivity().findViewById(R.id.zoom2mBtn);
        Button btnZoom12m = (Button) getActivity().findViewById(R.id.zoom12mBtn);
        Button btnZoomAll = (Button) getActivity().findViewById(R.id.zoomAllBtn);

        if (list_hisCoinsKey.size() > 14) {
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0f);
            Float zoomXto = (list_hisCoinsKey.size() / 14.0F);

            lineChart.animateX(250);
            lineChart.zoom(zoomXto, 1f, lineChart.getRight(), 0f);
        } else {
            lineChart.animateX(250);
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0f);
        }

        SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isNightMode = spref.getBoolean("night_mode", false);

        if (isNightMode) {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctBackgroundNight));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBlue));
        } else {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctWhitevalue));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBlue));
        }

        btnZoom14d.setBackground(getResources().getDrawable(R.drawable.zoombot_on));
        btnZoom2m.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoom12m.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoomAll.setBackground(getResources().getDrawable(R.drawable.blue_button));
    }

    /**
     * Same as zoom14d with 60 as the span: 120 points give a factor of 2.0, and 60 or fewer points
     * take only the zoom(-1f, -1f) call.
     */
    private void zoom2m() {
        LineChart lineChart = (LineChart) getActivity().findViewById(R.id.linechart);
        Button btnZoom14d = (Button) getActivity().findViewById(R.id.zoom14dBtn);
        Button btnZoom2m = (Button) getActivity().findViewById(R.id.zoom2mBtn);
        Button btnZoom12m = (Button) getActivity().findViewById(R.id.zoom12mBtn);
        Button btnZoomAll = (Button) getActivity().findViewById(R.id.zoomAllBtn);

        if (list_hisCoinsKey.size() > 60) {
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0f);

            Float zoomXto = (list_hisCoinsKey.size() / 60.0F);

            lineChart.animateX(250);
            lineChart.zoom(zoomXto, 1f, lineChart.getRight(), 0f);
        } else {
            lineChart.animateX(250);
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0f);
        }

        SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isNightMode = spref.getBoolean("night_mode", false);

        if (isNightMode) {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctBackgroundNight));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBlue));
        } else {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctWhite));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBlue));
        }

        btnZoom14d.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoom2m.setBackground(getResources().getDrawable(R.drawable.zoombot_on));
        btnZoom12m.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoomAll.setBackground(getResources().getDrawable(R.drawable.blue_button));
    }

    /**
     * Same as zoom14d with 365 as the span: 730 points give a factor of 2.0, and a year or less
     * takes only the zoom(-1f, -1f) call.
     */
    private void zoom12m() {
        LineChart lineChart = (LineChart) getActivity().findViewById(R.id.linechart);
        Button btnZoom14d = (Button) getActivity().findViewById(R.id.zoom14dBtn);
        Button btnZoom2m = (Button) getActivity().findViewById(R.id.zoom2mBtn);
        Button btnZoom12m = (Button) getActivity().findViewById(R.id.zoom12mBtn);
        Button btnZoomAll = (Button) getActivity().findViewById(R.id.zoomAllBtn);

        if (list_hisCoinsKey.size() > 365) {
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0f);
            Float zoomXto = (list_hisCoinsKey.size() / 365.0F);

            lineChart.animateX(250);
            lineChart.zoom(zoomXto, 1f, lineChart.getRight(), 0f);
        } else {
            lineChart.animateX(250);
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0f);
        }

        SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isNightMode = spref.getBoolean("night_mode", false);

        if (isNightMode) {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctBackgroundNight));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBlue));
        } else {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctWhite));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBlue));
        }

        btnZoom14d.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoom2m.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoom12m.setBackground(getResources().getDrawable(R.drawable.zoombot_on));
        btnZoomAll.setBackground(getResources().getDrawable(R.drawable.blue_button));
    }

    /**
     * Makes the zoom(-1f, -1f) call for any count but animates only up to 120 points, then may
     * fetch the full history if about a year is loaded.
     */
    private void zoomAll() {
        LineChart lineChart = (LineChart) getActivity().findViewById(R.id.linechart);
        Button btnZoom14d = (Button) getActivity().findViewById(R.id.zoom14dBtn);
        Button btnZoom2m = (Button) getActivity().findViewById(R.id.zoom2mBtn);
        Button btnZoom12m = (Button) getActivity().findViewById(R.id.zoom12mBtn);
        Button btnZoomAll = (Button) getActivity().findViewById(R.id.zoomAllBtn);

        if (list_hisCoinsKey.size() > 120) {
            //no animate
        } else {
            lineChart.animateX(250);
        }

        lineChart.zoom(-1f, -1f, lineChart.getRight(), 0f);

        SharedPreferences spref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isNightMode = spref.getBoolean("night_mode", false);

        if (isNightMode) {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctBackgroundNight));
        } else {
            btnZoom14d.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom2m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoom12m.setTextColor(getResources().getColor(R.color.ctBlue));
            btnZoomAll.setTextColor(getResources().getColor(R.color.ctWhite));
        }

        btnZoom14d.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoom2m.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoom12m.setBackground(getResources().getDrawable(R.drawable.blue_button));
        btnZoomAll.setBackground(getResources().getDrawable(R.drawable.zoombot_on));

        boolean isAll = ((GV) getActivity().getApplication()).getShowChartAllData();

        // about one year of points loaded: fetch the full history
        if (list_hisCoinsKey.size() >= 354 && list_hisCoinsKey.size() <= 370) {
            ((GV) getActivity().getApplication()).setShowChartAllData(true);
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarZoom);
            progressBar.setVisibility(View.VISIBLE);

            loadJsonCharts();
        }
    }

    /**
     * Retry calls loadJsonCharts again with the current flags, and the other button only closes
     * the dialog. The button colours are set after create and show, because getButton returns a
     * button only once the dialog has been created.
     */
    private void showConnectionAlert() {

        AlertDialog.Builder builder;

        // The Material alert theme exists from API 21, so older devices get the default builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(getActivity().getString(R.string.connection_error))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadJsonCharts();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dialog = builder.create();
        dialog.show();

        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
    }

    /**
     * The series are parsed and sorted off the main thread into the task's own lists, which hide
     * the fragment's list fields of the same names. The chart on screen and its listeners keep
     * reading the fragment's lists until onPostExecute hands these over on the main thread and
     * draws the chart from them.
     */
    private class TaskSortLine extends AsyncTask<Void, Void, String> {

        private ArrayList<Long> list_hisCoinsKey = new ArrayList<Long>();
        private ArrayList<Float> list_hisCoinsValue = new ArrayList<Float>();
        private List<Entry> hisCoinsEntries = new ArrayList<>();
        private ArrayList<Long> list_hisCurKey = new ArrayList<Long>();
        private ArrayList<Float> list_hisCurValue = new ArrayList<Float>();
        private List<Entry> hisCurEntries = new ArrayList<>();
        private ArrayList<Long> list_hisComKey = new ArrayList<Long>();
        private ArrayList<Float> list_hisComValue = new ArrayList<Float>();
        private List<Entry> hisComEntries = new ArrayList<>();
        private ArrayList<Long> list_hisTotKey = new ArrayList<Long>();
        private ArrayList<Float> list_hisTotValue = new ArrayList<Float>();
        private List<Entry> hisTotEntries = new ArrayList<>();
        private Boolean firstTotalValueIsPositive;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Reads summaryRes, which loadLine set on the main thread before execute, so the text
            // parsed here is the same text loadLine checked for a Coins object.
            if (summaryRes.contains("\"Coins\":{")) {

                int startIndexCoin = summaryRes.indexOf("\"Coins\":{");
                // Adding 8 moves from the quote of "Coins":{ to its brace. The default end is the
                // first "}}, in the whole reply plus 2, which keeps the closing quote and brace.
                // It moves back to the comma before any of the other three series that lies after
                // the brace and before that end, so Coins stops at whichever series follows it.
                int startIndexBracket = startIndexCoin + 8;

                int endIndexCoin = summaryRes.indexOf("\"}},") + 2;

                int tempIndex = summaryRes.indexOf(",\"Currencies\":{");

                if (tempIndex > startIndexBracket && endIndexCoin > tempIndex) {
                    endIndexCoin = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Commodities\":{");

                if (tempIndex > startIndexBracket && endIndexCoin > tempIndex) {
                    endIndexCoin = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Total\":{");

                if (tempIndex > startIndexBracket && endIndexCoin > tempIndex) {
                    endIndexCoin = tempIndex;
                }

                String lineResponseCoins = summaryRes.substring(startIndexBracket, endIndexCoin);

                /// Currency =============

                int startIndexCur = summaryRes.indexOf("\"Currencies\":{");
                // Adding 13 lands on the brace of "Currencies":{, as 14 does for "Commodities":{
                // and 8 for "Total":{. Each end is narrowed the same way against the other three
                // series.
                int startIndexBracketCur = startIndexCur + 13;

                int endIndexCur = summaryRes.indexOf("\"}},") + 2;

                tempIndex = summaryRes.indexOf(",\"Commodities\":{");

                if (tempIndex > startIndexBracketCur && endIndexCur > tempIndex) {
                    endIndexCur = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Coins\":{");

                if (tempIndex > startIndexBracketCur && endIndexCur > tempIndex) {
                    endIndexCur = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Total\":{");

                if (tempIndex > startIndexBracketCur && endIndexCur > tempIndex) {
                    endIndexCur = tempIndex;
                }

                String lineResponseCur = summaryRes.substring(startIndexBracketCur, endIndexCur);

                /// Commodity =============

                int startIndexCom = summaryRes.indexOf("\"Commodities\":{");
                int startIndexBracketCom = startIndexCom + 14;

                int endIndexCom = summaryRes.indexOf("\"}},") + 2;

                tempIndex = summaryRes.indexOf(",\"Coins\":{");

                if (tempIndex > startIndexBracketCom && endIndexCom > tempIndex) {
                    endIndexCom = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Currencies\":{");

                if (tempIndex > startIndexBracketCom && endIndexCom > tempIndex) {
                    endIndexCom = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Total\":{");

                if (tempIndex > startIndexBracketCom && endIndexCom > tempIndex) {
                    endIndexCom = tempIndex;
                }

                String lineResponseCom = summaryRes.substring(startIndexBracketCom, endIndexCom);

                ////TOTAL

                int startIndexTotal = summaryRes.indexOf("\"Total\":{");
                int startIndexBracketTotal = startIndexTotal + 8;

                int endIndexTotal = summaryRes.indexOf("\"}},") + 2;

                tempIndex = summaryRes.indexOf(",\"Coins\":{");

                if (tempIndex > startIndexBracketTotal && endIndexTotal > tempIndex) {
                    endIndexTotal = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Currencies\":{");

                if (tempIndex > startIndexBracketTotal && endIndexTotal > tempIndex) {
                    endIndexTotal = tempIndex;
                }

                tempIndex = summaryRes.indexOf(",\"Commodities\":{");

                if (tempIndex > startIndexBracketTotal && endIndexTotal > tempIndex) {
                    endIndexTotal = tempIndex;
                }

                String lineResponseTotal = summaryRes.substring(startIndexBracketTotal, endIndexTotal);

                /////////////////// Start COINS //////////////
                Type lineCoins = new TypeToken<TreeMap<Long, Float>>() {
                }.getType();

                // Gson turns the JSON object names into Long keys and the values into Float, and
                // the TreeMap returns them in ascending key order.
                TreeMap<Long, Float> mapCoins = gsonC.fromJson(lineResponseCoins, lineCoins);

                list_hisCoinsKey.clear();
                list_hisCoinsValue.clear();
                hisCoinsEntries.clear();

                for (Map.Entry<Long, Float> entry : mapCoins.entrySet()) {
                    Long keyLongCoins = entry.getKey();
                    Float valLogCoins = entry.getValue();

                    list_hisCoinsKey.add(keyLongCoins);
                    list_hisCoinsValue.add(valLogCoins);
                }

                Log.d("POINTS TOTAL", String.valueOf(list_hisCoinsKey.size()));

                Type lineCur = new TypeToken<TreeMap<Long, Float>>() {
                }.getType();

                TreeMap<Long, Float> mapCur = gsonC.fromJson(lineResponseCur, lineCur);
                list_hisCurKey.clear();
                list_hisCurValue.clear();
                hisCurEntries.clear();

                for (Map.Entry<Long, Float> entry : mapCur.entrySet()) {
                    Long keyLongCur = entry.getKey();
                    Float valLogCur = entry.getValue();

                    list_hisCurKey.add(keyLongCur);
                    list_hisCurValue.add(valLogCur);
                }

                Type lineCom = new TypeToken<TreeMap<Long, Float>>() {
                }.getType();

                TreeMap<Long, Float> mapCom = gsonC.fromJson(lineResponseCom, lineCom);
                list_hisComKey.clear();
                list_hisComValue.clear();
                hisComEntries.clear();

                for (Map.Entry<Long, Float> entry : mapCom.entrySet()) {
                    Long keyLongCom = entry.getKey();
                    Float valLogCom = entry.getValue();

                    list_hisComKey.add(keyLongCom);
                    list_hisComValue.add(valLogCom);
                }

                Type lineTotal = new TypeToken<TreeMap<Long, Float>>() {
                }.getType();

                TreeMap<Long, Float> mapTotal = gsonC.fromJson(lineResponseTotal, lineTotal);
                list_hisTotKey.clear();
                list_hisTotValue.clear();
                hisTotEntries.clear();

                for (Map.Entry<Long, Float> entry : mapTotal.entrySet()) {
                    Long keyLongTot = entry.getKey();
                    Float valLogTot = entry.getValue();

                    list_hisTotKey.add(keyLongTot);
                    list_hisTotValue.add(valLogTot);
                }

                // sort by timestamp
                for (int i = 0; i < list_hisCoinsKey.size(); i++) {

                    // Exchange sort on the keys, swapping values in step so each pair stays
                    // together. With n points it makes n(n-1)/2 comparisons, which is 66,795 for
                    // 366 points.
                    for (int j = i + 1; j < list_hisCoinsKey.size(); j++) {
                        if (list_hisCoinsKey.get(i) > (list_hisCoinsKey.get(j))) {
                            Collections.swap(list_hisCoinsKey, i, j);
                            Collections.swap(list_hisCoinsValue, i, j);
                        }
                    }
                }

                // build chart entries
                for (int i = 0; i < list_hisCoinsKey.size(); i++) {
                    Long currXcoins = list_hisCoinsKey.get(i);
                    Float currYcoins = list_hisCoinsValue.get(i);

                    hisCoinsEntries.add(new Entry(currXcoins, currYcoins));
                }

                // sort by timestamp
                for (int i = 0; i < list_hisCurKey.size(); i++) {

                    for (int j = i + 1; j < list_hisCurKey.size(); j++) {
                        if (list_hisCurKey.get(i) > (list_hisCurKey.get(j))) {
                            Collections.swap(list_hisCurKey, i, j);
                            Collections.swap(list_hisCurValue, i, j);
                        }
                    }
                }

                // build chart entries
                for (int i = 0; i < list_hisCurKey.size(); i++) {
                    Long currXcoins = list_hisCurKey.get(i);
                    Float currYcoins = list_hisCurValue.get(i);

                    hisCurEntries.add(new Entry(currXcoins, currYcoins));
                }

                // sort by timestamp
                for (int i = 0; i < list_hisComKey.size(); i++) {

                    for (int j = i + 1; j < list_hisComKey.size(); j++) {
                        if (list_hisComKey.get(i) > (list_hisComKey.get(j))) {
                            Collections.swap(list_hisComKey, i, j);
                            Collections.swap(list_hisComValue, i, j);
                        }
                    }
                }

                // build chart entries
                for (int i = 0; i < list_hisComKey.size(); i++) {
                    Long currXcoins = list_hisComKey.get(i);
                    Float currYcoins = list_hisComValue.get(i);

                    hisComEntries.add(new Entry(currXcoins, currYcoins));
                }

                // sort by timestamp
                for (int i = 0; i < list_hisTotKey.size(); i++) {

                    for (int j = i + 1; j < list_hisTotKey.size(); j++) {
                        if (list_hisTotKey.get(i) > (list_hisTotKey.get(j))) {
                            Collections.swap(list_hisTotKey, i, j);
                            Collections.swap(list_hisTotValue, i, j);
                        }
                    }
                }

                // Reads the earliest total after sorting, so the Total series must hold at least
                // one point; a value of 0 counts as positive.
                firstTotalValueIsPositive = list_hisTotValue.get(0) >= 0 ? true : false;

                // build chart entries
                for (int i = 0; i < list_hisTotKey.size(); i++) {
                    Long currXcoins = list_hisTotKey.get(i);
                    Float currYcoins = list_hisTotValue.get(i);

                    hisTotEntries.add(new Entry(currXcoins, currYcoins));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The fragment keeps its previous series unless all four parsed series have points.
            // When they do, the fields are replaced by reference on the main thread and the chart
            // is redrawn. A reply without a Coins object leaves every list empty and changes
            // nothing.
            if (hisCoinsEntries.size() > 0
                    && hisCurEntries.size() > 0
                    && hisComEntries.size() > 0
                    && hisTotEntries.size() > 0) {

                Tab3Fragment.this.list_hisCoinsKey = list_hisCoinsKey;
                Tab3Fragment.this.list_hisCoinsValue = list_hisCoinsValue;
                Tab3Fragment.this.hisCoinsEntries = hisCoinsEntries;
                Tab3Fragment.this.list_hisCurKey = list_hisCurKey;
                Tab3Fragment.this.list_hisCurValue = list_hisCurValue;
                Tab3Fragment.this.hisCurEntries = hisCurEntries;
                Tab3Fragment.this.list_hisComKey = list_hisComKey;
                Tab3Fragment.this.list_hisComValue = list_hisComValue;
                Tab3Fragment.this.hisComEntries = hisComEntries;
                Tab3Fragment.this.list_hisTotKey = list_hisTotKey;
                Tab3Fragment.this.list_hisTotValue = list_hisTotValue;
                Tab3Fragment.this.hisTotEntries = hisTotEntries;
                Tab3Fragment.this.firstTotalValueIsPositive = firstTotalValueIsPositive;
                setLineChart();
            }
        }
    }

    /**
     * Started by the BTC switch, this runs LoadGainsJSON and then LoadBalanceJSON, in that order,
     * on a background thread.
     */
    private class TaskReloadFromC extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // getActivity is read on the background thread and returns null if the fragment has
            // been detached by then.
            LoadGainsJSON loadGainsJSON = new LoadGainsJSON(getActivity());
            loadGainsJSON.loadJsonGains();

            LoadBalanceJSON loadBalanceJSON = new LoadBalanceJSON(getActivity());
            loadBalanceJSON.loadJsonBalace();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }
}
