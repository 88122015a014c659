/*
 * Shows the portfolio summary tab. It downloads the account summary with a Volley POST, keeps the
 * raw response on the application, and rebuilds the header totals and a coin list from that cached
 * copy. Row data lives in static parallel lists, one entry per coin at the same index in each.
 * loadSummary fills these lists, the static sort tasks reorder them in the background, and
 * notiDSchanged redraws them through the static listView. Each rebuild also compares coin values
 * with those saved in preferences by the previous rebuild to mark gainers and losers, then saves
 * the new values. Pull-to-refresh is throttled by the time since the last update, and onResume
 * draws from the cache when it holds a response instead of downloading again.
 */
package info.torsarex.torsarex;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import layout.CTWidget;

public class Tab1Fragment extends Fragment {

    private static final String TAG = "Tab1Fragment";

    /**
     * Summary endpoint that loadJsonSummary posts the hashed session and chart flags to.
     */
    private static final String urlSummary = "https://api.portfolio-app.example/app/android/v4/android.php";

    /**
     * Static so that every instance reaches the list shown on screen, including the unattached
     * Tab1Fragment that the sort tasks create in onPostExecute; onCreateView sets it.
     */
    private static ListView listView;
    /**
     * Taken from the application in onCreateView; when it is below 600, loadSummary shrinks the
     * total value label to 22 sp.
     */
    private Integer displayWidth;
    /**
     * Row data kept as parallel lists: index i in list_coin, list_image, list_amount, the value,
     * price and change lists, list_usrCur and list_lightning all describe the same coin, so every
     * reorder must swap all ten at the same indices. loadSummary clears and refills them on each
     * rebuild.
     */
    private static ArrayList<String> list_coin = new ArrayList<>();
    private static ArrayList<Integer> list_image = new ArrayList<>();
    private static ArrayList<Double> list_amount = new ArrayList<>();
    private static ArrayList<Double> list_valueCur = new ArrayList<>();
    private static ArrayList<Double> list_valueBtc = new ArrayList<>();
    private static ArrayList<Double> list_priceCur = new ArrayList<>();
    private static ArrayList<Double> list_priceBtc = new ArrayList<>();
    private static ArrayList<Double> list_priceChange = new ArrayList<>();
    /**
     * Holds userCurrency once per row, so the adapter gets a currency at every index.
     */
    private static ArrayList<String> list_usrCur = new ArrayList<>();

    /**
     * Coin names seen so far. It is replaced by the stored favorites set when one exists, then
     * grows with each shown coin and is written back as a set.
     */
    private static ArrayList<String> list_favorites = new ArrayList<>();
    /**
     * Coins and their currency values from the previous rebuild, split from semicolon-joined
     * strings in preferences; the two lists are parallel by index.
     */
    private static ArrayList<String> list_coinLight = new ArrayList<>();
    private static ArrayList<String> list_valueLight = new ArrayList<>();
    /**
     * Per-row marker of green, red or none, aligned with list_coin and handed to the adapter.
     * list_lightningDiff holds the matching signed change as a string and is only read before any
     * sort task runs.
     */
    private static ArrayList<String> list_lightning = new ArrayList<>();
    private static ArrayList<String> list_lightningDiff = new ArrayList<>();

    /**
     * Currency code from the last parsed response. It is static, so the header labels and every
     * row use the same code.
     */
    private static String userCurrency = "";
    /**
     * Last sort key picked by a header button, such as valueDesc, and empty until a button is
     * tapped. Each button flips between its Desc and Asc keys, and starts with Desc.
     */
    private String currentSort = "";

    private SwipeRefreshLayout swipeContainer;
    /**
     * While false, rows whose amount is exactly zero are skipped when the lists are filled.
     */
    private Boolean showingZeroBalances = false;
    /**
     * BTC price from the last parsed summary; the alerts button ignores taps while this is still
     * 0.0.
     */
    private Double btcPrice = 0.0;
    /**
     * Built in onCreateView. loadSummary uses it for the whole response and again for the cut-out
     * details object.
     */
    private Gson gson;
    /**
     * Created once per fragment instance and reused for every summary request.
     */
    private RequestQueue requestQueue;

