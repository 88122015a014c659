/*
 * Shows one coin's detail screen. On creation it reads the coin symbol, image flag and
 * cost-per-unit values from the launching intent, then posts the user's currency and the coin to a
 * history endpoint with Volley. A 200 reply fills the price, volume and 1/7/30-day change labels.
 * Its two history maps (currency and BTC, keyed by unix seconds) are cut out of the raw text,
 * parsed into parallel key/value lists and turned into chart entries by a background task, which
 * then draws an MPAndroidChart line chart. The zoom buttons rescale that chart by entry count, and
 * the alert bell is rechecked on every resume and whenever a local "alertsSyncDone" broadcast
 * reports success.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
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
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The history lists below are filled on the main thread by loadTH, read and turned into entries by
 * TaskSortTH, and read again by the chart handlers. A reload therefore clears them before
 * refilling them.
 */
public class CoinDetailsActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and used both for the whole reply and for the two history maps cut
     * out of it.
     */
    private Gson gsonTH;
    private String selectedCoin;
    private String hasImage;
    /**
     * Read with Bundle.getFloat, which gives 0 when the key is absent. A zero value turns off both
     * the cost label and the cost line on the chart.
     */
    private Float cpuValue;
    private String cpuFormatted;
    private RequestQueue requestQueue;
    /**
     * Parallel lists: index i of the key list and index i of the value list describe the same
     * point. Keys are unix seconds. TaskSortTH keeps them aligned by swapping both lists together.
     */
    private ArrayList<Long> list_curKey = new ArrayList<Long>();
    private ArrayList<Float> list_curValue = new ArrayList<Float>();
    /**
     * Besides feeding the chart, its size decides whether touch is enabled and whether the CPU
     * line is drawn.
     */
    private List<Entry> curEntries = new ArrayList<>();
    /**
     * Same parallel layout as the currency lists. The long-press handler searches these keys to
     * find the index it then uses in all four lists.
     */
    private ArrayList<Long> list_btcKey = new ArrayList<Long>();
    private ArrayList<Float> list_btcValue = new ArrayList<Float>();
    private List<Entry> btcEntries = new ArrayList<>();
    /**
     * Gets one point per currency point, all at height cpuValue, so it draws as a flat line across
     * the chart.
     */
    private List<Entry> cpuEntries = new ArrayList<>();
    private Integer displayWidth = 0;
    private String userCurrency = "";
    /**
     * Both stay null until a 200 reply sets them, and goToAlerts does nothing while either is
     * null.
     */
    private Double coinPriceCur = null, coinPriceBtc = null;
    private String coinUrl = "";
    private static final String urlTH = "https://tracker-api.example/app/android/v4/android_coins_history.php";
    /**
     * Holds the activity itself so the background alert sync can be given a Context.
     */
    private Activity context;
    /**
     * Set true by onRestart and read, then reset, by closeTH.
     */
    private Boolean restarted = false;

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the screen is in
     * the foreground.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("SYNCDONE");
            // Any SYNCDONE value other than "true", including a missing extra, leaves the bell as
            // it is.
            if ("true".equals(message)) {
                checkCoinHasAlertsOn();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Theme - check and load dark mode
        SharedPreferences sharedPreferences = getSharedPreferences("CT", MODE_PRIVATE);
        // The theme is chosen before super.onCreate and setContentView so that the inflated views
        // use it.
        Boolean nightModeFlag = sharedPreferences.getBoolean("night_mode", false);
        if (nightModeFlag) {
            setTheme(R.style.DarkTheme);
        }

        super.onCreate(savedInstanceState);
        restarted = false;

        // The caller must supply SELECTED_COIN, because the image URL, the title label and the
        // request all use it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedCoin = extras.getString("SELECTED_COIN");
            hasImage = extras.getString("HAS_IMAGE");
            cpuValue = extras.getFloat("COSTPU_VALUE");
            cpuFormatted = extras.getString("COSTPU_FORMATTED");
        }

        setContentView(R.layout.activity_coin_details);
        context = this;

        displayWidth = ((GV) this.getApplication()).getDisplayWidth();

        // Displays user currency
        userCurrency = ((GV) this.getApplication()).getUserCURRENCY();
        TextView priceCurTitTHLbl = (TextView) this.findViewById(R.id.priceCurTitTHLbl);
        TextView minicurtit = (TextView) this.findViewById(R.id.minicurtit);
        // An empty or missing currency falls back to "USD" before it is used, both as the label
        // text and as the ISO code given to Currency.getInstance.
        if ("".equals(userCurrency) || userCurrency == null) userCurrency = "USD";
        priceCurTitTHLbl.setText("Price in " + userCurrency);
        minicurtit.setText(userCurrency);

        // Coin image
        ImageView coinImgTHView = (ImageView) findViewById(R.id.iconImgTH);
        // The icon URL is built from the lowercased symbol. It is loaded only when HAS_IMAGE is
        // exactly "1"; any other value, null included, shows the bundled placeholder.
        String logoCoinUrl = "https://tracker-web.example/img/coins/ios/" + selectedCoin.toLowerCase() + ".png";
        if ("1".equals(hasImage)) {
            Glide.with(this).load(logoCoinUrl).into(coinImgTHView);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.no_coinicon);
            coinImgTHView.setImageDrawable(drawable);
        }

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        GsonBuilder builder = new GsonBuilder();

        // format dates
        builder.setDateFormat("M/d/yy hh:mm a");
        // Lenient parsing accepts loosely formed JSON. The date pattern applies to any Date fields
        // that this Gson instance deserialises.
        gsonTH = builder.setLenient().create();

        // hide the progressbar at first
        ProgressBar progressbarTH = (ProgressBar) findViewById(R.id.progressbarTH);
        // The bar stays hidden until loadJsonTH shows it for the request.
        progressbarTH.setVisibility(View.GONE);

        LineChart chart = (LineChart) findViewById(R.id.linechartTH);
        chart.setNoDataText("---");
        chart.setNoDataTextColor(getResources().getColor(R.color.ctDarkvalue));

        // Show values on long press event
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            // h.getX() is the x of the highlighted point, in unix seconds. The loop keeps the last
            // BTC key equal to it, and if nothing matches the label is left unchanged. The same
            // index is then read from the currency lists, so the two histories are treated as
            // aligned by position.
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                // find key index of the selected value
                Integer idx = null;
                for (int i=0; i < list_btcKey.size(); i++) {
                    if (list_btcKey.get(i) == h.getX()) idx = i;
                }

                if (idx != null){
                    // get both selected BTC and CUR value
                    Float valueBtc = list_btcValue.get(idx);
                    Float valueCur = list_curValue.get(idx);
                    Long keyUnixDate = list_curKey.get(idx);

                    // Keys are seconds and Date takes milliseconds, so 1500000000 becomes
                    // 1500000000000.
                    String dateFormatted = DateFormat.format("MMM d, yy", new Date(keyUnixDate * 1000L)).toString();

                    Currency currency = Currency.getInstance(userCurrency);
                    NumberFormat selectedCurFormatter = NumberFormat.getCurrencyInstance();
                    selectedCurFormatter.setCurrency(currency);
                    selectedCurFormatter.setMinimumFractionDigits(2);
                    selectedCurFormatter.setMaximumFractionDigits(2);
                    // Fixed at two decimals with the user's currency symbol; 1234.5 is shown as
                    // 1234.50, with grouping set by the device locale.
                    String selectedCurFormatted = selectedCurFormatter.format(valueCur);

                    NumberFormat selectedBtcFormatter = NumberFormat.getInstance();
                    selectedBtcFormatter.setCurrency(currency);
                    selectedBtcFormatter.setMinimumFractionDigits(6);
                    selectedBtcFormatter.setMaximumFractionDigits(6);
                    // Fixed at six decimals, so a BTC value of 0.00012 is shown as 0.000120.
                    String selectedBtcFormatted = selectedBtcFormatter.format(valueBtc);
                    String label = selectedCurFormatted + " • " + selectedBtcFormatted + " BTC (" + dateFormatted + ")";

                    TextView selectedValueTHLbl = (TextView) findViewById(R.id.selectedValueTHLbl);
                    selectedValueTHLbl.setText(label);
                }
            }

            // Runs when the highlight is cleared, and empties the value label so no stale day
            // stays on screen.
            @Override public void onNothingSelected() {
                TextView selectedValueTHLbl = (TextView) findViewById(R.id.selectedValueTHLbl);
                selectedValueTHLbl.setText("");
            }
        });

        // zoom buttons
        Button zoom14dTHBtn = (Button) findViewById(R.id.zoom14dTHBtn);
        // Each button runs the matching zoom method, which both rescales the chart and restyles
        // all four buttons.
        zoom14dTHBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { zoom14d(); }
        });
        Button zoom2mTHBtn = (Button) findViewById(R.id.zoom2mTHBtn);
        zoom2mTHBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { zoom2m(); }
        });
        Button zoom12mTHBtn = (Button) findViewById(R.id.zoom12mTHBtn);
        zoom12mTHBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { zoom12m(); }
        });
        Button zoomAllTHBtn = (Button) findViewById(R.id.zoomAllTHBtn);
        zoomAllTHBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { zoomAll(); }
        });

        // Start
        loadJsonTH();
    }

    @Override
    public void onResume() {
        // Rereads the stored alert lists on every return to the foreground, so the bell matches
        // the current preferences.
        super.onResume();

        ((GV)getApplication()).setGoodTouchID(true);

        // display alerts status
        checkCoinHasAlertsOn();

        // start listening for alerts sync receiver
        LocalBroadcastManager.getInstance(this).registerReceiver((syncReceiver),
                new IntentFilter("alertsSyncDone")
        );
    }

    // The queue's threads end with the screen; each opening makes its own queue.
    @Override
    protected void onDestroy() {
        // The queue is created in onCreate, so stopping it here ends this screen's request
        // threads.
        super.onDestroy();
        requestQueue.stop();
    }

    @Override
    protected void onRestart() {
        // The flag set here changes what closeTH passes to setGoodTouchID.
        super.onRestart();
        ((GV)getApplication()).setGoodTouchID(false);
        restarted = true;
    }

    @Override
    public void onPause() {
        // Unregistering here balances the registration in onResume.
        super.onPause();

        // stop listening for sync
        LocalBroadcastManager.getInstance(this).unregisterReceiver((syncReceiver));
        super.onPause();
    }

    /**
     * If the screen came back through onRestart, it passes false and clears the flag; otherwise it
     * passes true. Either way it then finishes.
     */
    public void closeTH(View v) {
        if (!restarted) ((GV)getApplication()).setGoodTouchID(true);
        else {
            ((GV)getApplication()).setGoodTouchID(false);
            restarted = false;
        }
        finish();
    }

    public void goToAlerts(View v) {
        // Alerts need both prices from a loaded reply; before the first 200 response a tap does
        // nothing.
        if (coinPriceCur != null && coinPriceBtc != null) {
            Intent goToAlerts = new Intent(this, AlertsActivity.class);
            Bundle b = new Bundle();
            b.putString("SELECTED_COIN", selectedCoin);
            b.putString("HAS_IMAGE", hasImage);
            b.putDouble("SELECTED_COIN_PRICE_CUR", coinPriceCur);
            b.putDouble("SELECTED_COIN_PRICE_BTC", coinPriceBtc);
            goToAlerts.putExtras(b);
            startActivity(goToAlerts);
        }
    }

    /**
     * Only the symbol and the image flag are passed; no prices are needed to open the calculator.
     */
    public void goToCalculator(View v) {
        Intent goToCalc = new Intent(this, CalculatorActivity.class);
        Bundle b = new Bundle();
        b.putString("SELECTED_COIN", selectedCoin);
        b.putString("HAS_IMAGE", hasImage);
        goToCalc.putExtras(b);
        startActivity(goToCalc);
    }

    // -----------------------------------------------------------------------------------------------------
    //  CoinDetails
    // -----------------------------------------------------------------------------------------------------

    // VOLLEY - Handle response in a listener
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            // find progressbar id
            ProgressBar progressbarTH = (ProgressBar) findViewById(R.id.progressbarTH);
            // Parsing happens only while the progress bar can be found in the current layout.
            if (progressbarTH != null) {
                progressbarTH.setVisibility(View.GONE);

                // Parse JSON
                loadTH(response);
            }
        }
    };

    // VOLLEY - Handle error
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        // A network failure or timeout hides the bar and opens the retry dialog.
        @Override
        public void onErrorResponse(VolleyError error) {
            // find progressbar id
            ProgressBar progressbarTH = (ProgressBar) findViewById(R.id.progressbarTH);
            if (progressbarTH != null) {
                progressbarTH.setVisibility(View.GONE);
                showConnectionAlert();
            }
        }
    };

    /**
     * Sets the title to the symbol and queues a POST. Volley sends the getParams map (currency and
     * coin) as the form body, and the reply arrives in onPostsLoaded or onPostsError.
     */
    private void loadJsonTH() {
        TextView coinTHName = (TextView) findViewById(R.id.coinTHLbl);
        coinTHName.setText(selectedCoin);

        // Request a string response from the provided URL
        StringRequest postsRequest = new StringRequest(Request.Method.POST, urlTH, onPostsLoaded, onPostsError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("currency", userCurrency);
                params.put("coin", selectedCoin);
                return params;
            }
        };

        // find progressbar id
        ProgressBar progressbarTH = (ProgressBar) findViewById(R.id.progressbarTH);
        if (progressbarTH != null) {
            progressbarTH.setVisibility(View.VISIBLE);
        }

        // Set the timeout in milliseconds and the retry policy
        int socketTimeout = 8000; // 8 seconds
        // One retry is allowed. With a backoff multiplier of 1, Volley adds the current timeout to
        // itself, so the retry waits 8000 + 8000 = 16000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        postsRequest.setRetryPolicy(policy);

        // Add the request to the queue
        requestQueue.add(postsRequest);
    }

    // VOLLEY - handle API response - parse JSON and display coin information
    private void loadTH(String responseText) {

        // The response code is compared as the string "200". Any other value opens the connection
        // dialog and leaves the previous labels and chart untouched.
        CoinJSON jsonResponse = gsonTH.fromJson(responseText, CoinJSON.class);

        // check response code
        if ("200".equals(jsonResponse.getResponse_code())) {

            // page last loaded
            Calendar cal = Calendar.getInstance();
            // The device's current time is shown as the moment of the last successful load.
            CharSequence lastSync = DateFormat.format("MMM d, h:mm a", cal.getTime());
            TextView dateUpdatedTHLbl = (TextView) findViewById(R.id.dateUpdatedTHLbl);
            dateUpdatedTHLbl.setText(lastSync);

            // display coin information
            TextView coinNameTHLbl = (TextView) findViewById(R.id.coinNameTHLbl);
            TextView coinURLTHLbl = (TextView) findViewById(R.id.coinURLTHLbl);
            TextView change1dTHLbl = (TextView) findViewById(R.id.change1dTHLbl);
            TextView change7dTHLbl = (TextView) findViewById(R.id.change7dTHLbl);
            TextView change30dTHLbl = (TextView) findViewById(R.id.change30dTHLbl);
            TextView priceBtcTHLbl = (TextView) findViewById(R.id.priceBtcTHLbl);
            TextView priceCurTHLbl = (TextView) findViewById(R.id.priceCurTHLbl);
            TextView cpuTHLbl = (TextView) findViewById(R.id.cpuTHLbl);
            TextView volumeBtcTHLbl = (TextView) findViewById(R.id.volumeBtcTHLbl);

            // cost per unit
            if (cpuFormatted != null && !"".equals(cpuFormatted) && cpuValue != 0) {
                String costPerUnitLabel;
                // In BTC mode the same formatted value gets a BTC suffix and the BTC yellow,
                // matching the right-axis BTC line.
                if (((GV)this.getApplication()).getShowGainsInBTC()) {
                    costPerUnitLabel = getText(R.string.cost_per_unit) + ": " + cpuFormatted + " " + getText(R.string.btc);
                    cpuTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctBtcYellow));
                } else {
                    costPerUnitLabel = getText(R.string.cost_per_unit) + ": " + cpuFormatted;
                    cpuTHLbl.setTextColor(ContextCompat.getColor(this, R.color.lineTot));
                }
                cpuTHLbl.setText(costPerUnitLabel);
            }

            // coin name & url
            coinNameTHLbl.setText(jsonResponse.getCoin_name());
            coinUrl = jsonResponse.getUrl();
            if (!"".equals(coinUrl) && coinUrl != null) {
                coinNameTHLbl.setTextColor(ContextCompat.getColor(this, R.color.lineTot));
                coinURLTHLbl.setText(coinUrl.replace("http://", "").replace("https://", ""));
                final Uri uri = Uri.parse(coinUrl);
                final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                coinNameTHLbl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(launchBrowser);
                    }
                });
                coinURLTHLbl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(launchBrowser);
                    }
                });
            } else {
                coinURLTHLbl.setText("");
            }

            // Formatters
            Currency currency = Currency.getInstance(userCurrency);

            // 4 decimals for the price in currency
            NumberFormat priceCurFormatter = NumberFormat.getCurrencyInstance();
            priceCurFormatter.setCurrency(currency);
            priceCurFormatter.setMaximumFractionDigits(4);
            priceCurFormatter.setMinimumFractionDigits(4);

            // 2dp for 1, 7, 30d %
            NumberFormat changeFormatter = NumberFormat.getInstance();
            changeFormatter.setCurrency(currency);
            changeFormatter.setMaximumFractionDigits(2);
            changeFormatter.setMinimumFractionDigits(2);

            // 6 decimals for volume BTC
            NumberFormat volumeFormatter = NumberFormat.getInstance();
            volumeFormatter.setCurrency(currency);
            volumeFormatter.setMaximumFractionDigits(6);
            volumeFormatter.setMinimumFractionDigits(6);

            // 8 decimals for the BTC price
            NumberFormat btcValueFormatter = NumberFormat.getInstance();
            btcValueFormatter.setCurrency(currency);
            btcValueFormatter.setMaximumFractionDigits(8);
            btcValueFormatter.setMinimumFractionDigits(8);

             // Prices & Volume(BTC)
            priceCurTHLbl.setText(priceCurFormatter.format(jsonResponse.getPrice_cur()));
            priceBtcTHLbl.setText(btcValueFormatter.format(jsonResponse.getPrice_btc()));
            // When the reply has no volume, the volume label keeps whatever text it already had.
            if (jsonResponse.getVolume_btc() != null) {
                volumeBtcTHLbl.setText(volumeFormatter.format(jsonResponse.getVolume_btc()));
            }

            // alerts buttons
            coinPriceCur = jsonResponse.getPrice_cur();
            // Storing both prices is what allows goToAlerts to act. The alert controls are made
            // visible only after a successful reply.
            coinPriceBtc = jsonResponse.getPrice_btc();
            ImageButton alertsTHBtn = (ImageButton) findViewById(R.id.alertsTHBtn);
            TextView alertsOnOfLbl = (TextView) findViewById(R.id.alertsOnOfLbl);
            alertsTHBtn.setVisibility(View.VISIBLE);
            alertsOnOfLbl.setVisibility(View.VISIBLE);

            // dark mode condition
            SharedPreferences sharedPrefs = getSharedPreferences("CT", MODE_PRIVATE);
            Boolean isDarkMode = sharedPrefs.getBoolean("night_mode", false);

            // Positive & Negative %
            Double change1d = jsonResponse.getChange_1d();
            Double change7d = jsonResponse.getChange_7d();
            Double change30d = jsonResponse.getChange_30d();

            // Zero counts as a gain and is coloured green, using a separate green in dark mode.
            // Only negative values turn red.
            if (change1d >= 0) {
                if (isDarkMode) change1dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctGreenvalueNight));
                else change1dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctGreenvalue));
            } else {
                change1dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctRedvalue));
            }
            if (change7d >= 0) {
                if (isDarkMode) change7dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctGreenvalueNight));
                else change7dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctGreenvalue));
            } else {
                change7dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctRedvalue));
            }
            if (change30d >= 0) {
                if (isDarkMode) change30dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctGreenvalueNight));
                else change30dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctGreenvalue));
            } else {
                change30dTHLbl.setTextColor(ContextCompat.getColor(this, R.color.ctRedvalue));
            }

            // negative % gets a down arrow instead of the minus sign, positive % an up arrow
            String change1dPct = changeFormatter.format(change1d) + getText(R.string.percentage_symbol);
            // For -1.234 the formatted text "-1.23%" becomes down-arrow plus "1.23%". For 2.5 it
            // becomes up-arrow plus "2.50%". Exactly zero gets no arrow.
            if (change1d < 0) change1dPct = change1dPct.replace("-", getText(R.string.down_arrow));
            else if (change1d > 0) change1dPct = getText(R.string.up_arrow) + change1dPct;
            change1dTHLbl.setText(change1dPct);

            String change7dPct = changeFormatter.format(change7d) + getText(R.string.percentage_symbol);
            if (change7d < 0) change7dPct = change7dPct.replace("-", getText(R.string.down_arrow));
            else if (change7d > 0) change7dPct = getText(R.string.up_arrow) + change7dPct;
            change7dTHLbl.setText(change7dPct);

            String change30dPct = changeFormatter.format(change30d) + getText(R.string.percentage_symbol);
            if (change30d < 0) change30dPct = change30dPct.replace("-", getText(R.string.down_arrow));
            else if (change30d > 0) change30dPct = getText(R.string.up_arrow) + change30dPct;
            change30dTHLbl.setText(change30dPct);

            // let's check if has history
            if (responseText.contains(",\"coins_history_cur\":{")) {

                // --- JSON coins_history_cur --- (substring keeps the opening brace)
                int from = responseText.indexOf(",\"coins_history_cur\":{") + ",\"coins_history_cur\":{".length() - 1;
                // Given text such as
                // ...,"coins_history_cur":{"1":2.0},"coins_history_btc":{"1":0.5}}, the BTC marker
                // lies after from, so to moves to it and the slice is {"1":2.0}. If the BTC marker
                // came first, the first "}}" would end the slice instead, and the +1 keeps the
                // map's closing brace.
                int to = responseText.indexOf("}}") + 1;
                int btcHistoryStart = responseText.indexOf(",\"coins_history_btc\":{");
                if (btcHistoryStart > from) {
                    to = btcHistoryStart;
                }
                String postsJSON = responseText.substring(from, to);

                TypeToken<TreeMap<Long, Float>> typeToken = new TypeToken<TreeMap<Long, Float>>() {};
                // Gson parses the JSON object's names as Long keys. A TreeMap iterates them in
                // ascending order, and Gson rejects a key that appears twice in one object.
                TreeMap<Long, Float> inputMap1 = gsonTH.fromJson(postsJSON, typeToken.getType());

                // Clearing here stops a reload from appending to the previous history. The CPU and
                // currency entry lists are emptied too, because TaskSortTH rebuilds them.
                cpuEntries.clear();
                list_curKey.clear();
                list_curValue.clear();
                curEntries.clear();
                for (Map.Entry<Long, Float> entry : inputMap1.entrySet()) {
                    Long key = entry.getKey();
                    Float value = entry.getValue();
                    list_curKey.add(key);
                    list_curValue.add(value);
                }

                // fix if not enough value
                if (list_curKey.size() <= 1) {
                    change1dTHLbl.setText(getText(R.string.no_value));
                    change7dTHLbl.setText(getText(R.string.no_value));
                    change30dTHLbl.setText(getText(R.string.no_value));
                    priceCurTHLbl.setText(getText(R.string.no_value));
                    priceBtcTHLbl.setText(getText(R.string.no_value));
                }

                // --- JSON coins_history_btc --- (substring keeps the opening brace)
                int from2 = responseText.indexOf(",\"coins_history_btc\":{") + ",\"coins_history_btc\":{".length() - 1;
                int to2 = responseText.indexOf("}}") + 1;
                int curHistoryStart = responseText.indexOf(",\"coins_history_cur\":{");
                if (curHistoryStart > from2) {
                    to2 = curHistoryStart;
                }
                String postsJSON2 = responseText.substring(from2, to2);

                TypeToken<TreeMap<Long, Float>> typeToken2 = new TypeToken<TreeMap<Long, Float>>() {};
                TreeMap<Long, Float> inputMap2 = gsonTH.fromJson(postsJSON2, typeToken2.getType());

                list_btcKey.clear();
                list_btcValue.clear();
                btcEntries.clear();
                // The keys and values of the BTC map go into the two parallel lists in the map's
                // ascending key order. TaskSortTH is then started to build the entries and draw
                // the chart.
                for (Map.Entry<Long, Float> entry : inputMap2.entrySet()) {
                    Long key = entry.getKey();
                    Float value = entry.getValue();
                    list_btcKey.add(key);
                    list_btcValue.add(value);
                }

                // Build lists and create line chart
                new TaskSortTH().execute();
            }
        } else {
            // A reply that parses but carries another code is handled like a network failure.
            showConnectionAlert();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    //  LineCharts
    // -----------------------------------------------------------------------------------------------------

    private void setLineChartTH() {
        // Runs on the main thread from TaskSortTH.onPostExecute once the entry lists are complete.
        // The CPU line joins the axis of its unit: the right axis, which holds the BTC line, in
        // BTC mode, and otherwise the left axis, which holds the currency line.
        LineDataSet cpu = new LineDataSet(cpuEntries, "CPU");
        if (((GV)this.getApplication()).getShowGainsInBTC()) {
            cpu.setAxisDependency(YAxis.AxisDependency.RIGHT);
            cpu.setColor(getResources().getColor(R.color.ctBtcYellow));
        } else {
            cpu.setAxisDependency(YAxis.AxisDependency.LEFT);
            cpu.setColor(getResources().getColor(R.color.lineTot));
        }

        LineDataSet cur = new LineDataSet(curEntries, userCurrency);
        cur.setAxisDependency(YAxis.AxisDependency.LEFT);
        LineDataSet btc = new LineDataSet(btcEntries, "BTC");
        btc.setAxisDependency(YAxis.AxisDependency.RIGHT);
        List<ILineDataSet> dataSets = new ArrayList<>();

        // Show CPU line only if it covers every price entry
        if (cpuEntries.size() == curEntries.size()) {
            // The sizes match when every currency point got a CPU point, or when both lists are
            // empty.
            dataSets.add(cpu);
        }
        dataSets.add(btc);
        dataSets.add(cur);

        LineChart lineChart = (LineChart) findViewById(R.id.linechartTH);
        btc.setDrawValues(false);
        cur.setDrawValues(false);
        cpu.setDrawValues(false);
        // if LineDataSet setDrawValues is true:
        btc.setValueFormatter(new NoZeroFormatterTH());
        cur.setValueFormatter(new NoZeroFormatterTH());
        cpu.setValueFormatter(new NoZeroFormatterTH());
        btc.setDrawCircles(false);
        cur.setDrawCircles(false);
        cpu.setDrawCircles(false);

        btc.setDrawFilled(false);
        cur.setDrawFilled(true);
        cpu.setDrawFilled(false);

        btc.setLineWidth(1.0f);
        cur.setLineWidth(1.0f);
        cpu.setLineWidth(1.0f);
        btc.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        btc.setCubicIntensity(0.1f);
        cur.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        cur.setCubicIntensity(0.1f);

        // Colors
        btc.setColor(getResources().getColor(R.color.ctBtcYellow));
        cur.setColor(getResources().getColor(R.color.lineTot));
        btc.setFillColor(getResources().getColor(R.color.ctBtcYellow));
        cur.setFillColor(getResources().getColor(R.color.lineTot));
        btc.setHighLightColor(getResources().getColor(R.color.ctBtcYellow));
        cur.setHighLightColor(getResources().getColor(R.color.lineTot));
        // Turning off highlighting on the flat cost line means long presses select only the price
        // lines, whose x values the value label looks up.
        cpu.setHighlightEnabled(false);

        // Dark mode condition
        SharedPreferences sharedPrefs = getSharedPreferences("CT", MODE_PRIVATE);
        Boolean isDarkMode = sharedPrefs.getBoolean("night_mode", false);
        if (isDarkMode) {
            lineChart.getDescription().setTextColor(getResources().getColor(R.color.ctDarkvalue));
            lineChart.getXAxis().setTextColor(getResources().getColor(R.color.ctDarkvalue));
            lineChart.getAxisRight().setTextColor(getResources().getColor(R.color.ctDarkvalue));
            lineChart.getAxisLeft().setTextColor(getResources().getColor(R.color.ctDarkvalue));
            // Fill alpha is on a 0–255 scale, so the area under the currency line stays faint: 35
            // in dark mode and 30 in light mode.
            cur.setFillAlpha(35);
            lineChart.getAxisLeft().setGridColor(getResources().getColor(R.color.ctDarkvalue));
        } else {
            lineChart.getDescription().setTextColor(getResources().getColor(R.color.ctDategray));
            lineChart.getXAxis().setTextColor(getResources().getColor(R.color.ctDategray));
            lineChart.getAxisRight().setTextColor(getResources().getColor(R.color.ctDategray));
            lineChart.getAxisLeft().setTextColor(getResources().getColor(R.color.ctDategray));
            cur.setFillAlpha(30);
            lineChart.getAxisLeft().setGridColor(getResources().getColor(R.color.ctDategray));
        }

        lineChart.getDescription().setText("Historical Prices");
        lineChart.getAxisLeft().setDrawAxisLine(false);
        lineChart.getAxisRight().setDrawAxisLine(false);
        lineChart.getXAxis().setDrawLabels(true);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getXAxis().setDrawAxisLine(false);
        lineChart.setDrawBorders(false);

        // disable double tap to zoom
        lineChart.setDoubleTapToZoomEnabled(false);
        // Pinch zoom is set here, but touch itself is enabled only below, when there are more than
        // two currency points.
        lineChart.setPinchZoom(true);
        // touch only if we have more than 2 days to show
        if (curEntries.size() > 2) {
            lineChart.setTouchEnabled(true);
        } else {
            lineChart.setTouchEnabled(false);
        }
        // auto scale the y axes to the visible range
        lineChart.setAutoScaleMinMaxEnabled(true);
        // hide legend
        lineChart.getLegend().setEnabled(false);

        // fixed widths of the right and left axes
        lineChart.getAxisRight().setMaxWidth(50f);
        // Fixed widths for the two axes keep the plot area the same size whatever the length of
        // the axis labels.
        lineChart.getAxisRight().setMinWidth(50f);
        lineChart.getAxisLeft().setMaxWidth(34f);
        lineChart.getAxisLeft().setMinWidth(34f);
        // animate only x
        lineChart.animateX(250);

        // date labels on the x axis
        DateValueFormatterTH dateValueFormatterTH = new DateValueFormatterTH();
        lineChart.getXAxis().setValueFormatter(dateValueFormatterTH);
        LineData lineData = new LineData(dataSets);
        // The data is set before zoom12m runs, so that the zoom works on the loaded entries.
        lineChart.setData(lineData);

        // zoom to 1y if more than 400 entries
        if (list_curKey.size() > 400) {
            // Long histories open in the 12-month view. For 800 points, zoom12m uses a scale of
            // 800 / 365 ≈ 2.19. This also restyles the buttons to mark 12 months as selected.
            zoom12m();
        }

        // refresh
        lineChart.invalidate();
    }

    // zoom
    private void zoom14d() {
        // Shows about the last 14 points and marks the 14-day button as selected.
        LineChart lineChart = (LineChart) findViewById(R.id.linechartTH);
        Button zoom14dTHBtn = (Button) findViewById(R.id.zoom14dTHBtn);
        Button zoom2mTHBtn = (Button) findViewById(R.id.zoom2mTHBtn);
        Button zoom12mTHBtn = (Button) findViewById(R.id.zoom12mTHBtn);
        Button zoomAllTHBtn = (Button) findViewById(R.id.zoomAllTHBtn);

        // if more than 14d of data zoom and calculate ratio
        if (list_curKey.size() > 14) {
            // MPAndroidChart's zoom is relative to the current scale, so the -1 call comes before
            // the scaled one. The scaled call is centred on the chart's right-edge pixel, which
            // keeps the newest dates in view. With 200 points the scale is 200 / 14 ≈ 14.29, which
            // leaves about 14 points visible.
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0);
            Float scale = (list_curKey.size() / 14f);
            lineChart.animateX(250);
            lineChart.zoom(scale, 1f, lineChart.getRight(), 0);
        }
        // less than 14d of data no scale
        else {
            // When there are 14 points or fewer, only the -1 call is made and no scale is applied.
            lineChart.animateX(250);
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0);
        }

        // Dark mode condition
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("CT", MODE_PRIVATE);
        Boolean nightModeFlag = sharedPreferences.getBoolean("night_mode", false);
        // The selected button gets a contrasting text colour, which differs between dark and light
        // mode; the other three get blue text.
        if (nightModeFlag) {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctBackgroundNight));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
        } else {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctWhitevalue));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
        }
        // The selected button gets the zoombot_on background and the others get blue_button, so
        // exactly one button looks active.
        zoom14dTHBtn.setBackground(this.getResources().getDrawable(R.drawable.zoombot_on));
        zoom2mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoom12mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoomAllTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
    }

    /**
     * Same steps as zoom14d with a 60-point window. With 180 points the scale is 180 / 60 = 3.
     */
    private void zoom2m() {
        LineChart lineChart = (LineChart) findViewById(R.id.linechartTH);
        Button zoom14dTHBtn = (Button) findViewById(R.id.zoom14dTHBtn);
        Button zoom2mTHBtn = (Button) findViewById(R.id.zoom2mTHBtn);
        Button zoom12mTHBtn = (Button) findViewById(R.id.zoom12mTHBtn);
        Button zoomAllTHBtn = (Button) findViewById(R.id.zoomAllTHBtn);

        // if more than 60d of data zoom and calculate ratio
        if (list_curKey.size() > 60) {
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0);
            Float scale = (list_curKey.size() / 60f);
            lineChart.animateX(250);
            lineChart.zoom(scale, 1f, lineChart.getRight(), 0);
        }
        // less than 60d of data no scale
        else {
            lineChart.animateX(250);
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0);
        }

        // Dark mode condition
        SharedPreferences sharedPreferences = getSharedPreferences("CT", MODE_PRIVATE);
        Boolean nightModeFlag = sharedPreferences.getBoolean("night_mode", false);
        if (nightModeFlag) {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBackgroundNight));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
        } else {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctWhite));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
        }
        zoom14dTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoom2mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.zoombot_on));
        zoom12mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoomAllTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
    }

    /**
     * Same steps with a 365-point window. setLineChartTH also calls this for histories longer than
     * 400 points.
     */
    private void zoom12m() {
        LineChart lineChart = (LineChart) findViewById(R.id.linechartTH);
        Button zoom14dTHBtn = (Button) findViewById(R.id.zoom14dTHBtn);
        Button zoom2mTHBtn = (Button) findViewById(R.id.zoom2mTHBtn);
        Button zoom12mTHBtn = (Button) findViewById(R.id.zoom12mTHBtn);
        Button zoomAllTHBtn = (Button) findViewById(R.id.zoomAllTHBtn);

        // if more than 365d of data zoom and calculate ratio
        if (list_curKey.size() > 365) {
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0);
            Float scale = (list_curKey.size() / 365f);
            lineChart.animateX(250);
            lineChart.zoom(scale, 1f, lineChart.getRight(), 0);
        }
        // less than 365d of data no scale
        else {
            lineChart.animateX(250);
            lineChart.zoom(-1f, -1f, lineChart.getRight(), 0);
        }
        // Dark mode condition
        SharedPreferences sharedPrefs = getSharedPreferences("CT", MODE_PRIVATE);
        Boolean isDarkMode = sharedPrefs.getBoolean("night_mode", false);
        if (isDarkMode) {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBackgroundNight));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
        } else {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctWhite));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
        }
        zoom14dTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoom2mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoom12mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.zoombot_on));
        zoomAllTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
    }

    /**
     * Applies only the -1 zoom and no scale. The x animation runs only for 120 points or fewer.
     */
    private void zoomAll() {
        LineChart lineChart = (LineChart) findViewById(R.id.linechartTH);
        Button zoom14dTHBtn = (Button) findViewById(R.id.zoom14dTHBtn);
        Button zoom2mTHBtn = (Button) findViewById(R.id.zoom2mTHBtn);
        Button zoom12mTHBtn = (Button) findViewById(R.id.zoom12mTHBtn);
        Button zoomAllTHBtn = (Button) findViewById(R.id.zoomAllTHBtn);

        if (list_curKey.size() <= 120) lineChart.animateX(250);
        lineChart.zoom(-1f, -1f, lineChart.getRight(), 0);

        // Dark mode condition
        SharedPreferences sharedPreferences = getSharedPreferences("CT", MODE_PRIVATE);
        Boolean nightModeFlag = sharedPreferences.getBoolean("night_mode", false);
        if (nightModeFlag) {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctBackgroundNight));
        } else {
            zoom14dTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom2mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoom12mTHBtn.setTextColor(this.getResources().getColor(R.color.ctBlue));
            zoomAllTHBtn.setTextColor(this.getResources().getColor(R.color.ctWhite));
        }
        zoom14dTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoom2mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoom12mTHBtn.setBackground(this.getResources().getDrawable(R.drawable.blue_button));
        zoomAllTHBtn.setBackground(this.getResources().getDrawable(R.drawable.zoombot_on));
    }

    // -----------------------------------------------------------------------------------------------------
    //  Line Chart Tasks to sort and update
    // -----------------------------------------------------------------------------------------------------
    // sort lists ascending dates
    private class TaskSortTH extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a background thread over the same lists the main thread filled in loadTH. Each
         * pair j < i is compared, and any swap is made in the key and value lists together.
         * Because loadTH fills the lists from a TreeMap in ascending order, that data arrives
         * already sorted.
         */
        @Override
        protected String doInBackground(Void... strings) {

            // sort maps keys by ascending order
            for (int j = 0; j < list_curKey.size(); j++) {
                for (int i = j + 1; i < list_curKey.size(); i++) {
                    if (list_curKey.get(j) > list_curKey.get(i)) {
                        Collections.swap(list_curKey, j, i);
                        Collections.swap(list_curValue, j, i);
                    }
                }
            }
            for (int m = 0; m < list_btcKey.size(); m++) {
                for (int n = m + 1; n < list_btcKey.size(); n++) {
                    if (list_btcKey.get(m) > list_btcKey.get(n)) {
                        Collections.swap(list_btcKey, m, n);
                        Collections.swap(list_btcValue, m, n);
                    }
                }
            }

            // CoinDetails LineChart - Instantiate unix keys and float value lists to entry lists
            for (int k = 0; k < list_curKey.size(); k++) {
                Long unixDate = list_curKey.get(k);
                Float curValue = list_curValue.get(k);
                curEntries.add(new Entry(unixDate, curValue));
                // Uses the same condition as the cost label, plus a null check, so a CPU point is
                // added for each currency point or for none.
                if (cpuFormatted != null && cpuValue  != null && !"".equals(cpuFormatted) && cpuValue != 0) {
                    cpuEntries.add(new Entry(unixDate, cpuValue));
                }
            }
            // BTC entries are built from their own lists, so their count can differ from the
            // currency entries.
            for (int k = 0; k < list_btcKey.size(); k++) {
                Long unixDate = list_btcKey.get(k);
                Float btcValue = list_btcValue.get(k);
                btcEntries.add(new Entry(unixDate, btcValue));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Back on the main thread, where the chart views may be touched, the chart is built
            // from the finished entry lists.
            setLineChartTH();
        }
    }

    // Formatters
    private class DateValueFormatterTH implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The cast applies to value before the multiplication, so the product is a long.
            // 1500000000f therefore becomes a millisecond date without int overflow.
            return DateFormat.format("dd/MM/yy", new Date((long) value * 1000)).toString();
        }
    }
    /**
     * Point labels with no decimals. Values above zero are shown (1234.6 becomes 1235, grouped by
     * the locale), while zero and negative values give an empty string.
     */
    private class NoZeroFormatterTH implements IValueFormatter {
        private NumberFormat noZeroFormatter;
        private NoZeroFormatterTH() {
            Currency currency = Currency.getInstance(userCurrency);
            noZeroFormatter = NumberFormat.getInstance();
            noZeroFormatter.setCurrency(currency);
            noZeroFormatter.setMaximumFractionDigits(0);
        }
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if(value > 0) return noZeroFormatter.format(value);
            else return"";
        }
    }

    // -----------------------------------------------------------------------------------------------------
    //  Sync Alerts
    // -----------------------------------------------------------------------------------------------------
    private class TaskSyncAlertsTH extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Void... strings) {
            // The sync runs off the main thread and is given the activity as its Context.
            SyncAlerts syncAlerts = new SyncAlerts(context);
            syncAlerts.syncAlerts();
            return null;
        }
        @Override
        protected void onPostExecute(String s) {}
    }
    
    /**
     * "alerts_arr_coin" and "alerts_arr_on" are semicolon-separated lists read as parallel by
     * position. For coins "BTC;ETH", flags "false;true" and selected coin "ETH", the bell is shown
     * on. An empty coin string leaves both lists empty, so the bell is off.
     */
    private void checkCoinHasAlertsOn() {

        Log.d("CoinDetails", "checkCoinHasAlertsOn");
        // Load shared prefs, get alerts strings and create lists
        SharedPreferences sharedPrefAlerts = getSharedPreferences("CTALERTS", MODE_PRIVATE);
        String alerts_arr_coin = sharedPrefAlerts.getString("alerts_arr_coin", "");

        ArrayList<String> arrListAlertCoins = new ArrayList<>();
        ArrayList<String> arrListAlertOn = new ArrayList<>();

        // alerts list (semicolon delimiter)
        if (!"".equals(alerts_arr_coin)) {
            arrListAlertCoins = new ArrayList<>(Arrays.asList(alerts_arr_coin.split(";")));

            String alerts_arr_on = sharedPrefAlerts.getString("alerts_arr_on", "");
            arrListAlertOn = new ArrayList<>(Arrays.asList(alerts_arr_on.split(";")));
        }
        // check if alerts exist for the selected coin and display on/off indicator
        Boolean hasAlerts = false;
        for (int i = 0; i < arrListAlertCoins.size(); i++) {
            if ("true".equals(arrListAlertOn.get(i)) && selectedCoin.equals(arrListAlertCoins.get(i))) {
                hasAlerts = true;
            }
        }

        ImageButton alertsTHBtn = (ImageButton) findViewById(R.id.alertsTHBtn);
        TextView alertsOnOfLbl = (TextView) findViewById(R.id.alertsOnOfLbl);
        // Only an active alert for this coin starts a background sync; with no alerts on, no sync
        // is run.
        if (hasAlerts) {
            alertsTHBtn.setImageDrawable(getResources().getDrawable(R.drawable.bell_on));
            alertsOnOfLbl.setText(getText(R.string.alerts_on));
            // sync alerts
            new TaskSyncAlertsTH().execute();
        } else {
            alertsTHBtn.setImageDrawable(getResources().getDrawable(R.drawable.bell));
            alertsOnOfLbl.setText(getText(R.string.alerts_off));
        }
    }

    // ---------------------------------------------------------------
    //   AlertDialog - Connection Error
    // ---------------------------------------------------------------
    private void showConnectionAlert() {

        AlertDialog.Builder builder;
        // On Lollipop and later the dialog uses the Material alert theme; older versions get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.connection_error))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    // Retry shows the bar again and repeats the whole request. The negative button
                    // only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        // find progressbar id
                        ProgressBar progressbarTH = (ProgressBar) findViewById(R.id.progressbarTH);
                        progressbarTH.setVisibility(View.VISIBLE);
                        loadJsonTH();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        if (alert != null) {
            alert.show();
            // AlertDialog.getButton returns null until the dialog has been shown, so the button
            // colours are set after show().
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
        }
    }
}
