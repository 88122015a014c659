/*
 * Runs the settings screen: a list of fixed setting labels, an account-switching spinner, and
 * click handlers for theme, fingerprint, alerts, links and log-out. On each resume with a stored
 * session, refreshAccountsJson posts a session check, and onPostsLoaded turns the returned account
 * maps into two index-aligned lists that back the spinner, sorted by name with the current account
 * first. Picking a different account calls switchSession. Its response, handled in
 * onSwitchAcctLoaded, either stores the new session or clears it and opens login, and both app
 * widgets are then asked to refresh. Session strings live in the "CTX" preferences and display
 * settings (night mode, fingerprint) in "CT", while the application object carries the current
 * account name and ID between screens.
 */
package info.torsarex.torsarex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import layout.CTWidget;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Single endpoint for both request kinds; the POST parameters (checksession or change_user)
     * tell them apart.
     */
    private static final String urlLogin = "https://backend.example/app/android/v4/android_login.php";

    /**
     * Shared by the session check and the account switch, so both kinds of request go through the
     * same queue.
     */
    private RequestQueue requestQueue;
    /**
     * Used by onPostsLoaded to read the response and to round-trip the account maps; a new
     * instance is built on every resume that has a session.
     */
    private Gson gsonAccts;
    /**
     * Parallel to list_acctName: index i of one belongs to index i of the other, so every swap or
     * insert must be applied to both. Filled only when the response lists more than one account.
     */
    private ArrayList<String> list_acctID = new ArrayList<String>();
    private ArrayList<String> list_acctName = new ArrayList<String>();
    /**
     * Set in onRestart and read, then cleared, in enterCTfromSettings to decide which flag value
     * to set before leaving.
     */
    private Boolean restarted = false;
    /**
     * Row labels filled in onCreate and handed to every SettingsAdapter built in this class.
     */
    private ArrayList<String> arr_settings = new ArrayList<String>();
    /**
     * Lets the anonymous Volley listeners pass the activity to SettingsAdapter, since inside them
     * this is the listener.
     */
    private final Activity contextF = this;
    /**
     * Handles the checksession reply: 200 fills the account spinner, 403 drops the session and
     * opens login, and anything else hides the progress bar and offers a retry.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            // An empty or non-JSON body has no response code, so it shows the connection alert.
            LoginJSON parsedJS = LoginJSON.parse(gsonAccts, response);
            String response_code = parsedJS != null ? parsedJS.getResponse_code() : null;

            // Comparing from the literal side keeps a null code from throwing and routes it to the
            // final else.
            if ("200".equals(response_code)) {
                // A 200 without change_user leaves the spinner hidden, as onCreate left it.
                if (parsedJS.getChange_user() != null) {

                    // Both maps are written back as JSON, so any number of entries and names with
                    // commas, spaces or '=' parse as sent.
                    String changeUser = gsonAccts.toJson(parsedJS.getChange_user());
                    String currentUser = gsonAccts.toJson(parsedJS.getCurrent_user());

                    Type mapTypeChange = new TypeToken<TreeMap<String, String>>(){}.getType();
                    // A TreeMap orders entries by account ID string, so the later loops see IDs in
                    // ascending order.
                    TreeMap<String, String> acctMapChange = gsonAccts.fromJson(changeUser, mapTypeChange);

                    final Spinner changeUserSpin = (Spinner) findViewById(R.id.acctSpin);

                    // With zero or one account there is nothing to switch to, so the spinner is
                    // hidden and both lists keep whatever they held before.
                    if (acctMapChange.size() > 1) {
                        Type mapTypeCurrent = new TypeToken<TreeMap<String, String>>(){}.getType();
                        TreeMap<String, String> acctMapCurrent = gsonAccts.fromJson(currentUser, mapTypeCurrent);
                        list_acctID.clear();
                        list_acctName.clear();
                        String currentAcctID = "";
                        String currentAcctName = "";
                        // The loop keeps only the last entry, so with one entry that entry is the
                        // current account; an empty map leaves both values as "".
                        for (Map.Entry<String, String> entry: acctMapCurrent.entrySet()) {
                            String theKey = entry.getKey();
                            String theValue = entry.getValue();
                            currentAcctID = theKey;
                            currentAcctName = theValue;
                        }

                        ((GV)getApplication()).setCurrentAcct(currentAcctName);
                        ((GV)getApplication()).setCurrentAcctID(currentAcctID);

                        final ListView list = (ListView) findViewById(R.id.settingsList);
                        // The adapter is rebuilt so the list shows the current account name just
                        // stored.
                        SettingsAdapter adapter = new SettingsAdapter(contextF, arr_settings, ((GV)getApplication()).getCurrentAcct());
                        list.setAdapter(adapter);

                        for (Map.Entry<String, String> entry: acctMapChange.entrySet()) {
                            String theKey = entry.getKey();
                            String theValue = entry.getValue();
                            list_acctID.add(theKey);
                            list_acctName.add(theValue);
                        }

                        //sort alphabetically
                        for (int i = 0; i < list_acctID.size(); i++) {
                            for (int j = i + 1; j < list_acctID.size(); j++) {
                                if (list_acctName.get(i).compareToIgnoreCase(list_acctName.get(j)) > 0) {
                                    Collections.swap(list_acctName, i, j);
                                    Collections.swap(list_acctID, i, j);
                                }
                            }
                        }

                        // bring current Acct on top of the List
                        for (int i = 0; i < list_acctID.size(); i++) {
                            if (currentAcctID.equals(list_acctID.get(i))) {
                                if (i>0) {
                                    Collections.swap(list_acctID, i, 0);
                                    Collections.swap(list_acctName, i, 0);
                                }
                            }
                        }

                        // Position 0 is the current account, so the spinner's initial selection
                        // matches it and the listener's equality check sends no switch request.
                        ArrayAdapter<String> dataAdapterChange = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_spinner, list_acctName);
                        dataAdapterChange.setDropDownViewResource(R.layout.layout_spinner_item_blue);
                        changeUserSpin.setAdapter(dataAdapterChange);
                        changeUserSpin.setOnItemSelectedListener(new SettingsActivity.AcctSpinnerOnItemSelectedListener());

                    } else {
                        changeUserSpin.setVisibility(View.GONE);
                    }
                }
            } else if ("403".equals(response_code)) {
                // Any stored session is removed before login opens, so onResume will not send
                // another check without a new session.
                SharedPreferences fpref = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = fpref.edit();
                editor.remove("session");
                editor.commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            } else {
                // The alert is shown only when the progress bar is found in the current layout.
                ProgressBar spin = findViewById(R.id.progressbarSet);
                if (spin!= null) {
                    spin.setVisibility(View.GONE);
                    showConnectionAlert();
                }
            }
        }
    };
    /**
     * Network and HTTP failures end as a non-200 code does: the progress bar is hidden and the
     * retry alert is shown.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(LoginActivity.class.getSimpleName(), error.toString());
            ProgressBar spin = findViewById(R.id.progressbarSet);
            if (spin!= null) {
                spin.setVisibility(View.GONE);
                showConnectionAlert();
            }
        }
    };

    /**
     * Handles the change_user reply. The close button and progress bar are restored first, because
     * switchSession disabled them for every outcome.
     */
    private final Response.Listener<String> onSwitchAcctLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            // button active again
            ImageButton closeButton = (ImageButton) findViewById(R.id.closeBtn);
            closeButton.setEnabled(true);
            closeButton.setAlpha(1.0f);
            ProgressBar spin = findViewById(R.id.progressbarSet);
            spin.setVisibility(View.GONE);

            LoginJSON parsedJS = LoginJSON.parse(gsonAccts, response);
            // An empty or non-JSON body is a failed request, shown as onSwitchAcctError shows it.
            if (parsedJS == null) {
                showConnectionAlert();
                return;
            }
            String response_code = parsedJS.getResponse_code();

            if ("200".equals(response_code)) {

                SharedPreferences fpref = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = fpref.edit();
                // Later requests read the session from preferences when they are built, so they
                // use this new value.
                editor.putString("session", parsedJS.getSessionuser());
                editor.commit();

                ((GV)getApplication()).setJustSwitchedAccounts(true);

                // The current account name was already set by the spinner listener before the
                // request, so the rebuilt list shows the chosen account.
                final ListView list = (ListView)findViewById(R.id.settingsList);
                SettingsAdapter adapter = new SettingsAdapter(contextF, arr_settings, ((GV)getApplication()).getCurrentAcct());
                list.setAdapter(adapter);

            } else {
                //go to log in
                SharedPreferences fpref = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = fpref.edit();
                editor.remove("session");
                editor.commit();

                ((GV)getApplication()).setUserCURRENCY("");
                ((GV)getApplication()).setCurrentAcctID("");

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);

            }

            // Both widgets are asked to refresh whatever the response code, so they show either
            // the new account or the logged-out state.
            Intent intent = new Intent(getApplicationContext(),CTWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), CTWidget.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
            sendBroadcast(intent);

            // Same refresh as above, for the summary widget class.
            Intent intent2 = new Intent(getApplicationContext(),CTsummaryWidget.class);
            intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids2 = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), CTsummaryWidget.class));
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids2);
            sendBroadcast(intent2);

        }
    };
    /**
     * Restores the controls that switchSession disabled, then offers a retry. Retry runs
     * refreshAccountsJson, a session check, not a second switch, and the application's current
     * account name keeps the name chosen in the spinner.
     */
    private final Response.ErrorListener onSwitchAcctError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(LoginActivity.class.getSimpleName(), error.toString());

            // Views are touched only while the close button exists in the current layout.
            if (findViewById(R.id.closeBtn) != null) {
                // button active again
                ImageButton closeButton = (ImageButton) findViewById(R.id.closeBtn);
                if (closeButton != null) {
                    closeButton.setEnabled(true);
                    closeButton.setAlpha(1.0f);
                    ProgressBar spin = findViewById(R.id.progressbarSet);
                    spin.setVisibility(View.GONE);
                    showConnectionAlert();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Labels are appended in this order and passed as-is to SettingsAdapter.
        arr_settings.add("Switch Accounts");
        arr_settings.add("Dark Mode");
        arr_settings.add("Fingerprint");
        arr_settings.add("Alerts");
        arr_settings.add("TorsaRex.info");
        arr_settings.add("FAQs");
        arr_settings.add("Support");
        arr_settings.add("Log Out");

        // The theme must be chosen before super.onCreate and setContentView, or the inflated views
        // would not use it.
        SharedPreferences fpref = getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        boolean nightTheme = fpref.getBoolean("night_mode", false);

        if (nightTheme) {
            setTheme(R.style.DarkThemeS);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        restarted = false;
        TextView versionCT = (TextView) findViewById(R.id.ctVersion) ;
        // The version text is a fixed literal placed after the localized word.
        versionCT.setText(getString(R.string.versionWord) + " 2.0.2");

        ListView list = (ListView)findViewById(R.id.settingsList);
        ColorDrawable dividerColor = new ColorDrawable(this.getResources().getColor(R.color.ctSeparator));
        // Divider and background colours follow the same night_mode flag as the theme.
        if (nightTheme) {
            dividerColor = new ColorDrawable(this.getResources().getColor(R.color.ctSeparatorDark));
            list.setBackgroundColor(ContextCompat.getColor(this, R.color.ctBackgroundNight));
        } else {
            dividerColor = new ColorDrawable(this.getResources().getColor(R.color.ctSeparator));
            list.setBackgroundColor(ContextCompat.getColor(this, R.color.ctWhite));
        }
        list.setDivider(dividerColor);
        // One-pixel dividers between rows.
        list.setDividerHeight(1);

        SharedPreferences fpref2 = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        String api = fpref2.getString("session", null);

        final Spinner changeUserSpinner = (Spinner) findViewById(R.id.acctSpin);
        // Hidden until accounts load and the user taps to open it through showHideAcctSpin.
        changeUserSpinner.setVisibility(View.GONE);

        // The adapter gets the current account name held by the application object at creation
        // time.
        SettingsAdapter adapter = new SettingsAdapter(SettingsActivity.this, arr_settings, ((GV)getApplication()).getCurrentAcct());

        if (list.getAdapter() == null) {
            list.setAdapter(adapter);
        } else {
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * Runs after onCreate and on every return to this screen, so the account list is fetched again
     * each time. Without a stored session, nothing is requested and the spinner stays hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences fpref = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        String api = fpref.getString("session", null);

        // The queue and Gson are only created when a session exists; refreshAccountsJson and
        // switchSession rely on both being set. The queue is made once and kept across resumes.
        if ((api != null) && (!"".equals(api))) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            gsonAccts = new GsonBuilder().create();
            refreshAccountsJson();
        }

    }

    /**
     * Runs only when the activity comes back from being stopped, not on its first start. It clears
     * the flag and marks the restart for enterCTfromSettings.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        ((GV)getApplication()).setGoodTouchID(false);
        restarted = true;
    }

    /**
     * The session is read when the request is built, not when onResume checked it, so a retry
     * after a switch uses the newest session. Volley calls getParams to build the POST body.
     */
    private void refreshAccountsJson(){

        final String api = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE).getString("session", null);

        final StringRequest req = new StringRequest(Request.Method.POST, urlLogin, onPostsLoaded, onPostsError) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("api_key", MD5.md5(api));
                params.put("checksession", "true");
                return params;
            }
        };
        requestQueue.add(req);

    }

    /**
     * The progress bar is shown and the close button greyed and disabled until onSwitchAcctLoaded
     * or onSwitchAcctError restores them.
     */
    private void switchSession(String acctName) {
        ProgressBar spin = findViewById(R.id.progressbarSet);
        spin.setVisibility(View.VISIBLE);
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeBtn);
        closeButton.setEnabled(false);
        closeButton.setAlpha(0.4f);
        String newUserID = "";

        // Linear scan by name: with duplicate names the last match wins. With no match the ID
        // stays "" and is still sent.
        for (int i = 0; i < list_acctName.size(); i++) {
            if (acctName.equals(list_acctName.get(i))) {
                newUserID = list_acctID.get(i);
            }
        }

        final String api = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE).getString("session", null);
        final String finalNewUserID = newUserID;

        // The chosen ID is copied into a final local so the anonymous request can read it in
        // getParams.
        final StringRequest req = new StringRequest(Request.Method.POST, urlLogin, onSwitchAcctLoaded, onSwitchAcctError) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("api_key", MD5.md5(api));
                params.put("change_user", "true");
                params.put("new_user", finalNewUserID);
                return params;
            }
        };
        requestQueue.add(req);
    }

    /**
     * Sends a switch only when the picked name differs from the application's current account,
     * then records the new name at once, before the server answers.
     */
    private class AcctSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(
                AdapterView<?> parent, android.view.View v, int pos, long id) {

            final Spinner acctSpinner = (Spinner) findViewById(R.id.acctSpin);
            if (!((GV)getApplication()).getCurrentAcct().equals(parent.getItemAtPosition(pos).toString())) {
                switchSession(parent.getItemAtPosition(pos).toString());
                ((GV)getApplication()).setCurrentAcct(parent.getItemAtPosition(pos).toString());
            }
        }

        /**
         * With no selection the spinner is hidden.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            final Spinner acctSpinner = (Spinner) findViewById(R.id.acctSpin);
            acctSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Flips night_mode with commit, which writes synchronously, so the new instance started by
     * restartview reads the new value in onCreate. Both widgets are told to update before the
     * restart.
     */
    public void dayNightSwitch(View view) {

        SharedPreferences fpref = getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean mode = fpref.getBoolean("night_mode", false);

        if (mode) {
            SharedPreferences.Editor editor = fpref.edit();
            editor.putBoolean("night_mode", false);
            editor.commit();

            setTheme(R.style.WhiteThemeS);

        } else {
            SharedPreferences.Editor editor = fpref.edit();
            editor.putBoolean("night_mode", true);
            editor.commit();

            setTheme(R.style.DarkThemeS);
        }

        Intent intent = new Intent(this,CTWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, CTWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        sendBroadcast(intent);

        Intent intent2 = new Intent(getApplicationContext(),CTsummaryWidget.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids2 = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), CTsummaryWidget.class));
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids2);
        sendBroadcast(intent2);

        restartview();

    }

    /**
     * Finishes this instance and starts a fresh one of the same class, which runs onCreate again
     * and applies the stored theme.
     */
    public void restartview() {
        finish();
        startActivity(new Intent(this, this.getClass()));
    }

    /**
     * Opens alerts with empty coin fields and zero prices in the extras.
     */
    public void goToAlertsFromSettings(View view) {
        Intent alerts = new Intent(this, AlertsActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("SELECTED_COIN", "");
        bundle.putString("HAS_IMAGE", "");
        bundle.putDouble("SELECTED_COIN_PRICE_CUR", 0);
        bundle.putDouble("SELECTED_COIN_PRICE_BTC", 0);
        alerts.putExtras(bundle);

        startActivity(alerts);
    }

    /**
     * Toggles the spinner only when more than one account has loaded. Showing it also calls
     * performClick, which opens the drop-down at once; before any load, the empty list keeps it
     * hidden.
     */
    public void showHideAcctSpin(View view) {

        final Spinner acctSpinner = (Spinner) findViewById(R.id.acctSpin);

        if (list_acctID.size() > 1) {
            if (acctSpinner.getVisibility() == View.GONE) {
                acctSpinner.setVisibility(View.VISIBLE);
                acctSpinner.performClick();
            } else {
                acctSpinner.setVisibility(View.GONE);
            }
        } else {
            acctSpinner.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the fixed page in whatever app handles ACTION_VIEW for the URI.
     */
    public void goToWebsite(View view) {
        Uri uri = Uri.parse("https://portfolio.example/enter_coins.php");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Opens the fixed support page through ACTION_VIEW, in the same way as goToWebsite.
     */
    public void goToSupport(View view) {
        Uri uri = Uri.parse("https://helpdesk.example/en/support/solutions");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Sets the flag to true when the activity has not been restarted since the last call. After a
     * restart it sets false and clears restarted, so the next call sets true again.
     */
    public void enterCTfromSettings(View view) {

        if (!restarted) {
            ((GV) getApplication()).setGoodTouchID(true);
        } else {
            ((GV) getApplication()).setGoodTouchID(false);
            restarted = false;
        }

        ((GV) getApplication()).setJustLeftSettings(true);

        Intent slides = new Intent(this, SlidesActivity.class);
        startActivity(slides);
    }

    public void askLogOut(View view) {

        SharedPreferences fpref = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        String api2 = fpref.getString("session", null);

        // With no session there is nothing to log out of, so login opens without asking.
        if ( ("".equals(api2)) || (api2 == null) ){
            //go back to log in activity
            Intent login = new Intent(this, LoginActivity.class);
            startActivity(login);
        } else {

            AlertDialog.Builder builder;

            // The Material alert theme exists only from API 21, so older devices use the default
            // dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(getString(R.string.ask_logout))
                    .setPositiveButton(R.string.logout,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logOutNow();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // cancel
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();

            // AlertDialog creates its buttons when shown, so getButton is called only after
            // show().
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.ctRedvalue));

        }

    }

    /**
     * Raises the log-out request on the application object and opens login; the stored session is
     * not removed here.
     */
    private void logOutNow() {
        ((GV)getApplication()).setWantsToLogOut("Y");
        Intent login = new Intent(this, LoginActivity.class);
        startActivity(login);
    }

    /**
     * The connection alert's retry always reruns the session check, whichever request failed, and
     * the negative button only dismisses it.
     */
    private void showConnectionAlert() {

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.connection_error))
                .setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                refreshAccountsJson();

                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        if (alertDialog != null) {
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
        }

    }

    /**
     * Starts false and is set true only on API 24+ when a FingerprintManager exists. Each later
     * check can only clear it again: no hardware, no USE_FINGERPRINT permission, no enrolled
     * fingerprint, or no secure keyguard.
     */
    boolean IsTouchIDavailable() {

        Boolean touchID = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager != null) {
                touchID = true;

                if (!fingerprintManager.isHardwareDetected()) {

                    touchID = false;

                }

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

                    touchID = false;

                }

                if (!fingerprintManager.hasEnrolledFingerprints()) {

                    touchID = false;

                }

                if (keyguardManager != null) {

                    if (!keyguardManager.isKeyguardSecure()) { touchID = false;}

                } else {

                    touchID = false;

                }

            }

        }

        return touchID;

    }

    /**
     * Reads the stored fingerprint setting, defaulting to off, and asks the user to confirm the
     * change.
     */
    public void setTouchID(View view) {

        SharedPreferences fpref = getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean touchIDon = fpref.getBoolean("touchIDisON", false);

        touchidAlert(touchIDon, view);

    }

    /**
     * The wording offers the opposite of the current value: when it is on, the dialog asks to turn
     * it off. The positive button stores the flipped value with apply, which writes
     * asynchronously. The negative button recreates the activity through restartview, which the
     * positive path does not.
     */
    private void touchidAlert(final Boolean currentFPValue, View view) {

        String askMessage = getString(R.string.touchid_alertoff);
        String buttonText = getString(R.string.touchid_okoff);

        if (!currentFPValue) {
            askMessage = getString(R.string.touchid_alerton);
            buttonText = getString(R.string.touchid_okon);
        }

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(askMessage)
                .setPositiveButton(buttonText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences fpref = getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = fpref.edit();

                                if (currentFPValue) {
                                    editor.putBoolean("touchIDisON", false);
                                } else {
                                    editor.putBoolean("touchIDisON", true);
                                }
                                editor.apply();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                restartview();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        // The button colours are set only after show(), the same as in the other dialogs.
        if (alertDialog != null) {
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
        }

    }

}
