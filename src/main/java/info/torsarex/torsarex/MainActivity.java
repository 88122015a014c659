package info.torsarex.torsarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Entry screen that checks the stored session with the server and routes to FingerprintBounce,
 * LoginActivity or SlidesActivity; a failed check shows the error label and retry button instead.
 */
public class MainActivity extends AppCompatActivity {

    private Integer displayWidth;
    private static final String urlLogin = "https://tracker.example/app/android/v4/android_login.php";
    private Gson gson;
    private RequestQueue requestQueue;
    /**
     * Filled only when the activity is opened from an alert notification carrying a non-empty
     * "price" extra; setTappedAlertToOFF compares these against the stored alert lists, so it must
     * run after they are set.
     */
    String notiCoin; String notiGreater; Double notiPrice; String notiCurrency; String notiAccount;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check out extras if app was opened from notification button
        Bundle b = getIntent().getExtras();
        if(b != null) {
            // Guards the parseDouble call below; a price that is not a number still throws here.
            if(!"".equals(b.getString("price")) && b.getString("price") != null) {
                notiCoin = b.getString("coin");
                notiPrice = Double.parseDouble(b.getString("price"));
                notiGreater = b.getString("greater_than");
                notiCurrency = b.getString("currency");
                notiAccount = b.getString("acct");
                // Stored alerts with no account are matched as "none", so an empty account extra
                // is mapped to that value before the lookup.
                if ("".equals(notiAccount)) {
                    notiAccount = "none";
                }
                setTappedAlertToOFF(); //the user tapped from a notification, so set that one to off
            }
        }

