/*
 * Shows the user's balances as a list split into sections, grouped by exchange, trade group or
 * trade type as chosen in a spinner. loadJsonBalance posts the session hash and the grouping
 * options with Volley, and the raw reply is kept in the GV application object together with the
 * update time, so a later onResume can draw it again without a new request. loadBalance cuts the
 * reply's "details" object into one JSON string per group. TaskSortBal then orders the groups and
 * their coins off the main thread and flattens them into parallel row lists for BalanceAdapter.
 * Pull-to-refresh, the deposit/withdrawal label and a spinner change each start a new fetch, and
 * when a session is stored they also run Task1B to reload summary and gains data.
 */
package info.torsarex.torsarex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BalanceFragment extends Fragment{

    /**
     * Endpoint for the grouped balance POST; the reply is read for a response_code and for a
     * "details" object keyed by group name.
     */
    private static final String urlBalance = "https://torsarex.cc/app/android/v4/android_grouped_balance.php";
    private RequestQueue requestQueue;
    /**
     * Lenient Gson used both for the whole reply in loadBalance and for each group's JSON string
     * in sortBalance.
     */
    private Gson gsonBal;
    /**
     * Group names and their raw JSON objects, kept at the same index; sortBalance always swaps
     * both lists together so a name never loses its content.
     */
    private ArrayList<String> list_groups = new ArrayList<>();
    private ArrayList<String> list_group_contents = new ArrayList<>();
    /**
     * Sort rank per group, filled only when grouping by trade type and swapped in step with
     * list_groups.
     */
    private ArrayList<Integer> list_group_order = new ArrayList<>();
    /**
     * The six row lists from here on are parallel: index i in each describes one list row, either
     * a section header or a coin, and all six are handed to BalanceAdapter.
     */
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<Double> list_amount = new ArrayList<>();
    private ArrayList<Double> list_valueCur = new ArrayList<>();
    private ArrayList<Double> list_valueBtc = new ArrayList<>();
    private ArrayList<String> list_belongtoGroup = new ArrayList<>();
    /**
     * Per-group buffers, cleared for every group in sortBalance so one group's coins can be sorted
     * before they are appended to the row lists.
     */
    private ArrayList<String> list_coin_temp = new ArrayList<>();
    private ArrayList<Integer> list_image_temp = new ArrayList<>();
    private ArrayList<Double> list_amount_temp = new ArrayList<>();
    private ArrayList<Double> list_valueCur_temp = new ArrayList<>();
    private ArrayList<Double> list_valueBtc_temp = new ArrayList<>();
    private ArrayList<String> list_belongtoGroup_temp = new ArrayList<>();
    /**
     * Spinner labels; the exact strings are matched in BalSpinnerOnItemSelectedListener to map
     * them to the API group codes, so a change here must be made there too.
     */
    private ArrayList<String> list_SpinnerOptions = new ArrayList<>();
    /**
     * Empty until loadBalance reads it from GV, so a new fragment instance always fetches on its
     * first onResume.
     */
    private String userCurrency = "";
    private SwipeRefreshLayout swipeContainerB;
    private ListView listViewB;
    /**
     * Holds the most recently started sort task.
     */
    private TaskSortBal sortTaskBal;
    /**
     * Width read from GV in onCreateView; passed to BalanceAdapter and checked in loadBalance
     * against 600 to choose six or eight BTC fraction digits.
     */
    private Integer displayWidth;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //////////////////////
        //inflate the layout//
        //////////////////////
        final View view = inflater.inflate(R.layout.balance_fragment,container,false);
        displayWidth = ((GV) getActivity().getApplication()).getDisplayWidth();

        ///////////////
        //Button View//
        ///////////////
        ImageButton btnSettingsView = view.findViewById(R.id.settingsBButton);

        ///////////////////
        //Button Listener//
        ///////////////////
        btnSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the settings screen; on return onResume runs again and rebuilds the
                // spinner and label from GV.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        ///////////////
        //Progressbar//
        ///////////////
        ProgressBar progressBar = view.findViewById(R.id.progressbarB);
        // Both bars start hidden; onResume shows the large bar for a first load, while clicks and
        // retries show the mini bar for a reload over data already shown.
        progressBar.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progressbarMiniB);
        progressBar.setVisibility(View.GONE);

        // CT holds display settings such as night_mode and CTX holds the session string; the
        // session is read once here, so the click and refresh listeners below use the value from
        // view creation.
        SharedPreferences sharedPreferencesCT = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCTX = getActivity().getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        Boolean nightMode = sharedPreferencesCT.getBoolean("night_mode", false);
        final String checkApi = sharedPreferencesCTX.getString("session", null);

        ////////////////
        //DepWithLabel//
        ////////////////
        final TextView depWithLbl = view.findViewById(R.id.depWithLbl);

        /////////////////////////
        //DepWithLabel Listener//
        /////////////////////////
        depWithLbl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Flips the exclude flag in GV and sets the label to match; loadJsonBalance reads
                // the flag when the request body is built, so the new value is sent as
                // exclude_dep_with.
                if (((GV) getActivity().getApplication()).getExcludeDepWithInBalance()){
                    //removing deposits and withdrawals is activated - remove is now being deactivated
                    depWithLbl.setText(getResources().getText(R.string.depwith_on, null));
                    ((GV) getActivity().getApplication()).setExcludeDepWithInBalance(false);

                } else{//removing deposits and withdrawals is deactivated - remove is now being activated
                    depWithLbl.setText(getResources().getText(R.string.depwith_off, null));
                    ((GV) getActivity().getApplication()).setExcludeDepWithInBalance(true);
                }
                // The mini bar is used because data is already on screen; onPostsLoaded or
                // onPostsError hides it again.
                ProgressBar progressBar = getActivity().findViewById(R.id.progressbarMiniB);
                progressBar.setVisibility(View.VISIBLE);
                //load Json data - Balance
                loadJsonBalance();
                //load Json data - Summary & Gains
                if (!"".equals(checkApi) && checkApi != null) {
                    // Summary and gains reload only with a non-empty session; the balance call
                    // itself opens the login screen when there is none.
                    new Task1B().execute();
                }
            }
        });

        /////////////////////////
        //ListView PullToRefresh//
        /////////////////////////
        swipeContainerB = view.findViewById(R.id.swipeContainerB);
        swipeContainerB.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both times are in milliseconds and reloadPause is compared directly with their
                // difference. For example, a last update 10000 ms ago with a pause of 30000 ms
                // skips the reload and only stops the refresh spinner.
                Double currentTimestamp = Double.valueOf(System.currentTimeMillis());
                Double lastTimestamp = Double.valueOf(((GV) getActivity().getApplication()).getLastUpdate().longValue());

                Double timeDiff = currentTimestamp-lastTimestamp;
                Double reloadPause = (double) ((GV) getActivity().getApplication()).getReloadPause();
                //only reload if time difference > reloadpause
                if (timeDiff > reloadPause) {
                    //load Json data - Balance
                    loadJsonBalance();
                    //load Json data - Summary & Gains
                    if (!"".equals(checkApi) && checkApi != null) {
                        new Task1B().execute();
                    }
                } else {
                    //don't reload; swipecontainer set to false
                    swipeContainerB.setRefreshing(false);
                }
            }
        });
        //color of the refresh spinner depends on night mode
        if (nightMode) {
            swipeContainerB.setColorSchemeResources(R.color.ctBackgroundNight);
        } else {
            swipeContainerB.setColorSchemeResources(R.color.ctWhite);
        }
        swipeContainerB.setProgressBackgroundColorSchemeColor(getActivity().getApplicationContext().getResources().getColor(R.color.ctBlue));

        // Create RequestQueue
        // A view made again for this fragment keeps its queue, so no new dispatcher threads start.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        // Lenient mode lets Gson accept JSON that strict parsing rejects; the date pattern applies
        // to any Date fields in the parsed types.
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("M/d/yy hh:mm a");
        gsonBal = builder.setLenient().create();

        listViewB = view.findViewById(R.id.blanceList);
        ColorDrawable dividerDay = new ColorDrawable(getResources().getColor(R.color.ctSeparator));
        ColorDrawable dividerNight = new ColorDrawable(getResources().getColor(R.color.ctSeparatorDark));
        ColorDrawable divider = dividerDay;
        if (nightMode){
            divider = dividerNight;
        }
        // Divider colour follows night mode; the height of 1 is in pixels.
        listViewB.setDivider(divider);
        listViewB.setDividerHeight(1);

        return view;
    }

    public void onResume(){
        super.onResume();

        ((GV) getActivity().getApplication()).setJustResumedBalanceFragment(true);

        ////////////////////
        //Resuming Spinner//
        ////////////////////
        //get spinner options
        list_SpinnerOptions.clear();
        // The order here fixes the spinner positions used below: 0 exchange, 1 group, 2 type.
        list_SpinnerOptions.add("by Exchange");
        list_SpinnerOptions.add("by Trade-Group");
        list_SpinnerOptions.add("by Trade Type");

        ////////////////////
        //Resuming DepWith//
        ////////////////////
        TextView depWithLbl = getActivity().findViewById(R.id.depWithLbl);
        // Matches the label to the flag in GV with the same mapping the click listener uses,
        // because the view may have been rebuilt since the last click.
        if (((GV) getActivity().getApplication()).getExcludeDepWithInBalance()){//remove == true
            depWithLbl.setText(getResources().getText(R.string.depwith_off, null));
        } else{//remove == false
            depWithLbl.setText(getResources().getText(R.string.depwith_on, null));
        }

        //implement spinner with the spinnerOptions from list_SpinnerOptions
        Spinner spinner = getActivity().findViewById(R.id.balanceSpin);
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),R.layout.layout_spinner_blue, list_SpinnerOptions);
        //get stored data
        SharedPreferences sharedPreferencesCT = getActivity().getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCTX = getActivity().getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        Boolean nightMode = sharedPreferencesCT.getBoolean("night_mode", false);
        String session = sharedPreferencesCTX.getString("session", null);
        if (nightMode){
            spinAdapter.setDropDownViewResource(R.layout.layout_spinner_item_blue_night);
        }else {
            spinAdapter.setDropDownViewResource(R.layout.layout_spinner_item_blue);
        }

        spinner.setAdapter(spinAdapter);
        // Restores the position for the stored grouping; any other value leaves position 0, "by
        // Exchange".
        if ("group".equals(((GV) getActivity().getApplication()).getGroupBalanceBy())) {
            spinner.setSelection(1);
        } else if ("type".equals(((GV) getActivity().getApplication()).getGroupBalanceBy())) {
            spinner.setSelection(2);
        }
        // Setting the adapter and selection can make the spinner report a selection; the
        // justResumed flag set at the top of onResume makes the listener skip that first report
        // instead of reloading.
        spinner.setOnItemSelectedListener(new BalSpinnerOnItemSelectedListener());


        // Fetches when GV has no cached reply or when userCurrency is still empty, which holds for
        // every new fragment instance; otherwise the cached reply is drawn again with no request.
        if ("".equals(((GV) getActivity().getApplication()).getResponseBalance()) || "".equals(userCurrency)) {
            //load Json data - Balance
            loadJsonBalance();
            //show progressbar
            ProgressBar progressBar = getActivity().findViewById(R.id.progressbarB);
            // The large bar is used here since the list has nothing to show yet.
            progressBar.setVisibility(View.VISIBLE);
            progressBar = getActivity().findViewById(R.id.progressbarMiniB);
            progressBar.setVisibility(View.GONE);
            //load Json data - Summary & Gains
            if (!"".equals(session) && session != null) {
                new Task1B().execute();
            }
        } else {
            //Show Data
            loadBalance();
        }
    }

    /**
     * Sends the balance request, or opens LoginActivity when no session is stored. Volley delivers
     * the reply to onPostsLoaded or onPostsError on the main thread.
     */
    private void loadJsonBalance() {
        //read the stored session
        String api;
        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        api = sharedPreferences.getString("session", null);


        if (null==api || "".equals(api)) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);

        } else {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlBalance,
                    onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {
                    // The session is sent as its MD5 hash under api_key. getParams runs when
                    // Volley builds the body, so the grouping and the exclude flag are read from
                    // GV at that moment.
                    String apiKey = MD5.md5(api);
                    Map<String, String> params = new HashMap<>();
                    params.put("api_key",apiKey);
                    params.put("group",((GV) getActivity().getApplication()).getGroupBalanceBy());
                    // String.valueOf turns the flag into "true" or "false".
                    params.put("exclude_dep_with", String.valueOf(((GV) getActivity().getApplication()).getExcludeDepWithInBalance()));
                    return params;
                }
            };
            // Each try waits up to 7000 ms, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(7000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Caches the raw reply and the update time in GV before touching any views, so the data is
     * kept even when this fragment's views are gone.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>(){
        @Override
        public void onResponse(String response) {
            // Add JSON-String to gv
            if (getActivity() != null) {
                ((GV) getActivity().getApplication()).setResponseBalance(response);
                // remember the time of this update
                ((GV) getActivity().getApplication()).setLastUpdate(System.currentTimeMillis());
                // Short month, day and time in the device locale; loadBalance shows this text and
                // compares it with the trends date.
                String currentDate = DateFormat.format("MMM d, h:mm a", Calendar.getInstance().getTime()).toString();
                ((GV) getActivity().getApplication()).setDateOfUpdate(currentDate);

                //HIDEREFRESHINGSPINNER
                swipeContainerB.setRefreshing(false);
                //Remove Progressbar
                ProgressBar progressBar = getActivity().findViewById(R.id.progressbarB);
                ProgressBar progressBarMini = getActivity().findViewById(R.id.progressbarMiniB);
                // A missing large bar means this fragment's layout is not in the activity, so
                // drawing is skipped; the cached reply is used by a later onResume once
                // userCurrency is set.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    progressBarMini.setVisibility(View.GONE);
                    //Show Data
                    loadBalance();
                }
            }
        }
    };

    /**
     * Stops both bars and the refresh spinner and offers a retry, but only while the balance
     * layout is in the activity.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener(){
        @Override
        public void onErrorResponse(VolleyError error){
            if (getActivity() != null) {
                //show connection error
                ProgressBar progressBar = getActivity().findViewById(R.id.progressbarB);
                ProgressBar progressBarMini = getActivity().findViewById(R.id.progressbarMiniB);
                if (progressBar != null) {
                    //HIDEREFRESHINGSPINNER
                    swipeContainerB.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    progressBarMini.setVisibility(View.GONE);
                    showConnectionAlert();
                }
            }
        }
    };

    /**
     * Asks whether to retry. Retry shows the mini bar and repeats only the balance request, not
     * Task1B, while the negative button just closes the dialog.
     */
    private void showConnectionAlert() {
        //show alert
        AlertDialog.Builder alert;
        // The Material alert theme needs API 21; older devices get the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(getActivity());
        }

        alert.setTitle(getActivity().getString(R.string.connection_error))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //show mini progressbar
                        ProgressBar progressBar = getActivity().findViewById(R.id.progressbarMiniB);
                        progressBar.setVisibility(View.VISIBLE);
                        loadJsonBalance();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = alert.create();
        // The dialog's buttons are fetched after show(), since AlertDialog only hands them out
        // once it has been shown; both are then coloured blue.
        alertDialog.show();
        //change the color of the buttons
        Button alertNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        alertNegative.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
        Button alertPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        alertPositive.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctBlue));
    }

    /**
     * Maps the chosen label to the API group code "exchange", "group" or "type" and reloads when
     * it differs from the code stored in GV.
     */
    private class BalSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The flag is cleared here, so only the first callback after onResume is skipped.
            if (((GV) getActivity().getApplication()).getJustResumedBalanceFragment()) {
                //workaround - prevent spinner from refreshing when fragment changes
                ((GV) getActivity().getApplication()).setJustResumedBalanceFragment(false);
            } else {
                //new selection != old selection
                String oldSelection = ((GV) getActivity().getApplication()).getGroupBalanceBy();
                String newSelection = parent.getItemAtPosition(pos).toString();
                //convert spinner option to API group code
                if ("by Exchange".equals(newSelection)) {
                    newSelection = "exchange";
                }
                if ("by Trade-Group".equals(newSelection)) {
                    newSelection = "group";
                }
                if ("by Trade Type".equals(newSelection)) {
                    newSelection = "type";
                }
                // Reselecting the current grouping sends no request.
                if (!oldSelection.equals(newSelection)) {
                    //show mini progressbar
                    ProgressBar progressBar = getActivity().findViewById(R.id.progressbarMiniB);
                    // The new grouping is neither stored nor loaded unless the mini bar is found,
                    // that is, unless the balance layout is in the activity.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        //set grouping
                        ((GV) getActivity().getApplication()).setGroupBalanceBy(newSelection);
                        //load Json data
                        loadJsonBalance();
                        SharedPreferences sharedPreferencesCTX = getActivity().getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
                        String session = sharedPreferencesCTX.getString("session", null);
                        if (!"".equals(session) && session != null) {
                            new Task1B().execute();
                        }
                    }
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Runs sortBalance on a background thread and then, on the main thread, builds a new
     * BalanceAdapter over the row lists. With no groups the sort is skipped and the adapter is
     * built from the lists as they stand.
     */
    private class TaskSortBal extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... voids) {
            if (list_groups.size()>0) {
                sortBalance();
            }
            return null;
        }

        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // Checks that the list is still in the activity's layout before replacing its adapter.
            if (getActivity().findViewById(R.id.blanceList) != null) {
                BalanceAdapter adapterBalance = new BalanceAdapter(getActivity(), list_groups, list_coin,
                        list_image, list_amount, list_valueCur,
                        list_valueBtc, list_belongtoGroup, userCurrency, displayWidth, BalanceFragment.this);
                listViewB.setAdapter(adapterBalance);
            }
        }
    }

    /**
     * Orders list_groups for the current grouping, then rebuilds the six row lists: one header row
     * per group with content, followed by that group's coins. Needs list_groups and
     * list_group_contents filled by loadBalance and of equal length.
     */
    private void sortBalance() {
        String tradeType = ((GV) getActivity().getApplication()).getGroupBalanceBy();

        list_group_order.clear();

        //sort separator
        if ("exchange".equals(tradeType)) {
            //sort exchange names ascending and with "manually balance" on top if exists
            for (int i = 0; i < list_groups.size(); i++) {
                // Moves the "manually balance" group (case ignored) to slot 0, wherever it
                // arrives. The alphabetical pass below starts at 1 so this first slot stays put.
                if ("manually balance".equals(list_groups.get(i).toLowerCase())) {
                    Collections.swap(list_groups, i, 0);
                    Collections.swap(list_group_contents, i, 0);
                }
            }
            // Exchange sort from index 1, ascending with case ignored. E.g. [Kraken, Manually
            // Balance, binance] becomes [Manually Balance, Kraken, binance] after the loop above
            // and [Manually Balance, binance, Kraken] after this one.
            for (int i = 1; i < list_groups.size(); i++) {
                for (int k = i + 1; k < list_groups.size(); k++) {
                    if (list_groups.get(i).compareToIgnoreCase(list_groups.get(k)) > 0) {
                        Collections.swap(list_groups, i, k);
                        Collections.swap(list_group_contents, i, k);
                    }
                }
            }

        } else if ("group".equals(tradeType)) {
            //sort group names ascending and with "ungrouped balance" on top if exists
            for (int i = 0; i < list_groups.size(); i++) {
                // Same scheme as the exchange branch, with "ungrouped balance" pinned to the first
                // slot before the alphabetical pass from index 1.
                if ("ungrouped balance".equals(list_groups.get(i).toLowerCase())) {
                    Collections.swap(list_groups, i, 0);
                    Collections.swap(list_group_contents, i, 0);
                }
            }
            for (int i = 1; i < list_groups.size(); i++) {
                for (int k = i + 1; k < list_groups.size(); k++) {
                    if (list_groups.get(i).compareToIgnoreCase(list_groups.get(k)) > 0) {
                        Collections.swap(list_groups, i, k);
                        Collections.swap(list_group_contents, i, k);
                    }
                }
            }

        } else if ("type".equals(tradeType)) {
            //convert type into numbers for correct order

            for (int i = 0; i < list_groups.size(); i++) {
                String currentGroup = list_groups.get(i).toLowerCase();
                // A name such as "Trade Balance" becomes "trade" and gets rank 0; any name not
                // listed gets 11 and lands after all listed types.
                String groupName = currentGroup.replace(" balance", "");
                if ("trade".equals(groupName)) {
                    list_group_order.add(0);
                } else if ("deposit".equals(groupName)) {
                    list_group_order.add(1);
                } else if ("income".equals(groupName)) {
                    list_group_order.add(2);
                } else if ("mining".equals(groupName)) {
                    list_group_order.add(3);
                } else if ("gift / tip".equals(groupName)) {
                    list_group_order.add(4);
                } else if ("withdrawal".equals(groupName)) {
                    list_group_order.add(5);
                } else if ("spend".equals(groupName)) {
                    list_group_order.add(6);
                } else if ("donation".equals(groupName)) {
                    list_group_order.add(7);
                } else if ("gift".equals(groupName)) {
                    list_group_order.add(8);
                } else if ("stolen".equals(groupName)) {
                    list_group_order.add(9);
                } else if ("lost".equals(groupName)) {
                    list_group_order.add(10);
                } else {
                    list_group_order.add(11);
                }
            }

            // Sorts by rank from index 0 with all three lists swapped together, so each rank stays
            // aligned with its name for the later comparisons.
            for (int i = 0; i < list_groups.size(); i++) {
                for (int k = i + 1; k < list_groups.size(); k++) {
                    if (list_group_order.get(i) > list_group_order.get(k)) {
                        Collections.swap(list_groups, i, k);
                        Collections.swap(list_group_contents, i, k);
                        Collections.swap(list_group_order, i, k);
                    }
                }
            }

        }

        // The row lists are rebuilt from scratch on every sort, so rows from an earlier grouping
        // never remain.
        list_coin.clear();
        list_image.clear();
        list_amount.clear();
        list_valueCur.clear();
        list_valueBtc.clear();
        list_belongtoGroup.clear();

        for (int i = 0; i < list_groups.size(); i++) {
            String groupcontent = list_group_contents.get(i);

            // A group whose content string is empty gets neither a header nor coin rows.
            if (!"".equals(groupcontent)) {
                list_coin.add(list_groups.get(i));
                // Header row: the group name as the coin text, zero image and values, and a fixed
                // marker string in the group column, where coin rows carry their group's name.
                list_image.add(0);
                list_amount.add(0d);
                list_valueCur.add(0d);
                list_valueBtc.add(0d);
                list_belongtoGroup.add("info.ct.xyz.head.section");


                //Convert JSON object into Java object
                Type type = new TypeToken<TreeMap<String, BalanceJSON.BalanceData>>() {
                }.getType();
                // A TreeMap yields the coins in case-sensitive key order; the loop below reorders
                // them with case ignored.
                TreeMap<String, BalanceJSON.BalanceData> jsonObj = gsonBal.fromJson(list_group_contents.get(i), type);
                String groupname = list_groups.get(i);

                // Cleared per group so each group's coins are sorted on their own.
                list_coin_temp.clear();
                list_image_temp.clear();
                list_amount_temp.clear();
                list_valueCur_temp.clear();
                list_valueBtc_temp.clear();
                list_belongtoGroup_temp.clear();

                //parse key and values into the lists above
                for (Map.Entry<String, BalanceJSON.BalanceData> entry : jsonObj.entrySet()) {
                    String key = entry.getKey();
                    list_coin_temp.add(key);
                    // The JSON values are strings, which Gson parses into these numbers. A
                    // non-numeric value makes that parse throw on the background thread.
                    list_image_temp.add(jsonObj.get(key).getImage());
                    list_amount_temp.add(jsonObj.get(key).getAmount());
                    list_valueCur_temp.add(jsonObj.get(key).getValue_cur());
                    list_valueBtc_temp.add(jsonObj.get(key).getValue_btc());
                    list_belongtoGroup_temp.add(groupname);
                }

                //sort coins per group alphabetically, "TOTAL_SUMMARY" is moved to the end
                for (int k =0; k<list_coin_temp.size();k++){
                    for (int l = k+1; l<list_coin_temp.size();l++){
                        // Swaps when coin k sorts after coin l ignoring case, or whenever coin k
                        // is TOTAL_SUMMARY, which pushes that entry to the last slot. E.g.
                        // [TOTAL_SUMMARY, btc, ETH] becomes [btc, TOTAL_SUMMARY, ETH] and then
                        // [btc, ETH, TOTAL_SUMMARY]; all six lists move together.
                        if (list_coin_temp.get(k).compareToIgnoreCase(list_coin_temp.get(l))>0 || "TOTAL_SUMMARY".equals(list_coin_temp.get(k))){
                            Collections.swap(list_amount_temp,k,l);
                            Collections.swap(list_coin_temp,k,l);
                            Collections.swap(list_image_temp,k,l);
                            Collections.swap(list_valueCur_temp,k,l);
                            Collections.swap(list_valueBtc_temp,k,l);
                            Collections.swap(list_belongtoGroup_temp,k,l);
                        }
                    }
                }

                //fill main arrays for each group and coins
                for (int k = 0; k < list_coin_temp.size(); k++) {
                    list_coin.add(list_coin_temp.get(k));
                    list_image.add(list_image_temp.get(k));
                    list_amount.add(list_amount_temp.get(k));
                    list_valueCur.add(list_valueCur_temp.get(k));
                    list_valueBtc.add(list_valueBtc_temp.get(k));
                    list_belongtoGroup.add(list_belongtoGroup_temp.get(k));
                }
            }
        }
    }

    /**
     * Parses the cached reply from GV. For response_code "200" and a set user currency it splits
     * the "details" object into per-group JSON strings and starts TaskSortBal; in any other case
     * it opens LoginActivity.
     */
    private void loadBalance() {
        //put data from gv into variable
        String jsonStr = ((GV) getActivity().getApplication()).getResponseBalance();
        BalanceJSON statsBal = gsonBal.fromJson(jsonStr, BalanceJSON.class);

        userCurrency = ((GV) getActivity().getApplication()).getUserCURRENCY();

        if ("200".equals(statsBal.getResponse_code()) && getActivity() != null && userCurrency != null && !"".equals(userCurrency)) {
            //number and decimal format
            Currency curr = Currency.getInstance(userCurrency);
            NumberFormat formatterCur = NumberFormat.getInstance();
            formatterCur.setCurrency(curr);
            formatterCur.setMaximumFractionDigits(2);
            formatterCur.setMinimumFractionDigits(2);

            NumberFormat formatterBtc = NumberFormat.getInstance();
            formatterBtc.setCurrency(curr);
            formatterBtc.setMaximumFractionDigits(6);
            formatterBtc.setMinimumFractionDigits(6);

            if (displayWidth != null) {
                if (displayWidth<600) {
                    formatterBtc.setMaximumFractionDigits(6);
                    formatterBtc.setMinimumFractionDigits(6);
                } else {
                    formatterBtc.setMaximumFractionDigits(8);
                    formatterBtc.setMinimumFractionDigits(8);
                }
            }

            //show date of the last update
            TextView dateUpdated = getActivity().findViewById(R.id.dateUpdatedBLbl);
            String dateOfUpdate = ((GV) getActivity().getApplication()).getDateOfUpdate();
            dateUpdated.setText(dateOfUpdate);
            String dateOfUpdateForTrends = ((GV) getActivity().getApplication()).getDateOfUpdateTrends();
            if (!dateOfUpdate.equals(dateOfUpdateForTrends)&& !"".equals(dateOfUpdateForTrends)) {
                ((GV) getActivity().getApplication()).setTrendsDateIsOld(true);
            }
            if (jsonStr.contains(",\"details\":{")) {
                // The start offset of 11 lands on the opening brace after ,"details": and the end
                // keeps three braces of the first "}}}}". E.g. if the marker starts at index 40,
                // details starts at index 51 with "{".
                String details = jsonStr.substring(jsonStr.indexOf(",\"details\":{") + 11, jsonStr.indexOf("}}}}") + 3);

                //Convert JSON "details" section into Java object
                Type type = new TypeToken<TreeMap<String, BalanceJSON.DetailsBData>>() {
                }.getType();
                // Only this map's keys are used here; each group's JSON is cut from the text again
                // below and parsed later in sortBalance.
                TreeMap<String, BalanceJSON.DetailsBData> jsonObj = gsonBal.fromJson(details, type);
                list_groups.clear();
                list_group_contents.clear();

                //parse key and values into the lists above
                for (Map.Entry<String, BalanceJSON.DetailsBData> entry : jsonObj.entrySet()) {
                    String key = entry.getKey();

                    String groupcontent="";
                    if (jsonStr.contains("\""+key+"\":{")) {
                        // The offset key length + 3 lands on the brace after the key. E.g. for key
                        // Kraken the pattern "Kraken":{ is 10 characters, so the cut starts at its
                        // tenth, the "{", and the next line ends it after the first "}}".
                        groupcontent = details.substring(details.indexOf("\""+key+"\":{") + key.length() + 3, details.length());
                        groupcontent = groupcontent.substring(0, groupcontent.indexOf("}}") + 2);
                    }
                    // A group whose only entry is a zero TOTAL_SUMMARY is dropped here; an empty
                    // string is still added and then skipped by sortBalance.
                    String emptygroup = "{\"TOTAL_SUMMARY\":{\"value_cur\":\"0.00\",\"value_btc\":\"0.00000000\"}}";
                    if (!emptygroup.equals(groupcontent)) {
                        list_group_contents.add(groupcontent);
                        list_groups.add(key);
                    }
                }

                // Sorting and row building run in TaskSortBal, which replaces the list adapter
                // when it finishes.
                sortTaskBal = new TaskSortBal();
                sortTaskBal.execute();
            }
        } else {
            // A response_code other than "200" or a missing user currency sends the user to the
            // login screen.
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Calls LoadMainJSON.loadJsonSummary and LoadGainsJSON.loadJsonGains on a background thread;
     * nothing is done afterwards on the main thread.
     */
    private class Task1B extends AsyncTask<Void, Void, String>{

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... params) {
            LoadMainJSON loadMainJSON = new LoadMainJSON(getActivity());
            loadMainJSON.loadJsonSummary();
            LoadGainsJSON loadGainsJSON = new LoadGainsJSON(getActivity());
            loadGainsJSON.loadJsonGains();

            return null;
        }

        protected void onPostExecute(String json) {}
    }
}