    /**
     * Builds the tab's view: it wires pull-to-refresh, the get started link, the settings and BTC
     * alerts buttons, the five sort buttons and the zero-balance toggle, and styles the list
     * divider. No data is drawn here; onResume decides whether to draw from the cache or to
     * download.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceSate) {

        View view = inflater.inflate(R.layout.tab1_fragment, container, false);
        displayWidth = ((GV) getActivity().getApplication()).getDisplayWidth();

        // The CT preferences file also holds the rating counters, the previous coin values and the
        // favorites used further down.
        final SharedPreferences shPref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        final Boolean night_mode = shPref.getBoolean("night_mode", false);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Gap in milliseconds, since setLastUpdate is given System.currentTimeMillis().
                // After lastUpdate is reset to 0 the gap equals the whole epoch time, so the next
                // pull always gets through.
                Double timeLapsed = Double.valueOf(System.currentTimeMillis()) - Double.valueOf(((GV) getActivity().getApplication()).getLastUpdate());
                Double timeRequired = Double.valueOf(((GV) getActivity().getApplication()).getReloadPause());

                // Example: with a reload pause of 60000 and a gap of 45000, no request is sent and
                // the spinner just stops. At 61000 a download starts, and the all-data chart flag
                // is cleared first so the request omits the all parameter.
                if(timeLapsed > timeRequired){
                    ((GV) getActivity().getApplication()).setShowChartAllData(false);
                    loadJsonSummary();
                }else{
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        // Night mode only changes the spinner arrow color; the circle behind it is blue in both
        // modes.
        if(night_mode){
            swipeContainer.setColorSchemeResources(R.color.ctBackgroundNight);
        }else{
            swipeContainer.setColorSchemeResources(R.color.ctWhite);
        }
        swipeContainer.setProgressBackgroundColorSchemeColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBlue));

        // An empty app message collapses the label to zero height rather than hiding it.
        TextView appMssg = (TextView) view.findViewById(R.id.app_message);
        String appMssgStr = ((GV) getActivity().getApplication()).getAppMssg();
        if(!"".equals(appMssgStr)){
            appMssg.setText(appMssgStr);
        }else{
            appMssg.setHeight(0);
        }

        // Opens the coin entry page in a browser; loadSummary makes this label visible only when
        // the portfolio has no coins.
        TextView getStartedTextView = (TextView) view.findViewById(R.id.getStartedLbl);
        getStartedTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("https://www.portfolio-app.example/enter_coins.php");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });
        // Bolds and enlarges the first 12 characters of the label text; setSpan throws if the text
        // is shorter than 12 characters.
        Spannable wordtoSpan = new SpannableString(getStartedTextView.getText());
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(new RelativeSizeSpan(1.2f),0,12,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getStartedTextView.setText(wordtoSpan);

        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSettings = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intentSettings);
            }
        });

        // Opens the alerts screen for BTC, passing the current currency price and a BTC price of
        // 1.0.
        ImageButton alertsBtcBtn = (ImageButton) view.findViewById(R.id.alertsBtcBtn);
        alertsBtcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btcPrice > 0.0) {
                    Intent intent = new Intent(getActivity(), AlertsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("SELECTED_COIN", "BTC");
                    bundle.putString("HAS_IMAGE", "1");
                    bundle.putDouble("SELECTED_COIN_PRICE_CUR", btcPrice);
                    bundle.putDouble("SELECTED_COIN_PRICE_BTC", 1.0);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
        });

        // A view made again for this fragment keeps its queue, so no new dispatcher threads start.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        // Any Date fields in the summary classes are read with this pattern, and lenient mode lets
        // Gson accept loosely formed JSON.
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("M/d/yy hh:mm a");
        gson = builder.setLenient().create();

        /** set progress bar gone */
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        // Hidden at first; onResume shows it when a download is needed, and the response listeners
        // hide it again.
        progressBar.setVisibility(View.GONE);

