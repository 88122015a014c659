package info.torsarex.torsarex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TrendsFragment extends Fragment {

    private static final String TAG = TrendsFragment.class.getSimpleName();
    private static final String urlTrends = "https://api.example/app/android/v4/android_coins.php";
    private RequestQueue requestQueue;
    private ListView listViewT;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The "_all" lists hold every parsed coin, and the lists without "_all" hold the filtered,
     * sorted rows the adapter shows. Within each group, all twelve lists must have equal length
     * and share indices.
     */
    private ArrayList<String> list_coin_all = new ArrayList<>();
    private ArrayList<Integer> list_image_all = new ArrayList<>();
    private ArrayList<String> list_coin_name_all = new ArrayList<>();
    private ArrayList<String> list_order_number_all = new ArrayList<>();
    private ArrayList<Double> list_price_cur_all = new ArrayList<>();
    private ArrayList<Double> list_price_btc_all = new ArrayList<>();
    private ArrayList<Double> list_change_1d_all = new ArrayList<>();
    private ArrayList<Double> list_change_7d_all = new ArrayList<>();
    private ArrayList<Double> list_change_30d_all = new ArrayList<>();
    private ArrayList<String> list_url_all = new ArrayList<>();
    private ArrayList<String> list_chart_all = new ArrayList<>();
    private ArrayList<Double> list_volume_btc_all = new ArrayList<>();
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<String> list_coin_name = new ArrayList<>();
    private ArrayList<String> list_order_number = new ArrayList<>();
    private ArrayList<Double> list_price_cur = new ArrayList<>();
    private ArrayList<Double> list_price_btc = new ArrayList<>();
    private ArrayList<Double> list_change_1d = new ArrayList<>();
    private ArrayList<Double> list_change_7d = new ArrayList<>();
    private ArrayList<Double> list_change_30d = new ArrayList<>();
    private ArrayList<String> list_url = new ArrayList<>();
    private ArrayList<String> list_chart = new ArrayList<>();
    private ArrayList<Double> list_volume_btc = new ArrayList<>();
    private Gson gsonG;
    private ArrayList<String> list_favorites = new ArrayList<>();
    private Integer displayWidth = 0;
    private String userCurrency = "";
    /**
     * Sort key read by TaskSort and fillTable. It is public so other classes can change it before
     * calling filter(). Valid values are vol, coin, price, chg1d, chg7d and chg30d, each followed
     * by Asc or Desc.
     */
    public String currentSortT = "volDesc"; //initial sort - trends
    /**
     * Holds only the most recently started sort, which the sort routines cancel when the lists
     * change size under them.
     */
    private TaskSort sortTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.trends_fragment, container, false);
        displayWidth = ((GV) getActivity().getApplication()).getDisplayWidth();// get display width

        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        final Boolean nightMode = sharedPref.getBoolean("night_mode", false);

        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        final String checkApi;
        checkApi = sharedPreferences.getString("session", null);

        final EditText trendsFilterTxt = (EditText) view.findViewById(R.id.trendsFilterTxt);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerT);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls are throttled: the network is only hit when more than the reload pause has
                // elapsed since the last successful trends update. Otherwise the spinner is just
                // stopped.
                Double now = Double.valueOf(System.currentTimeMillis());//refresh only if ((now-lastUpdate)>pauseBetween)
                Double lastUpdate = Double.valueOf(((GV) getActivity().getApplication()).getLastUpdateTrends());
                Double setReloadPause = Double.valueOf(((GV) getActivity().getApplication()).getReloadPause());
                if ((now - lastUpdate) > setReloadPause) {
                    loadJsonTrends();
                    // An empty or missing session means no login, so only the public trends are
                    // reloaded.
                    if (!"".equals(checkApi) && checkApi != null) {
                        new Task1().execute(); //if session exists then refresh summary, gains and balance
                    }
                } else {
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        final TextView appMessage = (TextView) view.findViewById(R.id.app_messageT);
        final String appMssg = ((GV) getActivity().getApplication()).getAppMssg();
        if (!"".equals(appMssg)) {
            appMessage.setText(appMssg);
        } else {
            // A height of 0 hides the message row without removing it from the layout.
            appMessage.setHeight(0);
        }

        final Button button = (Button) view.findViewById(R.id.loginTrendsBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);//start login
                getActivity().startActivity(intent);
            }
        });

        // Without a session, the list is lifted 72 dp above the bottom to make room for the login
        // button and bar. For example, at density 2.0 this gives a 144 px margin.
        if ("".equals(checkApi) || checkApi == null) {
            //prepare and show loginTrendsButton - if API not valid

            int dpValue = 72;
            float d = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
            int margin = (int) (dpValue * d); // margin in pixels
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) swipeContainer.getLayoutParams();
            lp.setMargins(0, 0, 0, margin);
            swipeContainer.setLayoutParams(lp);

            final ImageView blueBar = (ImageView) view.findViewById(R.id.blueBarLoginT);
            button.setVisibility(View.VISIBLE);
            blueBar.setVisibility(View.VISIBLE);
            //make empty list of gains
            final ArrayList<String> list_coinGains = new ArrayList<>();
            ((GV) getActivity().getApplication()).setList_coinGains(list_coinGains);
            ((GV) getActivity().getApplication()).setList_coinGains(list_coinGains);
        }

        final ImageView sortBar = (ImageView) view.findViewById(R.id.sortbarT);
        if (nightMode) {
            swipeContainer.setColorSchemeResources(R.color.ctBackgroundNight);
            sortBar.setBackgroundColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctSortBarDark));
            trendsFilterTxt.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctWhite));
            trendsFilterTxt.setHintTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctWhite));
        } else {
            swipeContainer.setColorSchemeResources(R.color.ctWhite);
            sortBar.setBackgroundColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctSortBar));
            trendsFilterTxt.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctWhite));
            trendsFilterTxt.setHintTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctWhite));
        }

        swipeContainer.setProgressBackgroundColorSchemeColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBlue));

        final ImageButton setBtn = (ImageButton) view.findViewById(R.id.settingsTButton);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Every keystroke refilters and starts a new background sort.
        trendsFilterTxt.addTextChangedListener(new TextWatcher() { //filtering
            @Override
            public void afterTextChanged(Editable s) {
                String text = trendsFilterTxt.getText().toString().toLowerCase(Locale.getDefault());//lowercase
                filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        final ImageButton starBtn = (ImageButton) view.findViewById(R.id.starBtn);
        Boolean favoritesON = sharedPref.getBoolean("favorites_on", false);
        if (favoritesON) {
            starBtn.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.favon));
        } else {
            starBtn.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.favoff));
        }

        starBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star state is reread from preferences rather than from the icon, so the
                // toggle stays correct after onResume changes the icon.
                SharedPreferences sharedPrefStar = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
                Boolean onStar = sharedPrefStar.getBoolean("favorites_on", false);//get current status
                SharedPreferences.Editor editor = sharedPrefStar.edit();
                if (onStar) {//change to opposite
                    starBtn.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.favoff));

                    editor.putBoolean("favorites_on", false);
                } else {
                    starBtn.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.favon));

                    editor.putBoolean("favorites_on", true);
                }
                // commit() writes synchronously, so the filter() call just below already reads the
                // new favorites_on value.
                editor.commit();//modify in pref

                String text = trendsFilterTxt.getText().toString().toLowerCase(Locale.getDefault());
                filter(text);
            }
        });

        // A view made again for this fragment keeps its queue, so no new dispatcher threads start.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
        GsonBuilder builder = new GsonBuilder();
        // This date pattern only matters for Date fields in the parsed classes. The coins map
        // itself is built by string cutting.
        builder.setDateFormat("M/d/yy hh:mm a");
        gsonG = builder.setLenient().create();

        ProgressBar pb_refresh = (ProgressBar) view.findViewById(R.id.progressbarT);
        pb_refresh.setVisibility(View.GONE);
        listViewT = (ListView) view.findViewById(R.id.trendsList);
        ColorDrawable colorDiv = new ColorDrawable(getResources().getColor(R.color.ctSeparator));
        if (nightMode)
            colorDiv = new ColorDrawable(getResources().getColor(R.color.ctSeparatorDark));
        listViewT.setDivider(colorDiv);//item separator
        listViewT.setDividerHeight(1);

        // The fragment starts as not visible to the user. Staleness colouring is handled in
        // setMenuVisibility.
        setUserVisibleHint(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        // The star button is looked up through the activity, so this relies on the fragment's view
        // already being attached.
        ImageButton starBtn = (ImageButton) getActivity().findViewById(R.id.starBtn);
        Boolean favoritesON = sharedPref.getBoolean("favorites_on", false);
        if (favoritesON) {
            starBtn.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.favon));
        } else {
            starBtn.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.favoff));
        }

        // A stored response is reused on resume so switching tabs does not refetch. Only an empty
        // stored response triggers a network load with a visible spinner.
        if (!"".equals(((GV) getActivity().getApplication()).getResponseTrends())) {
            loadTrends();
        } else {
            loadJsonTrends();
            ProgressBar pb_refresh = (ProgressBar) getActivity().findViewById(R.id.progressbarT);
            pb_refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            // When the stored trends are flagged old, the update date turns red each time this
            // page becomes visible. The flag is cleared only when a fresh response arrives.
            if (getActivity() != null && ((GV) getActivity().getApplication()).getTrendsDateIsOld()) {
                TextView dateText = (TextView) getActivity().findViewById(R.id.dateUpdatedTLbl);
                if (dateText != null) {
                    dateText.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctRedvalue));
                }
            }
        }
    }

    /**
     * This runs on the UI thread after the POST succeeds. The response and its timestamp are
     * stored in the application object so later resumes can redisplay them without the network.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            //Save JSON in GV
            if (getActivity()!=null) {
                ((GV) getActivity().getApplication()).setResponseTrends(response);
                //SAVE DATE of UPDATE
                String dateOfUpdate = DateFormat.format("MMM d, h:mm a", Calendar.getInstance().getTime()).toString();
                ((GV) getActivity().getApplication()).setDateOfUpdateTrends(dateOfUpdate);
                ((GV) getActivity().getApplication()).setTrendsDateIsOld(false);
                //SAVE TIME of LAST UPDATE
                ((GV) getActivity().getApplication()).setLastUpdateTrends(System.currentTimeMillis());
                swipeContainer.setRefreshing(false);
                ProgressBar pb_refresh = (ProgressBar) getActivity().findViewById(R.id.progressbarT);
                // Display happens only when the progress bar exists, meaning this fragment's views
                // are in the activity.
                if (pb_refresh != null) {
                    pb_refresh.setVisibility(View.GONE);
                    //SHOW INFO
                    loadTrends();
                }
            }
        }
    };

    private void loadJsonTrends() {
        // The currency is read when Volley builds the body, not when the request is queued, so a
        // currency changed in between is still sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlTrends, onPostsLoaded, onPostsError) {
            @Override
            protected Map<String, String> getParams() {
                userCurrency = ((GV) getActivity().getApplication()).getUserCURRENCY();
                Map<String, String> params = new HashMap<>();
                params.put("currency", userCurrency);
                return params;
            }
        };
        // Uses an 8 s timeout, one retry and no backoff growth. A slow server is attempted twice
        // before the error listener shows the alert.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1f));
        requestQueue.add(stringRequest);
    }

    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors are always logged. The dialog is only shown while the fragment's views exist.
            Log.e(TrendsFragment.class.getSimpleName(), error.toString());

            if (getActivity() != null) {

                ProgressBar pb_refresh = (ProgressBar) getActivity().findViewById(R.id.progressbarT);
                if (pb_refresh != null) {
                    swipeContainer.setRefreshing(false);
                    pb_refresh.setVisibility(View.GONE);
                    showConnectionAlert();
                }

            }
        }
    };

    /**
     * Rebuilds every list from the last response stored in the application object, then fills the
     * table. It reads views through getActivity(), so it must run only while the fragment is
     * attached.
     */
    public synchronized void loadTrends() {

        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean nightMode = sharedPref.getBoolean("night_mode", false);

        // The progress bar is shown here and hidden again in fillTable, but only when the filter
        // field is found there.
        ProgressBar pb_refresh = (ProgressBar) getActivity().findViewById(R.id.progressbarT);
        pb_refresh.setVisibility(View.VISIBLE);

        final String responseTrends = ((GV) getActivity().getApplication()).getResponseTrends();
        // Gson is lenient, so slightly malformed JSON may still parse. A null or empty stored
        // response yields a null trendsJSON, and the next line would throw.
        TrendsJSON trendsJSON = gsonG.fromJson(responseTrends, TrendsJSON.class);

        // Any response code other than the string "200", including a null code, is treated as a
        // connection failure.
        if ("200".equals(trendsJSON.getResponse_code())) {

            // This is the version this build reports. The suggestion is shown only when the
            // server's version is newer than it and newer than the last version already suggested.
            Integer appVersion_cur = 20002;

            Integer appVersion_web = trendsJSON.getApp_version();
            Integer idUpd = sharedPref.getInt("update_suggestion_version", 0);
            // Storing the server version before showing the dialog means each newer version is
            // offered once, even if the user picks "not now". If getApp_version() returns null,
            // unboxing throws here.
            if (appVersion_cur < appVersion_web && idUpd < appVersion_web) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("update_suggestion_version", appVersion_web);
                editor.apply();

                sugestUpdate();
            }

            userCurrency = ((GV) getActivity().getApplication()).getUserCURRENCY();

            TextView dateText = (TextView) getActivity().findViewById(R.id.dateUpdatedTLbl);
            final String dateToShow = ((GV) getActivity().getApplication()).getDateOfUpdateTrends();
            String partCoins = ",\"coins\":{";
            // The coins map is parsed by cutting the raw string rather than through TrendsJSON, so
            // this marker must be present verbatim, comma and spacing included. If the server
            // formats it any other way, nothing is parsed and the list keeps its previous
            // contents.
            if (responseTrends.contains(partCoins)) {//check JSON
                //DISPLAY DATE of UPDATE
                if (dateText != null) {
                    dateText.setText(dateToShow);

                    if (nightMode) {
                        final ImageView sortBar = (ImageView) getActivity().findViewById(R.id.sortbarT);
                        sortBar.setBackgroundColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctSortBarDark));
                        dateText.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctDategray));
                    } else {
                        final ImageView sortBar = (ImageView) getActivity().findViewById(R.id.sortbarT);
                        sortBar.setBackgroundColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctSortBar));
                        dateText.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctDategray));
                    }

                    // The offset 9 lands on the opening brace of the coins object, because the
                    // marker ",\"coins\":{" is 10 characters long. Dropping the last character of
                    // the response removes the outer object's closing brace. For
                    // "{...,\"coins\":{\"a\":{..}}}" this leaves "{\"a\":{..}}", which parses as a
                    // map keyed by coin entry.
                    String partialJSONgains = responseTrends.substring(responseTrends.indexOf(partCoins) + 9, responseTrends.length() - 1);

                    Type trendsDataType = new TypeToken<TreeMap<String, TrendsJSON.TrendsData>>() {
                    }.getType();

                    // TreeMap orders entries by key string, so before any sorting the rows follow
                    // the JSON keys in lexical order, not in server order.
                    TreeMap<String, TrendsJSON.TrendsData> trendsDataList = gsonG.fromJson(partialJSONgains, trendsDataType);

                    System.out.println("Trends Size: " + trendsDataList.size());

                    // Both the full lists and the visible lists are emptied before refilling, so a
                    // reload never appends to stale rows.
                    list_coin_all.clear();
                    list_image_all.clear();
                    list_coin_name_all.clear();
                    list_order_number_all.clear();
                    list_price_cur_all.clear();
                    list_price_btc_all.clear();
                    list_change_1d_all.clear();
                    list_change_7d_all.clear();
                    list_change_30d_all.clear();
                    list_url_all.clear();
                    list_chart_all.clear();
                    list_volume_btc_all.clear();

                    list_coin.clear();
                    list_image.clear();
                    list_coin_name.clear();
                    list_order_number.clear();
                    list_price_cur.clear();
                    list_price_btc.clear();
                    list_change_1d.clear();
                    list_change_7d.clear();
                    list_change_30d.clear();
                    list_url.clear();
                    list_chart.clear();
                    list_volume_btc.clear();

                    // Every pass appends one value to each of the 24 lists. The lists therefore
                    // stay index-aligned: position k in every list describes the same coin. All
                    // later code relies on this.
                    for (Map.Entry<String, TrendsJSON.TrendsData> entry : trendsDataList.entrySet()) {
                        String key = entry.getKey();
                        list_coin_all.add(trendsDataList.get(key).getCoin());
                        // Integer.valueOf and Double.valueOf throw NumberFormatException on a
                        // null, empty or non-numeric field. One bad entry aborts the whole load
                        // after the lists were cleared.
                        list_image_all.add(Integer.valueOf(trendsDataList.get(key).getImage()));
                        list_coin_name_all.add(trendsDataList.get(key).getCoin_name());
                        list_order_number_all.add(trendsDataList.get(key).getOrder_number());
                        list_price_cur_all.add(Double.valueOf(trendsDataList.get(key).getPrice_cur()));
                        list_price_btc_all.add(Double.valueOf(trendsDataList.get(key).getPrice_btc()));
                        list_change_1d_all.add(Double.valueOf(trendsDataList.get(key).getChange_1d()));
                        list_change_7d_all.add(Double.valueOf(trendsDataList.get(key).getChange_7d()));
                        list_change_30d_all.add(Double.valueOf(trendsDataList.get(key).getChange_30d()));
                        list_url_all.add(trendsDataList.get(key).getUrl());
                        list_chart_all.add(trendsDataList.get(key).getChart());
                        list_volume_btc_all.add(Double.valueOf(trendsDataList.get(key).getVolume_btc()));

                        list_coin.add(trendsDataList.get(key).getCoin());
                        list_image.add(Integer.valueOf(trendsDataList.get(key).getImage()));
                        list_coin_name.add(trendsDataList.get(key).getCoin_name());
                        list_order_number.add(trendsDataList.get(key).getOrder_number());
                        list_price_cur.add(Double.valueOf(trendsDataList.get(key).getPrice_cur()));
                        list_price_btc.add(Double.valueOf(trendsDataList.get(key).getPrice_btc()));
                        list_change_1d.add(Double.valueOf(trendsDataList.get(key).getChange_1d()));
                        list_change_7d.add(Double.valueOf(trendsDataList.get(key).getChange_7d()));
                        list_change_30d.add(Double.valueOf(trendsDataList.get(key).getChange_30d()));
                        list_url.add(trendsDataList.get(key).getUrl());
                        list_chart.add(trendsDataList.get(key).getChart());
                        list_volume_btc.add(Double.valueOf(trendsDataList.get(key).getVolume_btc()));
                    }

                    // The adapter is only built when at least one coin was parsed. If the response
                    // has an empty coins map, the list keeps showing whatever adapter it had
                    // before.
                    if (getActivity() != null && (list_coin_all.size() > 0) && (list_coin.size() > 0)) {
                        fillTable();

                    }

                }
            }
        } else {
            showConnectionAlert();
        }
    }

    /**
     * Creates a new adapter over the visible lists, which are the same list objects, not copies.
     * Later clears and sorts of those lists show up after notifyDataSetChanged.
     */
    public void fillTable() {

        if (getActivity() != null) {

            final TrendsAdapter dataAdapterT = new TrendsAdapter(getActivity(), list_coin, list_image, list_coin_name, list_order_number, list_price_cur, list_price_btc, list_change_1d, list_change_7d, list_change_30d, list_url, list_chart, displayWidth, list_volume_btc, TrendsFragment.this);

            listViewT.setAdapter(dataAdapterT);

            TextView trendsFilterTxt = (TextView) getActivity().findViewById(R.id.trendsFilterTxt);
            if (trendsFilterTxt != null) {
                TextView sortingByTLbl = (TextView) getActivity().findViewById(R.id.sortingByTLbl);
                // Keep these labels in step with the keys dispatched in TaskSort.doInBackground.
                // An unknown key leaves the previous label unchanged.
                if ("volAsc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: Volume (Ascending)");
                } else if ("volDesc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: Volume (Descending)");
                } else if ("coinAsc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: Coin (Ascending)");
                } else if ("coinDesc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: Coin (Descending)");
                } else if ("priceAsc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: Price (Ascending)");
                } else if ("priceDesc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: Price (Descending)");
                } else if ("chg1dAsc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: 24h trend (Ascending)");
                } else if ("chg1dDesc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: 24h trend (Descending)");
                } else if ("chg7dAsc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: 7d trend (Ascending)");
                } else if ("chg7dDesc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: 7d trend (Descending)");
                } else if ("chg30dAsc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: 30d trend (Ascending)");
                } else if ("chg30dDesc".equals(currentSortT)) {
                    sortingByTLbl.setText("Sorting by: 30d trend (Descending)");
                }
                // Reapplies the current filter text to the new data. filter() also starts the
                // sort, so a refreshed list keeps both its filter and its sort order.
                filter(trendsFilterTxt.getText().toString().toLowerCase(Locale.getDefault()));
                ProgressBar pb_refresh = (ProgressBar) getActivity().findViewById(R.id.progressbarT);
                pb_refresh.setVisibility(View.GONE);
            }

        }
    }

    /**
     * sort data in list - trends
     */
    private synchronized void sortTrendsDesc() {

        int i, j;

        // the following loop sorts by order number in ascending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                // filter() and loadTrends() wait for a running sort (all are synchronized on this
                // fragment), so the lists keep their sizes; they are still checked before every
                // comparison.
                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {
                    // Order numbers are compared as numbers, so 9 sorts before 10. This routine
                    // is dispatched for "volDesc".
                    if (Double.parseDouble(list_order_number.get(i)) > Double.parseDouble(list_order_number.get(j))) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    // When the lists shrink under the loop, the current sort task is cancelled.
                    // The loops still keep running until their bounds no longer hold.
                    sortTask.cancel(true);
                }
            }
        }

    }

    /**
     * Same exchange sort with the comparison reversed. Dispatched for "volAsc".
     */
    private synchronized void sortTrendsAsc() {

        int i, j;
        // the following loop sorts by order number in descending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    // A row moves up when its order number is greater, giving descending numeric
                    // order.
                    if (Double.parseDouble(list_order_number.get(i)) < Double.parseDouble(list_order_number.get(j))) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on the coin symbol, reverse alphabetical, ignoring case.
     */
    private synchronized void sortTrendsCoinDesc() {

        int i, j;

        // the following loop sorts the array in descending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {
                    if ((list_coin.get(i)).compareToIgnoreCase(list_coin.get(j)) < 0) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }

    }

    /**
     * Exchange sort on the coin symbol, alphabetical, ignoring case.
     */
    private synchronized void sortTrendsCoinAsc() {

        int i, j;
        // the following loop sorts the array in ascending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    if ((list_coin.get(i)).compareToIgnoreCase(list_coin.get(j)) > 0) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on price in the user currency, highest first.
     */
    private synchronized void sortTrendsPriceDesc() {
        int i, j;

        // the following loop sorts the array in descending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    // Boxed Doubles are unboxed for this comparison, so a null price would throw
                    // NullPointerException on the background thread.
                    if (list_price_cur.get(i) < list_price_cur.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on price in the user currency, lowest first.
     */
    private synchronized void sortTrendsPriceAsc() {
        int i, j;
        // the following loop sorts the array in ascending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    if (list_price_cur.get(i) > list_price_cur.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on the 1-day change, largest first.
     */
    private synchronized void sortTrendsChg1dDesc() {
        int i, j;

        // the following loop sorts the array in descending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    if (list_change_1d.get(i) < list_change_1d.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on the 1-day change, smallest first.
     */
    private synchronized void sortTrendsChg1dAsc() {
        int i, j;
        // the following loop sorts the array in ascending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    if (list_change_1d.get(i) > list_change_1d.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on the 7-day change, largest first.
     */
    private synchronized void sortTrendsChg7dDesc() {
        int i, j;

        // the following loop sorts the array in descending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    if (list_change_7d.get(i) < list_change_7d.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on the 7-day change, smallest first.
     */
    private synchronized void sortTrendsChg7dAsc() {
        int i, j;
        // the following loop sorts the array in ascending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    if (list_change_7d.get(i) > list_change_7d.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on the 30-day change, largest first.
     */
    private synchronized void sortTrendsChg30dDesc() {
        int i, j;

        // the following loop sorts the array in descending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {

                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {

                    if (list_change_30d.get(i) < list_change_30d.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * Exchange sort on the 30-day change, smallest first.
     */
    private synchronized void sortTrendsChg30dAsc() {
        int i, j;
        // the following loop sorts the array in ascending order
        for (i = 0; i < list_coin.size(); i++) {
            for (j = i + 1; j < list_coin.size(); j++) {
                boolean inBounds = (i >= 0) && (i < list_coin_all.size()) && (i < list_coin.size()) && (j < list_coin_all.size()) && (j < list_coin.size());
                if (inBounds) {
                    if (list_change_30d.get(i) > list_change_30d.get(j)) {

                        Collections.swap(list_coin, i, j);
                        Collections.swap(list_image, i, j);
                        Collections.swap(list_coin_name, i, j);
                        Collections.swap(list_order_number, i, j);
                        Collections.swap(list_price_cur, i, j);
                        Collections.swap(list_price_btc, i, j);
                        Collections.swap(list_change_1d, i, j);
                        Collections.swap(list_change_7d, i, j);
                        Collections.swap(list_change_30d, i, j);
                        Collections.swap(list_url, i, j);
                        Collections.swap(list_chart, i, j);
                        Collections.swap(list_volume_btc, i, j);

                        Collections.swap(list_coin_all, i, j);
                        Collections.swap(list_image_all, i, j);
                        Collections.swap(list_coin_name_all, i, j);
                        Collections.swap(list_order_number_all, i, j);
                        Collections.swap(list_price_cur_all, i, j);
                        Collections.swap(list_price_btc_all, i, j);
                        Collections.swap(list_change_1d_all, i, j);
                        Collections.swap(list_change_7d_all, i, j);
                        Collections.swap(list_change_30d_all, i, j);
                        Collections.swap(list_url_all, i, j);
                        Collections.swap(list_chart_all, i, j);
                        Collections.swap(list_volume_btc_all, i, j);
                    }
                } else {
                    sortTask.cancel(true);
                }
            }
        }
    }

    /**
     * filter visible coins by text and favorites
     *
     * @param charText text to search in coin symbol and name
     */
    public synchronized void filter(String charText) {
        // The text watcher already lowercases the input, but this also covers callers such as
        // fillTable and the star button.
        charText = charText.toLowerCase(Locale.getDefault());

        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean onStar = sharedPref.getBoolean("favorites_on", false);//get current status

        list_coin.clear();
        list_image.clear();
        list_coin_name.clear();
        list_order_number.clear();
        list_price_cur.clear();
        list_price_btc.clear();
        list_change_1d.clear();
        list_change_7d.clear();
        list_change_30d.clear();
        list_url.clear();
        list_chart.clear();
        list_volume_btc.clear();

        if (onStar) {//favorites only

            //fill Favorites first
            Set<String> set = sharedPref.getStringSet("favorites", null);
            if (set != null) { //from set of coins
                list_favorites = new ArrayList<String>(set);
            }
            if (charText.length() == 0) {
                for (int i = 0; i < list_favorites.size(); i++) {
                    // Favorites are matched against coin symbols by exact, case-sensitive
                    // equality. indexOf returns the first match, so a symbol appearing twice in
                    // the data shows only its first row.
                    Integer index = list_coin_all.indexOf(list_favorites.get(i));//if in list then return its index

                    if (index != -1) {
                        list_coin.add(list_coin_all.get(index));//take old param from all coins list
                        list_image.add(list_image_all.get(index));
                        list_coin_name.add(list_coin_name_all.get(index));
                        list_order_number.add(list_order_number_all.get(index));
                        list_price_cur.add(list_price_cur_all.get(index));
                        list_price_btc.add(list_price_btc_all.get(index));
                        list_change_1d.add(list_change_1d_all.get(index));
                        list_change_7d.add(list_change_7d_all.get(index));
                        list_change_30d.add(list_change_30d_all.get(index));
                        list_url.add(list_url_all.get(index));
                        list_chart.add(list_chart_all.get(index));
                        list_volume_btc.add(list_volume_btc_all.get(index));
                    }
                }
            } else {
                for (int i = 0; i < list_favorites.size(); i++) {
                    Integer index = list_coin_all.indexOf(list_favorites.get(i));
                    if (index != -1) {
                        // The search matches a substring of either the symbol or the full name.
                        // For example, "bit" matches any coin whose name contains "bit", whatever
                        // its symbol.
                        if ((list_coin_all.get(index).toLowerCase().contains(charText))
                                || (list_coin_name_all.get(index).toLowerCase().contains(charText))) {
                            list_coin.add(list_coin_all.get(index));//take old param from all coins list
                            list_image.add(list_image_all.get(index));
                            list_coin_name.add(list_coin_name_all.get(index));
                            list_order_number.add(list_order_number_all.get(index));
                            list_price_cur.add(list_price_cur_all.get(index));
                            list_price_btc.add(list_price_btc_all.get(index));
                            list_change_1d.add(list_change_1d_all.get(index));
                            list_change_7d.add(list_change_7d_all.get(index));
                            list_change_30d.add(list_change_30d_all.get(index));
                            list_url.add(list_url_all.get(index));
                            list_chart.add(list_chart_all.get(index));
                            list_volume_btc.add(list_volume_btc_all.get(index));
                        }
                    }
                }
            }

        } else {
            if (charText.length() == 0) {
                for (int i = 0; i < list_coin_all.size(); i++) {
                    list_coin.add(list_coin_all.get(i));//take old param from all coins list
                    list_image.add(list_image_all.get(i));
                    list_coin_name.add(list_coin_name_all.get(i));
                    list_order_number.add(list_order_number_all.get(i));
                    list_price_cur.add(list_price_cur_all.get(i));
                    list_price_btc.add(list_price_btc_all.get(i));
                    list_change_1d.add(list_change_1d_all.get(i));
                    list_change_7d.add(list_change_7d_all.get(i));
                    list_change_30d.add(list_change_30d_all.get(i));
                    list_url.add(list_url_all.get(i));
                    list_chart.add(list_chart_all.get(i));
                    list_volume_btc.add(list_volume_btc_all.get(i));
                }
            } else {
                for (int i = 0; i < list_coin_all.size(); i++) {
                    if ((list_coin_all.get(i).toLowerCase().contains(charText))
                            || (list_coin_name_all.get(i).toLowerCase().contains(charText))) {
                        list_coin.add(list_coin_all.get(i));//take old param from all coins list
                        list_image.add(list_image_all.get(i));
                        list_coin_name.add(list_coin_name_all.get(i));
                        list_order_number.add(list_order_number_all.get(i));
                        list_price_cur.add(list_price_cur_all.get(i));
                        list_price_btc.add(list_price_btc_all.get(i));
                        list_change_1d.add(list_change_1d_all.get(i));
                        list_change_7d.add(list_change_7d_all.get(i));
                        list_change_30d.add(list_change_30d_all.get(i));
                        list_url.add(list_url_all.get(i));
                        list_chart.add(list_chart_all.get(i));
                        list_volume_btc.add(list_volume_btc_all.get(i));
                    }
                }
            }
        }

        // The sort also runs with zero matches: its notify clears the rows on screen.
        if (list_coin_all.size() > 0) {//sort the filtered list

            // A new TaskSort is created for every call. Fast typing can therefore start several
            // sorts on the same lists, and sortTask always refers to the most recent one.
            sortTask = new TaskSort();
            sortTask.execute();
        }
    }

    /**
     * show connection error alert dialog
     */
    private void showConnectionAlert() {
        AlertDialog.Builder adb;
        // The Material alert theme exists only from Lollipop on, so older devices fall back to the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            adb = new AlertDialog.Builder(TrendsFragment.this.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            adb = new AlertDialog.Builder(TrendsFragment.this.getActivity());
        }
        adb.setTitle(getActivity().getString(R.string.connection_error))//Connection error
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Retry button clicked
                        final ProgressBar pb_refresh = (ProgressBar) TrendsFragment.this.getActivity().findViewById(R.id.progressbarT);
                        pb_refresh.setVisibility(View.VISIBLE);

                        loadJsonTrends();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing to do here
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = adb.create();
        alert.show();
        // The buttons exist only after show(), so recolouring them must come after that call.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
    }

    /**
     * Offers the store page for this app. It is called at most once per newer server version,
     * because of the stored suggestion version.
     */
    private void sugestUpdate() {

        AlertDialog.Builder adb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            adb = new AlertDialog.Builder(TrendsFragment.this.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            adb = new AlertDialog.Builder(TrendsFragment.this.getActivity());
        }
        adb.setTitle(getActivity().getString(R.string.new_version_tit))//New version
                .setMessage(getActivity().getString(R.string.new_version))//New version available
                .setPositiveButton(R.string.get_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //ok button clicked
                        Uri uri = Uri.parse("market://details?id=info.torsarex.torsarex");
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // ACTION_VIEW with a market URI needs an app that handles it. Without one,
                        // startActivity throws ActivityNotFoundException.
                        startActivity(myAppLinkToMarket);
                    }
                })
                .setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing to do here
                    }
                })
                .setIcon(R.drawable.ic_stat_name);
        AlertDialog alert = adb.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctRedvalue));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
    }

    /**
     * Refreshes summary, gains and balance for a logged-in user. The loaders receive getActivity()
     * from a background thread, so the activity may already be gone when they use it.
     */
    private class Task1 extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg) {

            LoadMainJSON loadMainJSON = new LoadMainJSON(getActivity());
            loadMainJSON.loadJsonSummary();
            LoadGainsJSON loadGainsJSON = new LoadGainsJSON(getActivity());
            loadGainsJSON.loadJsonGains();
            LoadBalanceJSON loadBalanceJSON = new LoadBalanceJSON(getActivity());
            loadBalanceJSON.loadJsonBalace();
            return null;
        }

        @Override
        protected void onPostExecute(String json) {

        }
    }

    /**
     * sort trends
     */
    private class TaskSort extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg) {

            // Sorting an empty list would do nothing anyway. The check also skips work when
            // filter() has just cleared the lists.
            if ((list_coin_all.size() > 0) && (list_coin.size() > 0)) {//avoid crash

                //options: vol, coin, price, chg1d, chg7d, chg30d - each Asc or Desc
                if ("volDesc".equals(currentSortT)) {
                    sortTrendsDesc();
                } else if ("volAsc".equals(currentSortT)) {
                    sortTrendsAsc();
                } else if ("coinDesc".equals(currentSortT)) {
                    sortTrendsCoinDesc();
                } else if ("coinAsc".equals(currentSortT)) {
                    sortTrendsCoinAsc();
                } else if ("priceDesc".equals(currentSortT)) {
                    sortTrendsPriceDesc();
                } else if ("priceAsc".equals(currentSortT)) {
                    sortTrendsPriceAsc();
                } else if ("chg1dDesc".equals(currentSortT)) {
                    sortTrendsChg1dDesc();
                } else if ("chg1dAsc".equals(currentSortT)) {
                    sortTrendsChg1dAsc();
                } else if ("chg7dDesc".equals(currentSortT)) {
                    sortTrendsChg7dDesc();
                } else if ("chg7dAsc".equals(currentSortT)) {
                    sortTrendsChg7dAsc();
                } else if ("chg30dDesc".equals(currentSortT)) {
                    sortTrendsChg30dDesc();
                } else if ("chg30dAsc".equals(currentSortT)) {
                    sortTrendsChg30dAsc();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            // The adapter is only present after fillTable has run once. notifyDataSetChanged must
            // run here on the UI thread, not in doInBackground.
            if (listViewT != null && listViewT.getAdapter() != null) {
                ((BaseAdapter) listViewT.getAdapter()).notifyDataSetChanged();
            }
        }
    }
}