        // The error label and retry button looked up below only exist after the layout is
        // inflated.
        setContentView(R.layout.activity_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Get display width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        int displayHeight = size.y;
        ((GV)this.getApplication()).setDisplayWidth(displayWidth);

        //Get display stats
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int densityIndex = displayMetrics.densityDpi;
        float densityX = displayMetrics.xdpi;
        float densityY = displayMetrics.ydpi;

        //Turn off the Error lbl and Retry button
        TextView locked = (TextView) findViewById(R.id.errorLbl);
        Button retry = (Button) findViewById(R.id.retryBtn);
        locked.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);

    }

    public void onResume() {
        super.onResume();

        //set up shared preferences
        SharedPreferences settingsStandard = getApplicationContext().getSharedPreferences(
                "CT", Context.MODE_PRIVATE);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("CTX",
                Context.MODE_PRIVATE);

        // The session key is migrated from the "CT" file to "CTX": a value still in "CT" is copied
        // over and then removed, so later reads only need "CTX".
        String session_key = settingsStandard.getString("session", null);
        if (session_key == null || "".equals(session_key) ) {
            session_key = settings.getString("session", null);
        } else {
            SharedPreferences.Editor editor2 = settings.edit();
            editor2.putString("session", session_key);
            // commit writes synchronously, so checkSessionNow, which rereads "CTX", sees the
            // copied key.
            editor2.commit();
            //remove the old CT values from CT Prefs if they still exist
            SharedPreferences.Editor editor3 = settingsStandard.edit();
            editor3.remove("session");
            editor3.apply();
        }

        // With no session in either file the user is sent to the intro slides and no request is
        // queued.
        if(session_key == null || "".equals(session_key) ) {
            //user not logged in
            Intent sl2 = new Intent(this, SlidesActivity.class);
            startActivity(sl2);
        } else {
            // Instantiate the RequestQueue once; later resumes reuse it.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            //Use gson to parse from JSON to POJO
            gson = new GsonBuilder().create();
            checkSessionNow();
        }
    }

    /**
     * Posts the stored session key, MD5-hashed, with checksession=true; the reply lands in
     * onPostsLoaded or onPostsError.
     */
    private void checkSessionNow() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("CTX",
                Context.MODE_PRIVATE);
        final String api_key = settings.getString("session", null);

        final StringRequest putRequest = new StringRequest(Request.Method.POST, urlLogin,
                onPostsLoaded,
                onPostsError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                //Convert api code to MD5 textual format
                params.put("api_key", MD5.md5(api_key));
                params.put("checksession", "true");
                return params;
            }
        };   putRequest.setRetryPolicy(new DefaultRetryPolicy(7000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(putRequest);
    }

    /**
     * Handles the check reply: server error text shows retry; otherwise the JSON response_code
     * decides: 200 continues into the app, 403 clears the session and asks for login, anything
     * else shows retry.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Crashlytics.log(response);
            // These replies are plain text rather than JSON, so they are caught before gson parses
            // the body.
            if(response.contains("Failed to connect to DB") ||
                    response.contains("An error has occurred on this server")) {
                //error connecting to the DB. Let the user retry the operation
                //Turn on the Error lbl and Retry button
                TextView lbl = (TextView) findViewById(R.id.errorLbl);
                Button btn = (Button) findViewById(R.id.retryBtn);
                lbl.setVisibility(View.VISIBLE);
                btn.setVisibility(View.VISIBLE);
                return;
            } else { //error has not yet occured so continue
                LoginJSON cJSON = LoginJSON.parse(gson, response);
                if (cJSON == null) {
                    // An empty or other non-JSON body is a server error too: let the user retry
                    TextView lbl = (TextView) findViewById(R.id.errorLbl);
                    Button btn = (Button) findViewById(R.id.retryBtn);
                    lbl.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.VISIBLE);
                    return;
                }
                String rc = cJSON.getResponse_code();
                Long reloadTimeout = cJSON.getReload_timeout();
                String msgAppFromServer = cJSON.getApp_msg();

                ((GV)getApplication()).setReloadPause(reloadTimeout); //get globalvars and set

                ((GV)getApplication()).setAppMssg(msgAppFromServer);

                if("200".equals(rc)) { //user has confirmed the session was good
                    //grab currency
                    String userCurrency = cJSON.getAccount_currency();
                    ((GV)getApplication()).setUserCURRENCY(userCurrency);
                    //grab current user
                    if(cJSON.getCurrent_user() != null) {
                        // getCurrent_user() comes back as a map; it is written back as JSON so
                        // gson can read it into a sorted map, whatever its entries hold.
                        String keyString = gson.toJson(cJSON.getCurrent_user());
                        Type empMapType = new TypeToken<TreeMap<String, String>>() {
                        }.getType();
                        // A TreeMap keeps keys in sorted string order, so "last" below means the
                        // greatest key, e.g. "9" after "10".
                        TreeMap<String, String> empMap = gson.fromJson(keyString, empMapType);
                        //each user account now stored in a row. Keep the key of the last row
                        if (empMap.size() > 0) { //only run the loop if we have rows
                            String key = "";
                            for (Map.Entry<String, String> entry : empMap.entrySet()) {
                                key = entry.getKey();
                            }
                            ((GV) getApplication()).setCurrentAcctID(key);
                        }
                    }
                    ((GV)getApplication()).setResponseSummary("");

                    ((GV)getApplication()).setLetMeIn(true);

                    Intent intentBounce = new Intent(getApplicationContext(), FingerprintBounce.class);
                    startActivity(intentBounce);

                } else if("403".equals(rc)) { //The user session is not good anymore
                    System.out.println("CheckSession: Bad");
                    //set global vars
                    ((GV)getApplication()).setUserCURRENCY("");
                    ((GV)getApplication()).setCurrentAcctID("");
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("CTX",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("session"); //remove the session key from prefs
                    // commit finishes before LoginActivity starts, so it never sees the old key.
                    editor.commit(); //must use commit, apply saves in the background
                    //take the user to activity to log back in
                    Intent intentBounce = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intentBounce);

                } else { //we are getting an unexpected error, lock user out for now
                    //Turn on the Error lbl and Retry button
                    TextView lbl = (TextView) findViewById(R.id.errorLbl);
                    Button btn = (Button) findViewById(R.id.retryBtn);
                    lbl.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(LoginActivity.class.getSimpleName(), error.toString());

            //Turn on the Error lbl and Retry button
            TextView lbl = (TextView) findViewById(R.id.errorLbl);
            Button btn = (Button) findViewById(R.id.retryBtn);
            lbl.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Retry button handler: hides the error views and sends the session check again.
     */
    public void retryCheckUser(View view) {
        //Turn off the Error lbl and Retry button
        TextView lbl = (TextView) findViewById(R.id.errorLbl);
        Button btn = (Button) findViewById(R.id.retryBtn);
        lbl.setVisibility(View.GONE);
        btn.setVisibility(View.GONE);
        //call it again
        checkSessionNow();
    }

    /**
     * Sets "on" to "false" for every stored alert whose coin, price, direction, currency and
     * account match the tapped notification, then writes all the lists back.
     */
    private void setTappedAlertToOFF() {
        ArrayList<String> currency= new ArrayList<>();
        ArrayList<String> acct= new ArrayList<>();
        ArrayList<String> coin= new ArrayList<>();
        ArrayList<String> imageFreshURL= new ArrayList<>();
        ArrayList<String> on= new ArrayList<>();
        ArrayList<String> price= new ArrayList<>();
        ArrayList<String> greater_than= new ArrayList<>();
        ArrayList<String> originalIndexStr= new ArrayList<>();

        SharedPreferences settingsCTAlerts = getSharedPreferences("CTALERTS",
                Context.MODE_PRIVATE);
        currency.clear();
        acct.clear();
        coin.clear();
        imageFreshURL.clear();
        on.clear();
        price.clear();
        greater_than.clear();
        originalIndexStr.clear();
        // The alert fields are kept as parallel ";"-joined strings in CTALERTS; index i in each
        // list belongs to the same alert, so all lists must be the same length.
        if(!"".equals(settingsCTAlerts.getString("alerts_arr_coin", ""))) {
            coin= new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_coin", "").split(";")));
            imageFreshURL = new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_coin_image", "").split(";")));
            price = new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_price", "").split(";")));
            greater_than = new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_greater_than", "").split(";")));
            currency = new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_currency", "").split(";")));
            on = new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_on", "").split(";")));
            originalIndexStr = new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_originalIndex", "").split(";")));
            acct = new ArrayList<>(Arrays.asList(settingsCTAlerts.getString("alerts_arr_username", "").split(";")));

            //search for the index of an alert that the user just tapped and set to off
            for (int i=0; i < coin.size(); i++) {
                // Prices are compared as numbers, so "5" and "5.0" match.
                if(notiCoin.equals(coin.get(i)) && notiPrice.equals(Double.parseDouble(price.get(i)))
                        && notiGreater.equals(greater_than.get(i))
                        && notiCurrency.equals(currency.get(i)) && notiAccount.equals(acct.get(i))) {
                    on.set(i, "false");
                }
            }

            String alerts_arr_coin = "";
            String alerts_arr_coin_imageFreshURL="";
            String alerts_arr_price ="";
            String alerts_arr_greater_than="";
            String alerts_arr_currency="";
            String alerts_arr_on="";
            String alerts_arr_originalIndexStr="";
            String alerts_arr_username="";
            for (int i = 0; i < coin.size(); i++) {
                // The first item is written without a leading ";", so a list of 3 becomes "a;b;c".
                if(i == 0) { //first time through the loop, initial value is not empty
                    alerts_arr_coin =  coin.get(i);
                    alerts_arr_coin_imageFreshURL = imageFreshURL.get(i);
                    alerts_arr_price =  price.get(i);
                    alerts_arr_greater_than = greater_than.get(i);
                    alerts_arr_currency = currency.get(i);
                    alerts_arr_on = on.get(i);
                    // originalIndex is rewritten as the current position, 0..n-1, not the value
                    // read from storage.
                    alerts_arr_originalIndexStr = String.valueOf(i);
                    alerts_arr_username = acct.get(i);
                } else {
                    alerts_arr_coin = alerts_arr_coin.concat(";" + coin.get(i));
                    alerts_arr_coin_imageFreshURL = alerts_arr_coin_imageFreshURL.concat(";" + imageFreshURL.get(i));
                    alerts_arr_price = alerts_arr_price.concat(";" +  price.get(i));
                    alerts_arr_greater_than = alerts_arr_greater_than.concat(";" + greater_than.get(i));
                    alerts_arr_currency = alerts_arr_currency.concat(";" + currency.get(i));
                    alerts_arr_on = alerts_arr_on.concat(";" + on.get(i));
                    alerts_arr_originalIndexStr = alerts_arr_originalIndexStr.concat(";" + String.valueOf(i));
                    alerts_arr_username = alerts_arr_username.concat(";" + acct.get(i));
                }
            }
            SharedPreferences.Editor editSharedPreferencesCTAlerts = settingsCTAlerts.edit();
            editSharedPreferencesCTAlerts.putString("alerts_arr_coin", alerts_arr_coin);
            editSharedPreferencesCTAlerts.putString("alerts_arr_coin_image",
                    alerts_arr_coin_imageFreshURL);
            editSharedPreferencesCTAlerts.putString("alerts_arr_price", alerts_arr_price);
            editSharedPreferencesCTAlerts.putString("alerts_arr_greater_than", alerts_arr_greater_than);
            editSharedPreferencesCTAlerts.putString("alerts_arr_currency", alerts_arr_currency);
            editSharedPreferencesCTAlerts.putString("alerts_arr_on", alerts_arr_on);
            editSharedPreferencesCTAlerts.putString("alerts_arr_originalIndex",
                    alerts_arr_originalIndexStr);
            editSharedPreferencesCTAlerts.putString("alerts_arr_username", alerts_arr_username);
            // apply writes in the background; nothing here rereads these keys right away.
            editSharedPreferencesCTAlerts.apply();
        }
    }
}
