/*
 * Shows per-coin gains and portfolio totals in a pull-to-refresh list. loadJsonGains sends a
 * Volley POST. On success, onPostsLoaded passes the body to setResponseGains and calls loadGains.
 * loadGains parses whatever getResponseGains returns, cuts out the gains object into eleven
 * parallel lists, sorts them in lockstep, writes the totals onto the header buttons and installs a
 * fresh GainsAdapter. Header buttons call loadGains again with a sort key, so each sort rebuilds
 * the lists from the stored text. onResume either draws from that text or fetches it, and
 * loadGains needs the gsonG instance created in onCreateView.
 */
package info.torsarex.torsarex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tab2Fragment extends Fragment {

    private static final String TAG = "Tab2Fragment";

    /**
     * Built in onCreateView with a date pattern and lenient parsing. loadGains uses it twice: for
     * the whole response and for the cut-out gains segment, so loadGains must not run before
     * onCreateView.
     */
    private Gson gsonG;

    /**
     * The list_ fields are parallel lists: index i in every one of them describes the same coin.
     * The sort methods swap all eleven at the same indexes to keep that alignment, and the same
     * list objects are passed to GainsAdapter.
     */
    private ArrayList<String> list_coin_gains = new ArrayList<>();
    private ArrayList<Double> list_amount_gains = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<Double> list_cost_per_unit = new ArrayList<>();
    private ArrayList<Double> list_current_price = new ArrayList<>();
    private ArrayList<Double> list_change_percent = new ArrayList<>();
    private ArrayList<Double> list_cost = new ArrayList<>();
    private ArrayList<Double> list_current_value = new ArrayList<>();
    private ArrayList<Double> list_unrealized = new ArrayList<>();
    private ArrayList<Double> list_realized = new ArrayList<>();
    /**
     * Holds userCurrency once per row so it lines up index by index with the other lists handed to
     * the adapter.
     */
    private ArrayList<String> list_usrCur = new ArrayList<>();

    private SwipeRefreshLayout swipeContainer;
    private ListView listViewG;

    /**
     * Created once and reused across view re-creation; loadJsonGains adds every gains request to
     * it.
     */
    private RequestQueue requestQueue;

    /**
     * Last sort chosen from a header button, starting empty. Only the buttons read it, to decide
     * between the Desc and Asc variant; loadGains itself sorts by the key it is given.
     */
    public String currentSortG = "";

    /**
     * Set from the summary in each successful loadGains; it is used as the ISO code for
     * Currency.getInstance and as the switch button label in fiat view.
     */
    private String userCurrency = "";
    /**
     * Taken from getDisplayWidth in onCreateView; loadGains shows 6 decimals below 600 and 8
     * otherwise for BTC amounts.
     */
    private Integer displayWidth = 0;

    /**
     * Endpoint that loadJsonGains posts the session key and the BTC flag to.
     */
    private static final String urlGains = "https://torsarex.cc/app/android/v4/android_gains.php";


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Create ListView
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab2_fragment, container, false);

        // Read once per view creation, so the decimal count chosen in loadGains follows the width
        // known at that moment.
        displayWidth = ((GV) getActivity().getApplication()).getDisplayWidth();

        //////////////////////////////////////////////////////////////////////////////////////////////////////
        /// Set the background depending on the night or day mode
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        SharedPreferences preferencesCT = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        // Night mode only changes the spinner color and the list divider here; loadGains reads the
        // same preference again for the total colors.
        Boolean nightModeOn = preferencesCT.getBoolean("night_mode", false);

        //////////////////////////////////////////////////////////////////////////////////////////////////////
        /// Pull down to refresh listener
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerG);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Throttle for pull-to-refresh: elapsed time since getLastUpdate is compared with
                // getReloadPause, both in milliseconds. For example, with a pause of 30000 and a
                // last update 10000 ms ago, 10000 is not greater than 30000, so nothing is fetched
                // and the spinner is stopped at once.
                Double dateCurrent = Double.valueOf(System.currentTimeMillis());
                Double lastUpdate = Double.valueOf(((GV) getActivity().getApplication()).getLastUpdate());
                Double elapsedMiliseconds = (dateCurrent - lastUpdate);
                Double reloadPause = Double.valueOf(((GV) getActivity().getApplication()).getReloadPause());

                if (elapsedMiliseconds > reloadPause) {

                    // Starts the Volley request; the spinner is stopped by onPostsLoaded or
                    // onPostsError when it finishes.
                    loadJsonGains();

                    // Also refreshes the summary and balance data on a background thread so the
                    // other tabs get new data along with this one.
                    new TaskReloadFrom2().execute();

                } else {
                    // Without this the pull gesture would leave the spinner running, since no
                    // request will ever stop it.
                    swipeContainer.setRefreshing(false);
                }

            }
        });

        // Configure the refreshing colors
        if (nightModeOn) {
            swipeContainer.setColorSchemeResources(R.color.ctBackgroundNight);
        } else {
            swipeContainer.setColorSchemeResources(R.color.ctWhite);
        }

        // The spinner arrow takes the night or day color above, drawn on a blue disc in both
        // modes.
        swipeContainer.setProgressBackgroundColorSchemeColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBlue));

        //////////////////////////////////////////////////////////////////////////////////////////////////////
        /// Settings Button listener
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        ImageButton imgButton = (ImageButton) view.findViewById(R.id.settingsGButton);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(settings);
            }
        });


        //////////////////////////////////////////////////////////////////////////////////////////////////////
        /// Switch between fiat currency and bitcoins
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        Button switchCurrencyBtn = (Button) view.findViewById(R.id.curSwitchGBtn);
        // Toggles between BTC and fiat totals. The flag must be changed before loadJsonGains
        // because getParams reads it when Volley builds the request body; the result then redraws
        // the list in the new unit.
        switchCurrencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looked up in the activity rather than this view; the response and error
                // listeners hide it again.
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarG);
                progressBar.setVisibility(View.VISIBLE);

                Boolean btcView = ((GV) getActivity().getApplication()).getShowGainsInBTC();
                if (btcView) {
                    ((GV) getActivity().getApplication()).setShowGainsInBTC(false);

                    loadJsonGains();

                    new TaskReloadFrom2().execute();

                } else {
                    ((GV) getActivity().getApplication()).setShowGainsInBTC(true);

                    loadJsonGains();

                    new TaskReloadFrom2().execute();

                }

            }
        });


        // Hidden at start; onResume shows it when it has to fetch.
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbarG);
        progressBar.setVisibility(View.GONE);


        //////////////////////////////////////////////////////////////////////////////////////////////////////
        /// Sorting buttons listeners
        //////////////////////////////////////////////////////////////////////////////////////////////////////

        Button changeSortBtn = (Button) view.findViewById(R.id.currentChangeGBot);
        changeSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sort buttons toggle per column: a second press on a column sorted Desc gives
                // Asc, and any other state, including Asc or another column, gives Desc. loadGains
                // re-parses the stored response, so the sort starts from key order each time.
                if ("changeDesc".equals(currentSortG)) {
                    loadGains("changeAsc");

                    currentSortG = "changeAsc";
                } else {
                    loadGains("changeDesc");

                    currentSortG = "changeDesc";
                }

            }
        });

        // Same Desc/Asc toggle as the change button, keyed on the cost column.
        Button costSortBtn = (Button) view.findViewById(R.id.costGBtn);
        costSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("costDesc".equals(currentSortG)) {
                    loadGains("costAsc");

                    currentSortG = "costAsc";
                } else {
                    loadGains("costDesc");

                    currentSortG = "costDesc";
                }

            }
        });

        // Same toggle for the current value column, which is also the default sort.
        Button valueSortBtn = (Button) view.findViewById(R.id.currentValueGBtn);
        valueSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("valueDesc".equals(currentSortG)) {
                    loadGains("valueAsc");

                    currentSortG = "valueAsc";
                } else {
                    loadGains("valueDesc");

                    currentSortG = "valueDesc";
                }

            }
        });

        // Same toggle for unrealized gain or loss.
        Button unrealizedSortBtn = (Button) view.findViewById(R.id.unrealizedGBtn);
        unrealizedSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("unrealizedDesc".equals(currentSortG)) {
                    loadGains("unrealizedAsc");

                    currentSortG = "unrealizedAsc";
                } else {
                    loadGains("unrealizedDesc");

                    currentSortG = "unrealizedDesc";
                }

            }
        });

        // Same toggle for realized gain or loss.
        Button realizedSortBtn = (Button) view.findViewById(R.id.realizedGBtn);
        realizedSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ("realizedDesc".equals(currentSortG)) {
                    loadGains("realizedAsc");

                    currentSortG = "realizedAsc";
                } else {
                    loadGains("realizedDesc");

                    currentSortG = "realizedDesc";
                }

            }
        });


        //////////////////////////////////////////////////////////////////////////////////////////////////////
        /// Start process to download and put into the ListView
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        // A view made again for this fragment keeps its queue, so no new dispatcher threads start.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        // The date pattern applies to Date fields gson maps. Lenient mode lets gson accept JSON
        // that strict parsing would reject, which matters for the gains segment loadGains cuts out
        // of the raw text.
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("M/d/yy hh:mm a");
        gsonG = builder.setLenient().create();

        listViewG = (ListView) view.findViewById(R.id.gainsList);

        // The divider color follows night mode; its height is set to 1 pixel after it is set, so
        // the color drawable gets an explicit thickness.
        Drawable mDivider = new ColorDrawable(getResources().getColor(R.color.ctSeparator));

        if (nightModeOn) {
            mDivider = new ColorDrawable(getResources().getColor(R.color.ctSeparatorDark));
        }

        listViewG.setDivider(mDivider);
        listViewG.setDividerHeight(1);

        return view;
    }

    @Override
    public void onResume() {
        // A non-empty getResponseGains is drawn without a network call. An empty string means
        // nothing has been received yet, so a fetch starts with the progress bar shown. A null
        // value also passes the non-empty test, and loadGains then returns because gson gives null
        // for it.
        super.onResume();

        //////////////////////////////////////////////////////////////////////////////////////////////////////
        // Check if is it necessary to refresh the JSON information from server
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        if (!"".equals(((GV) getActivity().getApplication()).getResponseGains())) {

            // Load data
            loadGains("");

        } else {


            // Same pair of loads as pull-to-refresh, but without the reload-pause check.
            loadJsonGains();

            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarG);
            progressBar.setVisibility(View.VISIBLE);

            new TaskReloadFrom2().execute();


        }
    }

    /**
     * Runs the summary and balance loaders off the main thread. It returns null and its pre and
     * post hooks add nothing, so nothing here waits for or reacts to their completion.
     */
    private class TaskReloadFrom2 extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Both loaders get the activity at the moment the task runs; each task instance can
            // execute only once, so callers create a new one every time.
            new LoadMainJSON(getActivity()).loadJsonSummary();
            new LoadBalanceJSON(getActivity()).loadJsonBalace();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Create listener when request and response from volley
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        // Stores the body and the current time before drawing. loadGains parses getResponseGains,
        // and the pull-to-refresh throttle measures from getLastUpdate. This happens even when the
        // stored body carries a non-200 response_code.
        @Override
        public void onResponse(final String response) {

            // A null activity means the fragment is detached; the response is then dropped,
            // because every later step needs the activity.
            if (getActivity() != null) {


                ((GV) getActivity().getApplication()).setResponseGains(response);
                ((GV) getActivity().getApplication()).setLastUpdate(System.currentTimeMillis());

                // Drawing only happens when the progress bar is found in the activity's current
                // layout, which confirms this tab's views are present.
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarG);
                if (progressBar != null) {
                    swipeContainer.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);

                    // Always redraws with the default sort, value descending, whatever
                    // currentSortG holds.
                    loadGains("");
                }
            }

        }
    };

    /**
     * Network or server failures end here. The error is always logged; the spinners are stopped
     * and the retry dialog is shown only while the fragment is attached and its progress bar
     * exists.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(Tab2Fragment.class.getSimpleName(), error.toString());

            if (getActivity() != null) {

                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarG);
                if (progressBar != null) {
                    swipeContainer.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);

                    // Show alert
                    showConnectionAlert();
                }

            }
        }
    };


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Group of methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    private void loadJsonGains() {

        // The session string from the CTX preferences is the only credential; with no session or
        // an empty one the user is sent to LoginActivity instead of making a request.
        SharedPreferences preferencesCTX = getActivity().getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        final String api = preferencesCTX.getString("session", null);

        if (api != null && !"".equals(api)) {
            // POST request whose form body is built by the getParams override; Volley calls it
            // when the request is sent, not when it is created.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlGains, onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> map = new HashMap<>();
                    // The raw session is not sent; MD5.md5 of it goes in the api_key field.
                    map.put("api_key", MD5.md5(api));

                    // Read at send time, so the btc field is "true" or "false" according to the
                    // flag as it stands when Volley calls getParams.
                    Boolean btcView = ((GV) getActivity().getApplication()).getShowGainsInBTC();

                    map.put("btc", String.valueOf(btcView));

                    return map;
                }
            };

            // Per-attempt timeout of 7000 ms, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(7000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
        } else {
            // Also reached from the Retry button of the connection dialog, since that calls this
            // method directly.
            Intent login = new Intent(getActivity(), LoginActivity.class);
            startActivity(login);
        }
    }

    /**
     * Rebuilds the whole list from the stored response and sorts it by orderBy. An empty string or
     * "valueDesc" means current value descending; each other key maps to one sort method, and an
     * unknown key leaves the rows in key order. response_code "200" draws, "403" opens login, and
     * anything else shows the connection alert.
     */
    public void loadGains(String orderBy) {

        // Parses the cached response. Before the first response is cached it does nothing; that
        // response draws the list.
        String jsonString = ((GV) getActivity().getApplication()).getResponseGains();

        // Parsed once as a whole to get response_code and the summary; the per-coin entries are
        // parsed separately below from a cut-out substring.
        GainsJSON mGainsJSON = gsonG.fromJson(jsonString, GainsJSON.class);
        if (mGainsJSON == null) return;

        if ("200".equals(mGainsJSON.getResponse_code())) {

            if (getActivity() != null) {

                ((GV) getActivity().getApplication()).setUserCURRENCY(mGainsJSON.getSummary().getUser_currency());
                // Both the application-level currency and this fragment's copy are updated before
                // any formatting, since Currency.getInstance below needs this code.
                userCurrency = mGainsJSON.getSummary().getUser_currency();



                TextView dateUpdated = (TextView) getActivity().findViewById(R.id.dateUpdatedGLbl);
                // getTimeUpdate is in seconds; multiplying by 1000L turns it into the milliseconds
                // Date expects, in long arithmetic.
                String dateOfUpdate = DateFormat.format("MMM d, h:mm a", new Date((mGainsJSON.getSummary().getTimeUpdate() * 1000L))).toString();
                ((GV) getActivity().getApplication()).setDateOfUpdate(dateOfUpdate);
                dateUpdated.setText(dateOfUpdate);

                //// Add global variable to control if the trends where update or not
                String oldTrendsUpdate = ((GV) getActivity().getApplication()).getDateOfUpdateTrends();
                // Marks the trends data as old when the new update text differs from the text the
                // trends were stored with. An empty trends text means no trends have been stored
                // yet, so the flag is left untouched.
                if (!dateOfUpdate.equals(oldTrendsUpdate) && !"".equals(oldTrendsUpdate)) {
                    ((GV) getActivity().getApplication()).setTrendsDateIsOld(true);
                }


                // Throws IllegalArgumentException if the summary currency is not a valid ISO 4217
                // code, so a bad currency stops the redraw here.
                Currency tempCur = Currency.getInstance(userCurrency);

                // Fiat totals and the total percentage always show exactly two decimals.
                NumberFormat totalFiatFormat = NumberFormat.getInstance();
                totalFiatFormat.setCurrency(tempCur);
                totalFiatFormat.setMaximumFractionDigits(2);
                totalFiatFormat.setMinimumFractionDigits(2);

                // Starts at six decimals, which is also what remains when displayWidth is null and
                // the width check below is skipped.
                NumberFormat amountFormat = NumberFormat.getInstance();
                amountFormat.setCurrency(tempCur);

                amountFormat.setMaximumFractionDigits(6);
                amountFormat.setMinimumFractionDigits(6);

                // Width 600 and above uses eight decimals; for example, a width of 480 gives
                // 0.123457 while 720 gives 0.12345678.
                if (displayWidth != null) {
                    if (displayWidth < 600) {
                        amountFormat.setMaximumFractionDigits(6);
                        amountFormat.setMinimumFractionDigits(6);
                    } else {
                        amountFormat.setMaximumFractionDigits(8);
                        amountFormat.setMinimumFractionDigits(8);
                    }
                }


                /// Get all the View Objects from the screen
                Button changePercentBtn = (Button) getActivity().findViewById(R.id.currentChangeGBot);
                // Looked up in the activity on every call; they are the same header buttons whose
                // listeners were set in onCreateView.
                Button costBtn = (Button) getActivity().findViewById(R.id.costGBtn);
                Button currentValueBtn = (Button) getActivity().findViewById(R.id.currentValueGBtn);
                Button unrealizedBtn = (Button) getActivity().findViewById(R.id.unrealizedGBtn);
                Button realizedBtn = (Button) getActivity().findViewById(R.id.realizedGBtn);
                Button curSwitchGainsBtn = (Button) getActivity().findViewById(R.id.curSwitchGBtn);

                /////////////////////////////////////////////////////////////////////////////////////////////
                /// Verify if the JSON file has the right structure
                /////////////////////////////////////////////////////////////////////////////////////////////
                String jsonSgmnt = "";
                // The gains object is taken by position in the raw text. firstJsnIndx is the
                // marker position plus 9, which is the opening brace, because the marker is ten
                // characters long and ends with that brace.
                if (jsonString.contains(",\"gains\":{")) {
                    int firstJsnIndx = (jsonString.indexOf(",\"gains\":{") + 9);
                    // Candidate end of the gains object: the position of a quote followed by three
                    // closing braces.
                    int lastJsnIndx = jsonString.indexOf("\"}}}");

                    // If a summary key follows the gains key, the cut can stop right before its
                    // comma, which is just after the gains object's closing brace.
                    int lastJsnIndx2 = jsonString.indexOf(",\"summary\":{");


                    // Summary after gains: the end moves to the summary comma when that comes
                    // before the triple-brace marker. For example, with gains at 20 and summary at
                    // 300, and the marker at 410, the end becomes 300 and the segment is the full
                    // gains object. Otherwise only the final character, the outer closing brace,
                    // is dropped.
                    if (lastJsnIndx2 > firstJsnIndx) {
                        if (lastJsnIndx > lastJsnIndx2) {
                            lastJsnIndx = lastJsnIndx2;
                        }
                    } else {
                        // Operation if does not match with last index
                        lastJsnIndx = (jsonString.length() - 1);
                    }

                    // The end index is exclusive, so the character at lastJsnIndx, the comma or
                    // the last brace, is not part of the segment.
                    jsonSgmnt = jsonString.substring(firstJsnIndx, lastJsnIndx);
                } else {
                    // A response without the gains marker leaves the current list and totals as
                    // they were.
                    return;
                }

                /////////////////////////////////////////////////////////////////////////////////////////////
                /// After verification, extract information from the organized JSON
                /////////////////////////////////////////////////////////////////////////////////////////////
                Type typeGains = new TypeToken<TreeMap<String, GainsJSON.GainsData>>() {
                }.getType();
                // A TreeMap keeps the coins in ascending key order, which is the order the lists
                // start in before sorting.
                TreeMap<String, GainsJSON.GainsData> tempGainsList = gsonG.fromJson(jsonSgmnt, typeGains);


                // Cleared together so every list starts at size zero and the indexes stay aligned
                // while the loop below appends one value per coin to each.
                list_coin_gains.clear();
                list_amount_gains.clear();
                list_image.clear();
                list_cost_per_unit.clear();
                list_current_price.clear();
                list_change_percent.clear();
                list_cost.clear();
                list_current_value.clear();
                list_unrealized.clear();
                list_realized.clear();
                list_usrCur.clear();


                /////////////////////////////////////////////////////////////////////////////////////////////
                /// Loops to fill out the local ArrayList variables to fill out the ListView values
                /////////////////////////////////////////////////////////////////////////////////////////////
                Double total_cost = 0.0;
                // Totals are summed over the unsorted coins; sorting only reorders rows, so the
                // sums are the same whatever orderBy is.
                Double total_value = 0.0;
                Double total_unrealized = 0.0;
                Double total_realized = 0.0;

                // Each pass appends exactly one element to all eleven lists, so their sizes always
                // match the number of map entries.
                for (Map.Entry<String, GainsJSON.GainsData> entry : tempGainsList.entrySet()) {

                    String key = entry.getKey();

                    //// ADD EACH FIELD FROM THE CURRENT COIN TO COIN ARRAY FOR USING IN THE LISTVIEW
                    list_coin_gains.add(tempGainsList.get(key).getCoin());
                    list_amount_gains.add(tempGainsList.get(key).getAmount());
                    list_image.add(tempGainsList.get(key).getImage());
                    list_cost_per_unit.add(tempGainsList.get(key).getCost_per_unit());
                    list_current_price.add(tempGainsList.get(key).getCurrent_price());
                    list_change_percent.add(tempGainsList.get(key).getChange_percent());

                    list_cost.add(tempGainsList.get(key).getCost());

                    list_current_value.add(tempGainsList.get(key).getCurrent_value());
                    list_unrealized.add(tempGainsList.get(key).getUnrealized());
                    list_realized.add(tempGainsList.get(key).getRealized());

                    //// ADD THE USER FIAT CURRENCY
                    list_usrCur.add(userCurrency);

                    // Each total adds the same per-coin values that go into the lists, so the
                    // header totals match the sum of the rows.
                    total_cost = total_cost + tempGainsList.get(key).getCost();
                    total_value = total_value + tempGainsList.get(key).getCurrent_value();
                    total_unrealized = total_unrealized + tempGainsList.get(key).getUnrealized();
                    total_realized = total_realized + tempGainsList.get(key).getRealized();

                }

                ////////////////////////////////////////////////////////////////////
                /// SAVE VARIABLES INTO THE GLOBAL VARIABLES TO BE USED FROM THE TREND AND CHART
                ////////////////////////////////////////////////////////////////////
                ((GV) getActivity().getApplication()).setList_coinGains(list_coin_gains);
                ((GV) getActivity().getApplication()).setList_costPerUnit(list_cost_per_unit);


                ////////////////////////////////////////////////////////////////////
                /// CHECK SORTING TYPE AFTER REGULAR LOADING
                ////////////////////////////////////////////////////////////////////
                if ("".equals(orderBy) || "valueDesc".equals(orderBy)) {
                    ////////////////////////////////////////////////////////////////////
                    /// DEFAULT SORT BY CURRENT VALUE DESCENDING
                    ////////////////////////////////////////////////////////////////////
                    sortValueDesc();

                } else if ("valueAsc".equals(orderBy)) {
                    // Every branch sorts the same lists in place and then updates the sorting
                    // label; only the compared list and the direction differ.
                    sortValueAsc();
                } else if ("costDesc".equals(orderBy)) {
                    sortCostDesc();
                } else if ("costAsc".equals(orderBy)) {
                    sortCostAsc();
                } else if ("unrealizedDesc".equals(orderBy)) {
                    sortUnrealizedDesc();
                } else if ("unrealizedAsc".equals(orderBy)) {
                    sortUnrealizedAsc();
                } else if ("realizedDesc".equals(orderBy)) {
                    sortRealizedDesc();
                } else if ("realizedAsc".equals(orderBy)) {
                    sortRealizedAsc();
                } else if ("changeDesc".equals(orderBy)) {
                    sortChangeDesc();
                } else if ("changeAsc".equals(orderBy)) {
                    sortChangeAsc();
                } else if ("costUnitDesc".equals(orderBy)) {
                    sortCostUnitDesc();
                } else if ("costUnitAsc".equals(orderBy)) {
                    sortCostUnitAsc();
                } else if ("priceDesc".equals(orderBy)) {
                    sortPriceDesc();
                } else if ("priceAsc".equals(orderBy)) {
                    sortPriceAsc();
                } else if ("coinDesc".equals(orderBy)) {
                    sortCoinDesc();
                } else if ("coinAsc".equals(orderBy)) {
                    sortCoinAsc();
                }

                // Calculate total percentage; with no cost (no coins) there is no change to show
                Double totalChangePercent = total_cost == 0 ? 0d : ((total_value * 100 / total_cost)) - 100;

                // The percentage is current value over cost, minus 100. For example, cost 200 and
                // value 250 give 250 * 100 / 200 - 100 = 25, shown as 25.00 plus the percentage
                // symbol. With zero cost it shows 0.00.
                changePercentBtn.setText(totalFiatFormat.format(totalChangePercent) + getActivity().getApplicationContext().getResources().getText(R.string.percentage_symbol));

                ////////////////////////////////////////////////////////////////////
                /// SETTING TEXT FOR TOTALS TEXTVIEW
                ////////////////////////////////////////////////////////////////////
                Boolean showGainsInBTC = ((GV) getActivity().getApplication()).getShowGainsInBTC();
                // In BTC view the totals use the 6 or 8 decimal amount format and the switch
                // button shows BTC styling; in fiat view they use two decimals and the button
                // shows the currency code.
                if (showGainsInBTC) {
                    curSwitchGainsBtn.setText(getActivity().getApplicationContext().getResources().getText(R.string.btc));
                    curSwitchGainsBtn.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBtcYellow));
                    curSwitchGainsBtn.setBackground(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.btc_button));

                    costBtn.setText(amountFormat.format(total_cost));
                    currentValueBtn.setText(amountFormat.format(total_value));

                    unrealizedBtn.setText(amountFormat.format(total_unrealized));
                    realizedBtn.setText(amountFormat.format(total_realized));
                } else {

                    curSwitchGainsBtn.setText(userCurrency);
                    curSwitchGainsBtn.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBlue));
                    curSwitchGainsBtn.setBackground(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.blue_button));

                    costBtn.setText(totalFiatFormat.format(total_cost));
                    currentValueBtn.setText(totalFiatFormat.format(total_value));

                    unrealizedBtn.setText(totalFiatFormat.format(total_unrealized));
                    realizedBtn.setText(totalFiatFormat.format(total_realized));
                }


                ///////////////////////////////////////////////////////////////////////////////////////
                ///////////// SET COLOR FOR CHANGE PERCENTAGE TEXTVIEW
                ///////////////////////////////////////////////////////////////////////////////////////
                Boolean nightModeOn = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE).getBoolean("night_mode", false);

                // Zero counts as a gain and is shown green; both night and day branches pick the
                // same green resource, and any negative total is red.
                if (totalChangePercent >= 0d) {
                    if (nightModeOn) {
                        changePercentBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctGreenvalueG));
                    } else {
                        changePercentBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctGreenvalueG));
                    }
                } else {
                    changePercentBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctRedvalue));
                }

                // Realized total follows the same sign rule as the percentage.
                if (total_realized >= 0d) {
                    if (nightModeOn) {
                        realizedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctGreenvalueG));
                    } else {
                        realizedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctGreenvalueG));
                    }
                } else {
                    realizedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctRedvalue));
                }

                // Unrealized total follows the same sign rule.
                if (total_unrealized >= 0d) {
                    if (nightModeOn) {
                        unrealizedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctGreenvalueG));
                    } else {
                        unrealizedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctGreenvalueG));
                    }
                } else {
                    unrealizedBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctRedvalue));
                }

                ///////////////////////////////////////////////////////////////////////////////////////
                ///////////// END SET COLOR FOR CHANGE PERCENTAGE TEXTVIEW
                ///////////////////////////////////////////////////////////////////////////////////////

                /// CREATE GainsAdapter VARIABLE
                GainsAdapter gainsAdapter = new GainsAdapter(getActivity(), list_coin_gains, list_image, list_amount_gains, list_cost_per_unit, list_current_price, list_change_percent, list_cost, list_current_value, list_unrealized, list_realized, list_usrCur, displayWidth, this);
                // A new adapter is built on every load from the field lists themselves, the same
                // objects the next loadGains clears and refills, and it receives this fragment.
                listViewG.setAdapter(gainsAdapter);


            }



        } else if ("403".equals(mGainsJSON.getResponse_code())) {
            // A 403 code sends the user to log in again; unlike the other branches it does not
            // first check that the activity is attached.
            Intent login = new Intent(getActivity(), LoginActivity.class);
            startActivity(login);

        } else if (getActivity() != null) {

            // Any other code is treated like a network error: spinners stop and the Retry dialog
            // appears, but only when the progress bar exists.
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbarG);
            if (progressBar != null) {
                swipeContainer.setRefreshing(false);
                progressBar.setVisibility(View.GONE);

                // Show alert
                showConnectionAlert();
            }

        }

    }

    /**
     * Exchange sort: for each position i, every later row j with a larger value is swapped into i,
     * so i ends with the largest remaining value. For example, values 5, 9, 7 become 9, 5, 7 at i
     * = 0 and 9, 7, 5 at i = 1. It runs in quadratic time and may change the order of equal
     * values.
     */
    private void sortValueDesc() {
        //// SORT BY CURRENT VALUE DESCENDING
        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_current_value.get(i) < list_current_value.get(j)) {

                    // All eleven lists are swapped at the same two indexes; leaving one out would
                    // pair that column with the wrong coin.
                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        // The label is updated after the swaps, so it always names the order currently in the
        // lists.
        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Current Value (Descending)");

    };

    /**
     * Mirror of sortValueDesc: a swap happens when the earlier value is larger, so the smallest
     * remaining value moves forward.
     */
    private void sortValueAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_current_value.get(i) > list_current_value.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Current Value (Ascending)");

    };

    /**
     * Same exchange sort as sortValueDesc, compared on total cost per coin.
     */
    private void sortCostDesc() {
        //// SORT BY COST DESCENDING
        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_cost.get(i) < list_cost.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Cost (Descending)");
    };

    /**
     * Ascending by cost: for example, costs 30, 10, 20 become 10, 30, 20 and then 10, 20, 30.
     */
    private void sortCostAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_cost.get(i) > list_cost.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Cost (Ascending)");
    }

    /**
     * Descending by unrealized gain or loss, so the largest gain comes first and the largest loss
     * last.
     */
    private void sortUnrealizedDesc() {
        //// SORT BY UNREALIZED GAIN/LOSS DESCENDING
        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_unrealized.get(i) < list_unrealized.get(j)) {


                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Unrealized Gain/Loss (Descending)");
    };

    /**
     * Ascending by unrealized gain or loss, so the largest loss comes first.
     */
    private void sortUnrealizedAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_unrealized.get(i) > list_unrealized.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Unrealized Gain/Loss (Ascending)");

    }

    /**
     * Descending by realized gain or loss, with the same lockstep swaps.
     */
    private void sortRealizedDesc() {
        //// SORT BY REALIZED GAIN/LOSS DESCENDING
        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_realized.get(i) < list_realized.get(j)) {


                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Realized Gain/Loss (Descending)");
    };

    /**
     * Ascending by realized gain or loss.
     */
    private void sortRealizedAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_realized.get(i) > list_realized.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Realized Gain/Loss (Ascending)");

    }

    /**
     * Descending by each coin's change percentage; a header button selects it through
     * "changeDesc".
     */
    private void sortChangeDesc() {
        //// SORT BY CURRENT CHANGE DESCENDING
        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_change_percent.get(i) < list_change_percent.get(j)) {


                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Current Change (Descending)");
    };

    /**
     * Ascending by change percentage, the second press of the change button.
     */
    private void sortChangeAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_change_percent.get(i) > list_change_percent.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Current Change (Ascending)");

    }

    /**
     * Descending by cost per unit. No header button here sends this key; it runs only when
     * loadGains receives "costUnitDesc" from another caller.
     */
    private void sortCostUnitDesc() {
        //// SORT BY COST PER UNIT DESCENDING
        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_cost_per_unit.get(i) < list_cost_per_unit.get(j)) {


                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Cost per Unit (Descending)");
    };

    /**
     * Ascending by cost per unit, reached only through the "costUnitAsc" key.
     */
    private void sortCostUnitAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_cost_per_unit.get(i) > list_cost_per_unit.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Cost per Unit (Ascending)");

    }

    /**
     * Descending by current price, reached only through the "priceDesc" key.
     */
    private void sortPriceDesc() {
        //// SORT BY CURRENT PRICE DESCENDING
        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_current_price.get(i) < list_current_price.get(j)) {


                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Current Price (Descending)");
    };

    /**
     * Ascending by current price, reached only through the "priceAsc" key.
     */
    private void sortPriceAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                if (list_current_price.get(i) > list_current_price.get(j)) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Current Price (Ascending)");

    }

    /**
     * Descending by coin name, compared without regard to case, so "btc" and "BTC" count as equal
     * and may end up in either order.
     */
    private void sortCoinDesc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                // A negative compareToIgnoreCase means row i sorts before row j alphabetically, so
                // the later name is moved forward; for example "ADA", "XRP" becomes "XRP", "ADA".
                if ((list_coin_gains.get(i).compareToIgnoreCase(list_coin_gains.get(j))) < 0) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Coin (Descending)");
    };

    /**
     * Ascending by coin name, case ignored.
     */
    private void sortCoinAsc() {

        for (int i = 0; i < list_coin_gains.size(); i++) {
            for (int j = i + 1; j < list_coin_gains.size(); j++) {

                // A positive result means row i comes after row j alphabetically, so j moves
                // forward.
                if (list_coin_gains.get(i).compareToIgnoreCase(list_coin_gains.get(j)) > 0) {

                    Collections.swap(list_coin_gains, i, j);
                    Collections.swap(list_amount_gains, i, j);
                    Collections.swap(list_image, i, j);
                    Collections.swap(list_cost_per_unit, i, j);
                    Collections.swap(list_current_price, i, j);
                    Collections.swap(list_change_percent, i, j);
                    Collections.swap(list_cost, i, j);
                    Collections.swap(list_current_value, i, j);
                    Collections.swap(list_unrealized, i, j);
                    Collections.swap(list_realized, i, j);
                    Collections.swap(list_usrCur, i, j);
                }
            }
        }

        TextView sortingByGLbl = (TextView) getActivity().findViewById(R.id.sortingByGLbl);
        sortingByGLbl.setText("Sorting by: Coin (Ascending)");

    }

    /**
     * Connection error dialog. Retry only sends the gains request again; it does not show the
     * progress bar or start the background summary and balance loads. The negative button only
     * closes the dialog.
     */
    private void showConnectionAlert() {

        AlertDialog.Builder builder;
        // The Material alert theme is used from API 21 on; older versions get the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }


        builder.setTitle(getActivity().getString(R.string.connection_error))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The outcome comes back through the same listeners, so a further failure
                        // shows this dialog again.
                        loadJsonGains();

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
        // getButton is called after show() because the dialog creates its buttons only when it is
        // shown, and both are then recolored blue.
        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));

        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));

    }


}