        /**
         * setup sorting buttons
         */
        Button coinBtn = (Button) view.findViewById(R.id.coinBtn);
        // Each sort button rebuilds from the cached response with the new key and then records
        // that key. Example: with currentSort at coinDesc, a tap calls loadSummary with coinAsc
        // and stores coinAsc. From any other key, a tap goes to coinDesc.
        coinBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if("coinDesc".equals(currentSort)){
                    loadSummary("coinAsc");
                    currentSort = "coinAsc";
                }else{
                    loadSummary("coinDesc");
                    currentSort = "coinDesc";
                }
            }
        });

        // Same Desc-then-Asc toggle as the coin button, ordering by list_amount.
        Button amountSortBtn = (Button) view.findViewById(R.id.amountSortBtn);
        amountSortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if("amountDesc".equals(currentSort)){
                    loadSummary("amountAsc");
                    currentSort = "amountAsc";
                }else{
                    loadSummary("amountDesc");
                    currentSort = "amountDesc";
                }
            }
        });

        // Value toggle; valueDesc is also the order loadSummary uses for an empty key.
        Button valueSortBtn = (Button) view.findViewById(R.id.valueSortBtn);
        valueSortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if("valueDesc".equals(currentSort)){
                    loadSummary("valueAsc");
                    currentSort = "valueAsc";
                }else{
                    loadSummary("valueDesc");
                    currentSort = "valueDesc";
                }
            }
        });

        // Price toggle, ordering by the price in the user's currency.
        Button priceSortBtn = (Button) view.findViewById(R.id.priceSortBtn);
        priceSortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if("priceDesc".equals(currentSort)){
                    loadSummary("priceAsc");
                    currentSort = "priceAsc";
                }else{
                    loadSummary("priceDesc");
                    currentSort = "priceDesc";
                }
            }
        });

        // 24h toggle, ordering by list_priceChange.
        Button price24SortBtn = (Button) view.findViewById(R.id.price24SortBtn);
        price24SortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if("price24Desc".equals(currentSort)){
                    loadSummary("price24Asc");
                    currentSort = "price24Asc";
                }else{
                    loadSummary("price24Desc");
                    currentSort = "price24Desc";
                }
            }
        });

        // The text is set from the current flag, so a view made again for the same instance shows
        // the matching label.
        final TextView zeroBalBtn = (TextView) view.findViewById(R.id.zeroBalBtn);
        if(showingZeroBalances) zeroBalBtn.setText(getActivity().getResources().getString(R.string.zero_hide));
        else zeroBalBtn.setText(getActivity().getResources().getString(R.string.zero_show));
        zeroBalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the rebuild, so the new zero filter applies to it, and the
                // current sort is kept.
                if(showingZeroBalances) {
                    showingZeroBalances = false;
                    loadSummary(currentSort);
                    zeroBalBtn.setText(getActivity().getResources().getString(R.string.zero_show));
                }else{
                    showingZeroBalances = true;
                    loadSummary(currentSort);
                    zeroBalBtn.setText(getActivity().getResources().getString(R.string.zero_hide));
                }
            }
        });

        // Stored in the static field that loadSummary and notiDSchanged use.
        listView = (ListView) view.findViewById(R.id.summarList);
        ColorDrawable cdDivider = new ColorDrawable(getResources().getColor(R.color.ctSeparator));
        // Night mode uses the darker separator color.
        if(night_mode) cdDivider = new ColorDrawable(getResources().getColor(R.color.ctSeparatorDark));
        listView.setDivider(cdDivider);
        listView.setDividerHeight(1);

        return view;
    }

    /**
     * Draws from the cached response when one exists and no account switch has happened. Otherwise
     * it shows the progress bar and downloads, clearing the switch flag. It then decides on the
     * rating prompt, updates the BTC bell, and registers for alert sync broadcasts, which onPause
     * unregisters.
     */
    @Override
    public void onResume() {

        super.onResume();

        Boolean justSwitchedAccounts = ((GV) getActivity().getApplication()).getJustSwitchedAccounts();

        // An account switch forces a download even with a cached response, because that cache was
        // filled before the switch.
        if(!"".equals(((GV) getActivity().getApplication()).getResponseSummary()) && !justSwitchedAccounts){
            loadSummary("");
        }else{
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbar);
            progressBar.setVisibility(View.VISIBLE);
            loadJsonSummary();
            // The flag is cleared only after the request is queued, so later resumes can draw from
            // the cache.
            if(justSwitchedAccounts) ((GV) getActivity().getApplication()).setJustSwitchedAccounts(false);
        }

        final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        int numRun = pref.getInt("numRun", 0);

        final ImageView ratingsBox = (ImageView) getActivity().findViewById(R.id.ratingsBox);
        final ImageView ratingsBack = (ImageView) getActivity().findViewById(R.id.ratingsBack);
        final TextView ratingsLabel = (TextView) getActivity().findViewById(R.id.ratingsLbl);
        final TextView ratingsTitleLabel = (TextView) getActivity().findViewById(R.id.ratingsTitLbl);
        final Button ratingsCancelButton = (Button) getActivity().findViewById(R.id.ratingsCancelBot);
        final Button ratingsOkButton = (Button) getActivity().findViewById(R.id.ratingsOkBot);

        // The rating views are looked up in the activity layout. When ratingsBox is missing none
        // of them are touched, and the others are assumed present whenever it exists.
        if(ratingsBox != null) {
            // Shown after more than 12 runs if never asked, or after more than 120 runs once the
            // prompt was cancelled. Example: numRun 13 with askedRating false shows it; numRun 50
            // with dismissedRating true does not.
            if ((numRun > 12 && !pref.getBoolean("askedRating", false)) || (numRun > 120 && pref.getBoolean("dismissedRating", false))) {
                ratingsBox.setVisibility(View.VISIBLE);
                ratingsBack.setVisibility(View.VISIBLE);
                ratingsLabel.setVisibility(View.VISIBLE);
                ratingsTitleLabel.setVisibility(View.VISIBLE);
                ratingsCancelButton.setVisibility(View.VISIBLE);
                ratingsOkButton.setVisibility(View.VISIBLE);
                // Marked as asked as soon as it appears, so the first condition cannot fire again.
                pref.edit().putBoolean("askedRating", true).apply();
                ratingsCancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hideRatingsBox();
                    }
                });
                ratingsOkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Accepting clears dismissedRating and resets numRun to 0. With
                        // askedRating already true, neither show condition can be met again
                        // through this code.
                        pref.edit().putBoolean("dismissedRating", false).apply();
                        pref.edit().putString("ratingRequestForVersion", "2.0.2").apply();
                        pref.edit().putInt("numRun", 0).apply();
                        ratingsBox.setVisibility(View.GONE);
                        ratingsBack.setVisibility(View.GONE);
                        ratingsLabel.setVisibility(View.GONE);
                        ratingsTitleLabel.setVisibility(View.GONE);
                        ratingsCancelButton.setVisibility(View.GONE);
                        ratingsOkButton.setVisibility(View.GONE);

                        // Opens the store listing for this package after the prompt views are
                        // hidden.
                        Uri uriUrl = Uri.parse("market://details?id=info.torsarex.torsarex");
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    }
                });
            } else {
                ratingsBox.setVisibility(View.GONE);
                ratingsBack.setVisibility(View.GONE);
                ratingsLabel.setVisibility(View.GONE);
                ratingsTitleLabel.setVisibility(View.GONE);
                ratingsCancelButton.setVisibility(View.GONE);
                ratingsOkButton.setVisibility(View.GONE);
            }
        }

        // Runs on every resume as well as on each sync broadcast, so the bell reflects alerts
        // stored while the tab was paused.
        checkCoinHasAlertsOn();

        // Registered here and removed in onPause, so the receiver is live only while the tab is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("alertsSyncDone"));
    }

    /**
     * Stops the sync receiver registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        super.onPause();
    }

    //********** get rating views and hide them
    private void hideRatingsBox(){
        // Cancel marks the prompt dismissed and resets numRun to 0, so the prompt comes back only
        // after the count passes 120 again. The views are then hidden if the layout has them.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        pref.edit().putBoolean("dismissedRating", true).apply();
        pref.edit().putString("ratingRequestForVersion", "2.0.2").apply();
        pref.edit().putInt("numRun", 0).apply();

        final ImageView ratingsBox = (ImageView) getActivity().findViewById(R.id.ratingsBox);
        final ImageView ratingsBack = (ImageView) getActivity().findViewById(R.id.ratingsBack);
        final Button ratingsCancelButton = (Button) getActivity().findViewById(R.id.ratingsCancelBot);
        final Button ratingsOkButton = (Button) getActivity().findViewById(R.id.ratingsOkBot);
        final TextView ratingsLabel = (TextView) getActivity().findViewById(R.id.ratingsLbl);
        final TextView ratingsTitleLabel = (TextView) getActivity().findViewById(R.id.ratingsTitLbl);
        if(ratingsBox != null) {
            ratingsBox.setVisibility(View.GONE);
            ratingsBack.setVisibility(View.GONE);
            ratingsLabel.setVisibility(View.GONE);
            ratingsTitleLabel.setVisibility(View.GONE);
            ratingsCancelButton.setVisibility(View.GONE);
            ratingsOkButton.setVisibility(View.GONE);
        }
    }

    /**
     * Queues a POST for the summary when the CTX preferences hold a non-empty session, and opens
     * the login screen otherwise. The result arrives through onPostsLoaded or onPostsError.
     */
    private void loadJsonSummary() {

        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("CTX", Context.MODE_PRIVATE);
        final String api = sharedPreferences.getString("session", null);

        //jesli sesja ok
        if(api != null && !"".equals(api)) {
            StringRequest sr = new StringRequest(Request.Method.POST, urlSummary, onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {
                    // getParams runs when Volley builds the request body, so the BTC and all-data
                    // flags are read at send time. The stored session is passed through MD5.md5
                    // and sent as api_key.
                    String api_key = MD5.md5(api);
                    Map<String, String> params = new HashMap<>();
                    params.put("api_key", api_key);
                    params.put("btc", String.valueOf(((GV) getActivity().getApplication()).getShowChartsInBTC()));
                    // The all parameter is sent only while the flag is set; pull-to-refresh clears
                    // the flag before calling here.
                    if(((GV) getActivity().getApplication()).getShowChartAllData()) params.put("all", "true");
                    return params;
                }
            };

            // Each attempt waits up to 7 seconds, with Volley's default retry count and backoff
            // multiplier.
            int socketTimeout = 7000; //7 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            sr.setRetryPolicy(policy);
            // Volley delivers the response or the error to the listeners below on the main thread.
            requestQueue.add(sr);
        }
        else {
            Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
            startActivity(intentLogin);
        }
    }

    /**
     * Caches the raw response and its time on the application, redraws, starts the background
     * gains and balance reload, and asks both home screen widget providers to update. Nothing
     * happens once the fragment is detached.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            if(getActivity() != null) {//check if fragment is attached
                ((GV) getActivity().getApplication()).setResponseSummary(response);
                ((GV) getActivity().getApplication()).setLastUpdate(System.currentTimeMillis());

                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbar);
                // The progress bar also serves as a check that this tab's views are in the
                // activity. Without it the list is not redrawn and the follow-up loads do not
                // start, though the cache and the widgets are still updated.
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);

                    // Redraws in the default value-descending order. currentSort keeps its old
                    // key, so the next tap on a sort button toggles from that key.
                    loadSummary("");
                    TaskReloadFrom1 task = new TaskReloadFrom1();
                    task.execute();
                }
                // Each broadcast carries every widget id of its provider class, so all placed
                // widgets of that kind refresh.
                Intent intent = new Intent(getActivity(), CTWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getActivity()).getAppWidgetIds(new ComponentName(getActivity(), CTWidget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                getActivity().sendBroadcast(intent);

                Intent intent3 = new Intent(getActivity(), CTsummaryWidget.class);
                intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids3 = AppWidgetManager.getInstance(getActivity()).getAppWidgetIds(new ComponentName(getActivity(), CTsummaryWidget.class));
                intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids3);
                getActivity().sendBroadcast(intent3);
            }
        }
    };

    /**
     * Logs the Volley error, then, when the tab's views are present, stops both progress
     * indicators and offers a retry dialog. lastUpdate keeps its value, so the refresh throttle
     * still counts from the last success.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            Log.e(Tab1Fragment.class.getSimpleName(), error.toString());
            if(getActivity() != null){//check if fragment is attached
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbar);
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    showConnectionAlert();
                }
            }
        }
    };

    /**
     * load and populate summary list
     */
    private void loadSummary(String sort) {

        // This method reads only the cached response, so sorting and the zero toggle never touch
        // the network. Before the first download has cached a response it does nothing; that
        // download draws the list.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        String response = ((GV) getActivity().getApplication()).getResponseSummary();

        // Parses the whole cached response. The details part is parsed again separately below, as
        // a keyed object of coins.
        SummaryJSON summaryJSON = gson.fromJson(response, SummaryJSON.class);
        if (summaryJSON == null) return;
        // Branches on the response code: 200 draws the tab, 403 resets lastUpdate and opens login,
        // and any other code is handled as a failed download.
        if ("200".equals(summaryJSON.getResponse_code())) {

            Integer latestAppVersion = summaryJSON.getApp_version();
            // Version of this build, compared with the server's. Example: a server version above
            // 20002 with nothing stored yet is saved and the dialog shows. On the next rebuild the
            // stored value equals the server's, so the dialog stays quiet until a higher version
            // appears.
            Integer thisAppVersion = 20002;
            Integer appVersionSuggested = pref.getInt("update_suggestion_version", 0);

            if(thisAppVersion < latestAppVersion && appVersionSuggested < latestAppVersion){
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("update_suggestion_version", latestAppVersion);
                editor.apply();

                sugestUpdate();
            }

            userCurrency = summaryJSON.getSummaryData().getUser_currency();
            ((GV) getActivity().getApplication()).setUserCURRENCY(userCurrency);

            // Currency.getInstance throws IllegalArgumentException unless user_currency is a valid
            // ISO 4217 code. Currency sums use the locale's currency format. BTC sums use the
            // plain number format fixed at four decimals, so 0.5 becomes 0.5000 in an English
            // locale.
            NumberFormat numberFormatCUR = NumberFormat.getCurrencyInstance();
            Currency currency = Currency.getInstance(userCurrency);
            numberFormatCUR.setCurrency(currency);
            currency.getSymbol();
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setCurrency(currency);
            numberFormat.setMaximumFractionDigits(4);
            numberFormat.setMinimumFractionDigits(4);

            TextView dateUpdatedLbl = (TextView) getActivity().findViewById(R.id.dateUpdatedLbl);
            TextView btcPriceLbl = (TextView) getActivity().findViewById(R.id.btcPriceLbl);
            TextView totalValueLbl = (TextView) getActivity().findViewById(R.id.totalValueLbl);
            TextView totalAcctValueLbl = (TextView) getActivity().findViewById(R.id.totalAcctValueLbl);
            TextView totalValueBtcLbl = (TextView) getActivity().findViewById(R.id.totalValueBtcLbl);
            TextView totalAcctValueBtcLbl = (TextView) getActivity().findViewById(R.id.totalAcctValueBtcLbl);

            if(displayWidth!=null) {
                if (displayWidth < 600) totalValueLbl.setTextSize(22);
            }

            // The server time is in seconds and Date takes milliseconds; multiplying by 1000L
            // keeps the product in long arithmetic.
            String dateUpdated = DateFormat.format("MMM d, h:mm a", new Date(summaryJSON.getSummaryData().getTimeUpdate() * 1000L)).toString();
            ((GV) getActivity().getApplication()).setDateOfUpdate(dateUpdated);
            dateUpdatedLbl.setText(dateUpdated);
            // Trends are flagged as old only when a trends date was stored earlier and differs
            // from this update's date; an empty stored date never sets the flag.
            String dateUpdatedOld= ((GV) getActivity().getApplication()).getDateOfUpdateTrends();
            if(!dateUpdated.equals(dateUpdatedOld) && !"".equals(dateUpdatedOld)){
                ((GV) getActivity().getApplication()).setTrendsDateIsOld(true);
            }

            String totalValueCur = numberFormatCUR.format(summaryJSON.getSummaryData().getValue_cur());
            String totalAcctValueCur = numberFormatCUR.format(summaryJSON.getSummaryData().getProfit_cur());
            String totalValueBtc = numberFormat.format(summaryJSON.getSummaryData().getValue_btc()) + " " + getActivity().getResources().getString(R.string.btc);
            String totalAcctValueBtc = numberFormat.format(summaryJSON.getSummaryData().getProfit_btc()) + " " + getActivity().getResources().getString(R.string.btc);

            // Kept for the BTC alerts button, which needs a nonzero price.
            btcPrice = summaryJSON.getSummaryData().getBtc_price();
            btcPriceLbl.setText(numberFormatCUR.format(summaryJSON.getSummaryData().getBtc_price()));
            totalValueLbl.setText(totalValueCur);
            totalAcctValueLbl.setText(totalAcctValueCur);
            totalValueBtcLbl.setText(totalValueBtc);
            totalAcctValueBtcLbl.setText(totalAcctValueBtc);

            /**
             * cut the coin details out of the response and parse them
             */
            if(response.contains(",\"details\":{")) {
                String strJSON = "";
                // The marker ,"details":{ is 12 characters long, so adding 11 lands on its opening
                // brace and the cut starts with the details object itself. The end is the comma
                // before the next top-level key, which substring excludes, so the cut ends on the
                // details object's closing brace.
                Integer detailStart = response.indexOf(",\"details\":{") + 11;
                // indexOf gives -1 for an absent key, and the checks below treat -1 as a key that
                // does not follow the details.
                Integer detailEnd = response.indexOf(",\"historical\":{");
                Integer detailEnd2 = response.indexOf(",\"pie\":{");
                Integer detailEnd3 = response.indexOf(",\"fiat_cur\":{");
                Integer detailEnd4 = response.indexOf(",\"summary\":{");
                Integer detailEnd5 = response.indexOf(",\"app_version\":");
                // A key only shortens the end when it comes after the details start and before
                // the current end, so the nearest following key wins. If none follows, the cut
                // stops one character before the end of the response, which drops the closing
                // brace of the outer object.
                if (detailEnd <= detailStart) detailEnd = response.length() - 1;
                if (detailEnd2 > detailStart && detailEnd > detailEnd2) detailEnd = detailEnd2;
                if (detailEnd3 > detailStart && detailEnd > detailEnd3) detailEnd = detailEnd3;
                if (detailEnd4 > detailStart && detailEnd > detailEnd4) detailEnd = detailEnd4;
                if (detailEnd5 > detailStart && detailEnd > detailEnd5) detailEnd = detailEnd5;
                // Example: for {"a":1,"details":{"BTC":{...}},"pie":{...}} the cut is
                // {"BTC":{...}}.
                strJSON = response.substring(detailStart, detailEnd);

                // A TreeMap keeps the entries ordered by their JSON keys, which sets the row order
                // before any sort task runs.
                Type type = new TypeToken<TreeMap<String, SummaryJSON.DetailsData>>() {}.getType();
                TreeMap<String, SummaryJSON.DetailsData> map = gson.fromJson(strJSON, type);

                /*
                 * checks list_favorites, list_coinLight for new coins,
                 * calculates positive / negative difference and adds that to list_lightningDiff
                 */
                list_coin.clear();
                // Every row list is emptied here and refilled in the same loop, which keeps them
                // all the same length and aligned by index.
                list_image.clear();
                list_amount.clear();
                list_valueCur.clear();
                list_valueBtc.clear();
                list_priceCur.clear();
                list_priceBtc.clear();
                list_priceChange.clear();
                list_usrCur.clear();
                list_lightning.clear();
                list_lightningDiff.clear();

                TextView getStartedTextView = (TextView) getActivity().findViewById(R.id.getStartedLbl);
                // An empty details object shows the get started label instead of rows.
                if(map.size() == 0) getStartedTextView.setVisibility(View.VISIBLE);
                else getStartedTextView.setVisibility(View.GONE);
                SharedPreferences spGainers = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
                Set<String> sorted = spGainers.getStringSet("favorites", null);
                // list_favorites is replaced only when the stored set exists; otherwise the static
                // list keeps what earlier rebuilds put in it.
                if (sorted != null) list_favorites = new ArrayList<String>(sorted);

                /**
                 * to highlight gainers/losers, get the coins and values saved on the previous load
                 */
                String sCoinLight = pref.getString("list_coinLight", null);
                String sValueLight = pref.getString("list_valueLight", null);
                list_coinLight.clear();
                list_valueLight.clear();
                // Both strings must be present. They were written together at the end of a
                // previous rebuild, so index k of one matches index k of the other.
                if(sCoinLight != null && sValueLight != null) {
                    list_coinLight = new ArrayList<>(Arrays.asList(sCoinLight.split(";")));
                    list_valueLight = new ArrayList<>(Arrays.asList(sValueLight.split(";")));
                }

                // Stays true until a shown coin differs from its previous value.
                Boolean checkLightsIsEmpty = true;
                for (Map.Entry<String, SummaryJSON.DetailsData> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Double value = map.get(key).getAmount();
                    // A skipped zero-amount coin gets no entry in any row list and is not added to
                    // the favorites.
                    if (value == 0 && !showingZeroBalances) continue;
                    list_coin.add(map.get(key).getCoin());
                    list_image.add(map.get(key).getImage());
                    list_amount.add(map.get(key).getAmount());
                    list_valueCur.add(map.get(key).getValue_cur());
                    list_valueBtc.add(map.get(key).getValue_btc());
                    list_priceCur.add(map.get(key).getPrice_cur());
                    list_priceBtc.add(map.get(key).getPrice_btc());
                    list_priceChange.add(map.get(key).getPrice_change());

                    list_usrCur.add(userCurrency);

                    // Appends coin names not yet in the favorites, which are written back below.
                    if (!list_favorites.contains(map.get(key).getCoin())) {
                        list_favorites.add(map.get(key).getCoin());
                    }
                    // A coin seen on the previous rebuild gets a diff of current minus previous
                    // value, marked green at zero or above and red below zero. Example: previous
                    // 100.0, now 112.5, diff 12.5, green. A coin not seen before gets 0.0 and
                    // none.
                    if (list_coinLight.contains(map.get(key).getCoin())) {
                        int index = list_coinLight.indexOf(map.get(key).getCoin());
                        if (index != -1) {
                            Double valCur = map.get(key).getValue_cur();
                            Double valCurPrev = Double.parseDouble(list_valueLight.get(list_coinLight.indexOf(map.get(key).getCoin())));
                            Double diff = valCur - valCurPrev;
                            list_lightningDiff.add(String.valueOf(diff));
                            if (diff >= 0) list_lightning.add("green");
                            else list_lightning.add("red");
                            if (diff != 0) checkLightsIsEmpty = false;
                        }
                    }else{
                        list_lightningDiff.add(String.valueOf(0D));
                        list_lightning.add("none");
                    }
                }

                /**
                 * set how many rocket to display
                 */
                
                ArrayList<String> list_coinForRockets = new ArrayList<>(list_coin);
                ArrayList<String> list_lightningDiffForRockets = new ArrayList<>(list_lightningDiff);
                Integer shows = 0;
                // When no change is nonzero, every marker is cleared, so a refresh with no
                // movement highlights nothing.
                if(checkLightsIsEmpty) {//all differences are 0
                    for(int i = 0; i < list_lightning.size(); i++){
                        list_lightning.set(i, "none");
                    }
                }else{
                    // Pairwise pass over copies of the coin and diff lists. It compares the
                    // absolute diffs at i and j and swaps both copies together, so the originals
                    // in list_coin stay in display order.
                    for (int i = 0; i < list_coinForRockets.size(); i++){
                        for(int j = i + 1; j < list_coinForRockets.size(); j++) {
                            if(i >= 0 && i < list_coinForRockets.size() && i < list_coinForRockets.size()) {
                                if(Math.abs(Double.parseDouble(list_lightningDiffForRockets.get(i))) < Math.abs(Double.parseDouble(list_lightningDiffForRockets.get(j)))){
                                    Collections.swap(list_coinForRockets, i, j);
                                    Collections.swap(list_lightningDiffForRockets, i, j);
                                }
                            }
                        }
                    }
                    // Number of largest movers that keep their marker, by row count: 1 row gives
                    // 0, 2 to 4 give 1, 5 gives 2, 6 to 10 give 3, 11 to 15 give 4, above 15 a
                    // third of the count, and above 30 always 10. Example: 20 rows keep 6, and 45
                    // rows keep 10 instead of 15.
                    Integer is = list_coin.size();
                    if(is>1 && is<=4) shows = 1;
                    else if(is==5) shows = 2;
                    else if(is>5 && is<=10) shows = 3;
                    else if(is>10 && is<=15) shows = 4;
                    else if(is>15) shows = is/3;
                    
                    if(is>30) shows = 10; //set up max number of rockets
                    // Rows past the first shows entries of the ranked copy lose their marker. The
                    // row is found with list_coin.indexOf, which returns the first row with that
                    // coin name.
                    for(int i = shows; i < list_coinForRockets.size(); i++){
                        list_lightning.set(list_coin.indexOf(list_coinForRockets.get(i)), "none");
                    }
                }

                /**
                 * save shown coins and values to compare on next reload
                 */
                String shConiInBalance = "";
                // Joins the shown coins and their currency values with semicolons, in the order
                // the rows have here, for the next rebuild to compare against. Example: BTC 900.0
                // and ETH 50.0 give BTC;ETH and 900.0;50.0. Coins hidden as zero balances are not
                // saved, so they count as new when they appear again.
                String shColueInBalance = "";
                for (int i = 0; i < list_coin.size(); i++){
                    if(i == 0){
                        shConiInBalance = list_coin.get(i);
                        shColueInBalance = String.valueOf(list_valueCur.get(i));
                    }else{
                        shConiInBalance = shConiInBalance.concat(";"  + list_coin.get(i));
                        shColueInBalance = shColueInBalance.concat(";"  + String.valueOf(list_valueCur.get(i)));
                    }
                }
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("list_coinLight", shConiInBalance);
                editor.putString("list_valueLight", shColueInBalance);
                editor.apply();

                /**
                 * save favorites sorted
                 */
                Set<String> setSorted = new HashSet<>();
                // Written as a HashSet, so only which coins are present survives, not their order.
                setSorted.addAll(list_favorites);
                SharedPreferences.Editor editorSorted = spGainers.edit();
                editorSorted.putStringSet("favorites", setSorted);
                editorSorted.apply();

                /** store the coins in the portfolio */
                ((GV) getActivity().getApplication()).setList_coinsInPortfolio(list_coin);

                /**
                 * populate summary list
                 */
                if (listView != null) {
                    // A new adapter receives the static row lists on each rebuild. The sort task
                    // started below then reorders those lists and calls notiDSchanged.
                    SummaryAdapter adapter = new SummaryAdapter(getActivity(), list_coin, list_image, list_amount, list_valueCur, list_valueBtc, list_priceCur, list_priceBtc, list_priceChange, list_usrCur, list_lightning);
                    listView.setAdapter(adapter);
                }

                /**
                 * sort
                 */
                Button coinSortBtn = (Button) getActivity().findViewById(R.id.coinBtn);
                TextView amountSortLbl = (TextView) getActivity().findViewById(R.id.headAmountLbl);
                TextView valueCurSortLbl = (TextView) getActivity().findViewById(R.id.headValueCurLbl);
                TextView valueBtcSortLbl = (TextView) getActivity().findViewById(R.id.headValueBtcLbl);
                TextView priceCurSortLbl = (TextView) getActivity().findViewById(R.id.headPriceCurLbl);
                TextView priceBtcSortLbl = (TextView) getActivity().findViewById(R.id.headPriceBtcLbl);
                TextView price24LblSortLbl = (TextView) getActivity().findViewById(R.id.headPrice24Lbl);

                // An empty key means the default, value descending. Each branch marks the active
                // column with a down triangle for descending or an up triangle for ascending,
                // removes the marks from the other columns, and starts the matching background
                // sort. An unknown key changes neither the labels nor the order.
                if ("".equals(sort) || "valueDesc".equals(sort)) {
                    //value desc
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency + "\u25be");
                    valueBtcSortLbl.setText("Value BTC\u25be");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h");
                    TaskSortValueDesc task = new TaskSortValueDesc();
                    task.execute();
                } else if ("valueAsc".equals(sort)) {
                    //value asc
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency + "\u25b4");
                    valueBtcSortLbl.setText("Value BTC\u25b4");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h");
                    TaskSortValueAsc task = new TaskSortValueAsc();
                    task.execute();
                } else if ("amountDesc".equals(sort)) {
                    //amount desc
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount\u25be");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h");
                    TaskSortAmountDesc task = new TaskSortAmountDesc();
                    task.execute();
                } else if ("amountAsc".equals(sort)) {
                    //amount asc
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount\u25b4");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h");
                    TaskSortAmountAsc task = new TaskSortAmountAsc();
                    task.execute();
                } else if ("priceDesc".equals(sort)) {
                    //price desc
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency + "\u25be");
                    priceBtcSortLbl.setText("Price BTC\u25be");
                    price24LblSortLbl.setText("Price 24h");
                    TaskSortPriceDesc task = new TaskSortPriceDesc();
                    task.execute();
                } else if ("priceAsc".equals(sort)) {
                    //price asc
                    TaskSortPriceAsc task = new TaskSortPriceAsc();
                    task.execute();
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency + "\u25b4");
                    priceBtcSortLbl.setText("Price BTC\u25b4");
                    price24LblSortLbl.setText("Price 24h");
                } else if ("price24Desc".equals(sort)) {
                    //price24 desc
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h\u25be");
                    TaskSortPrice24Desc task = new TaskSortPrice24Desc();
                    task.execute();
                } else if ("price24Asc".equals(sort)) {
                    //price24 asc
                    coinSortBtn.setText("Coin");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h\u25b4");
                    TaskSortPrice24Asc task = new TaskSortPrice24Asc();
                    task.execute();
                } else if ("coinDesc".equals(sort)) {
                    //coin desc
                    coinSortBtn.setText("Coin\u25be");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h");
                    TaskSortCoinDesc task = new TaskSortCoinDesc();
                    task.execute();
                } else if ("coinAsc".equals(sort)) {
                    //coin asc
                    coinSortBtn.setText("Coin\u25b4");
                    amountSortLbl.setText("Amount");
                    valueCurSortLbl.setText("Value " + userCurrency);
                    valueBtcSortLbl.setText("Value BTC");
                    priceCurSortLbl.setText("Price " + userCurrency);
                    priceBtcSortLbl.setText("Price BTC");
                    price24LblSortLbl.setText("Price 24h");
                    TaskSortCoinAsc task = new TaskSortCoinAsc();
                    task.execute();
                }
            }else{ //starter
                // Reached when the response has no details key: the row lists are left as they
                // are, and the get started label is shown.
                TextView getStartedTextView = (TextView) getActivity().findViewById(R.id.getStartedLbl);
                getStartedTextView.setVisibility(View.VISIBLE);
                ((GV) getActivity().getApplication()).setList_coinsInPortfolio(list_coin);
            }
        }else if ("403".equals(summaryJSON.getResponse_code())) {
            ((GV) getActivity().getApplication()).setLastUpdate(0L);
            // lastUpdate was reset to 0 just above, so a pull after logging in passes the refresh
            // throttle at once.
            Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
            startActivity(intentLogin);
        }
        else {//bad download
            if(getActivity() != null){//check if fragment is attached
                // Handled like a Volley error, plus a reset of lastUpdate to 0 so the next pull is
                // not throttled.
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbar);
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                    ((GV) getActivity().getApplication()).setLastUpdate(0L);
                    showConnectionAlert();
                }
            }
        }
    }

    /**
     * Works through the static listView, so any instance can call it; it does nothing until an
     * adapter has been set.
     */
    private void notiDSchanged(){
        if(listView != null && listView.getAdapter() != null) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Listens for the local alertsSyncDone broadcast and updates the BTC bell when the SYNCDONE
     * extra is the string true.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("SYNCDONE");
            if ("true".equals(message)) {
                checkCoinHasAlertsOn();
            }
        }
    };

    /**
     * Reads the semicolon-joined coin and on lists from the CTALERTS preferences, which are
     * parallel by index. The bell shows as on when any index pairs BTC with true; for example
     * ETH;BTC with false;true turns it on. The on list needs an entry at every coin index, since
     * the loop reads it there.
     */
    private void checkCoinHasAlertsOn(){
        Context context = getActivity().getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
        String coins  = sp.getString("alerts_arr_coin", "");
        ArrayList<String> list_AlertCoin = new ArrayList<>();
        ArrayList<String> list_AlertOn = new ArrayList<>();
        // With no stored coins both lists stay empty and the bell shows as off.
        if(!"".equals(coins)){
            list_AlertCoin = new ArrayList<>(Arrays.asList(coins.split(";")));
            String alertsOn = sp.getString("alerts_arr_on", "");
            list_AlertOn = new ArrayList<>(Arrays.asList(alertsOn.split(";")));
        }

        Boolean itsOn = false;
        for(int i = 0; i < list_AlertCoin.size(); i++){
            if("true".equals(list_AlertOn.get(i)) && "BTC".equals(list_AlertCoin.get(i))) itsOn = true;
        }

        ImageButton alertsBtcBtn = (ImageButton) getActivity().findViewById(R.id.alertsBtcBtn);

        if(itsOn){
            alertsBtcBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bell_small_on));
        }else{
            alertsBtcBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bell_small));
        }
    }

    /**
     * Retry queues a new summary request, and the negative button just closes the dialog. From
     * Lollipop on the Material alert theme is used.
     */
    private void showConnectionAlert(){
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(getActivity().getString(R.string.connection_error))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        loadJsonSummary();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
        // The colors are set after show(), because the dialog's buttons exist only from then on.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
    }

    /**
     * Offers the store listing for this package. loadSummary calls this once per higher server
     * version, tracked through update_suggestion_version.
     */
    private void sugestUpdate(){
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getActivity());
        }
        alertDialog.setTitle(getActivity().getString(R.string.new_version_tit))
                .setMessage(getActivity().getString(R.string.new_version))
                .setPositiveButton(R.string.get_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        Uri uriUrl = Uri.parse("market://details?id=info.torsarex.torsarex");
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    }
                })
                .setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                }).setIcon(R.drawable.ic_stat_name);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctRedvalue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
    }

    //********** ASYNC TASKS **********//
    private static class TaskSortCoinDesc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Orders rows by coin name, Z before A, ignoring case. For each position i it compares
         * every later j and swaps when the later name sorts higher, so after pass i the highest
         * remaining name sits at i; n rows take about n squared over two comparisons. Each swap
         * moves the same two indices in all ten row lists, so rows stay whole. Example: btc and
         * ETH swap because btc sorts lower.
         */
        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        if(( list_coin.get(i).compareToIgnoreCase(list_coin.get(j)) < 0)){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            // This Tab1Fragment is never attached; it exists only to call notiDSchanged, which
            // reaches the shown list through the static listView.
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortCoinAsc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Same exchange sort with the comparison reversed: it swaps when the
                        // earlier name sorts higher, which gives A to Z ignoring case.
                        if(( list_coin.get(i).compareToIgnoreCase(list_coin.get(j)) > 0)){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortPrice24Desc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Largest 24h change first; it swaps when the later row's change is
                        // greater. Example: -3.0, 5.2, 1.1 become 5.2, 1.1, -3.0.
                        if(  (list_priceChange.get(i) < list_priceChange.get(j))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortPrice24Asc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Smallest 24h change first, so the biggest losses lead and gains follow.
                        if((   (list_priceChange.get(i) > list_priceChange.get(j)))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortPriceDesc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Highest price in the user's currency first. The BTC price column is not
                        // compared, only carried along with its row.
                        if(  (list_priceCur.get(i) < list_priceCur.get(j))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortPriceAsc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Lowest currency price first. The boxed Double values are unboxed by the
                        // comparison, so a null price would throw.
                        if(  (list_priceCur.get(i) > list_priceCur.get(j))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortAmountDesc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Largest amount first. Example: 0.5, 2.0, 1.0 end as 2.0, 1.0, 0.5.
                        if(  (list_amount.get(i) < list_amount.get(j))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortAmountAsc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Smallest amount first. Equal amounts can still change places through
                        // swaps with other rows. Example: 2a, 2b, 1 end as 1, 2b, 2a.
                        if(  (list_amount.get(i) > list_amount.get(j))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortValueAsc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Lowest currency value first, comparing list_valueCur; the BTC values
                        // follow their rows.
                        if(  (list_valueCur.get(i) > list_valueCur.get(j))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    private static class TaskSortValueDesc extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String  doInBackground(Void... arg0) {
            // sort
            for (int i = 0; i < list_coin.size(); i++){
                for(int j = i + 1; j < list_coin.size(); j++){
                    if(i >= 0 && i < list_coin.size() && i < list_coin.size()) {
                        // Highest currency value first. This is the order loadSummary asks for
                        // with an empty key, including after every download.
                        if(  (list_valueCur.get(i) < list_valueCur.get(j))){
                            Collections.swap(list_amount, i, j);
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_valueBtc, i, j);
                            Collections.swap(list_priceCur, i, j);
                            Collections.swap(list_priceBtc, i, j);
                            Collections.swap(list_priceChange, i, j);
                            Collections.swap(list_usrCur, i, j);
                            Collections.swap(list_lightning, i, j);
                        }
                    }else {
                        cancel(true);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String r) {
            super.onPostExecute(r);
            Tab1Fragment frag = new Tab1Fragment();
            frag.notiDSchanged();
        }
    }

    /**
     * Inner rather than static, so doInBackground can call getActivity(). It runs the gains load
     * and then the balance load on the background thread and posts nothing back.
     */
    private class TaskReloadFrom1 extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            //gains
            LoadGainsJSON load = new LoadGainsJSON(getActivity());
            // Each loader is given the current activity, and the balance load starts only after
            // loadJsonGains returns.
            load.loadJsonGains();

            //balance
            LoadBalanceJSON loadB = new LoadBalanceJSON(getActivity());
            loadB.loadJsonBalace();

            return null;
        }

        protected void onPostExecute(String r) {
        }
    }
}
