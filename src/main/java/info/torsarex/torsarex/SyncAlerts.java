/*
 * Collects the alerts that are on from the parallel ";"-joined lists in CTALERTS and posts them
 * through a Volley queue, with a hash of the session and both push tokens. When the answer
 * arrives, the response listener reads the same lists again and switches off each alert the server
 * returned. Because the lists are reread at that point, alerts added or deleted while the request
 * is in flight are matched against the newer lists. Each instance owns its queue and Gson, and
 * each call to syncAlerts queues its own request.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the alerts that are on and the push token to the server, which answers with the alerts
 * the current price has met. Those are turned off in CTALERTS and "alertsSyncDone" is broadcast,
 * as CTFirebaseMessagingService does for a pushed alert. Errors are ignored.
 */
class SyncAlerts {
    /**
     * Every sync posts to this one endpoint, and the answer is read as a JSON array of
     * SentNotificationJSON.
     */
    private static final String urlAlerts = "https://tracker.example/app/android/v4/android_alerts.php";

    /**
     * Built in the constructor from the application context, so the queue holds that context
     * rather than the Activity.
     */
    private RequestQueue requestQueue;
    private Gson gson;

    /**
     * Used to reach preferences through its application context and to get the
     * LocalBroadcastManager.
     */
    private final Activity context;

    /**
     * Runs with the raw response body, which Volley delivers on the main thread, so the preference
     * edit and the broadcast happen there.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            // Gson maps an array body to a list, and an empty body gives null, which the check
            // below turns into a plain return.
            List<SentNotificationJSON> sent = gson.fromJson(response, new TypeToken<List<SentNotificationJSON>>() {}.getType());

            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
            String arr_coinS = sharedPref.getString("alerts_arr_coin", "");
            // With no stored coins there is nothing to match, and splitting "" would still give
            // one empty entry.
            if (sent == null || "".equals(arr_coinS)) return;
            // Row i of every list describes one alert, so all six lists must hold at least as many
            // entries as the coin list.
            ArrayList<String> arr_coinA = new ArrayList<>(Arrays.asList(arr_coinS.split(";")));
            ArrayList<String> arr_priceA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_price", "").split(";")));
            ArrayList<String> arr_greater_thanA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_greater_than", "").split(";")));
            ArrayList<String> arr_currencyA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_currency", "").split(";")));
            ArrayList<String> arr_onA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_on", "").split(";")));
            ArrayList<String> arr_usernameA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_username", "").split(";")));

            // Each fired alert turns off every stored alert that is on with the same coin, price
            // (compared as numbers), direction, currency and account; an empty account is "none".
            Boolean changed = false;
            for (SentNotificationJSON s : sent) {
                SentNotificationJSON.SentAlertsData a = (SentNotificationJSON.SentAlertsData) s.getSent_alerts();
                String acct = "".equals(a.getAcct()) ? "none" : a.getAcct();
                for (int i = 0; i < arr_coinA.size(); i++) {
                    // Example: a returned BTC alert with price "60000", greater "true", cur "USD"
                    // and acct "" matches the stored row BTC, 60000.0, true, USD, true, none,
                    // because 60000 == 60000.0 as doubles and "" became "none", so that row's flag
                    // turns "false".
                    if ("true".equals(arr_onA.get(i)) && a.getCoin().equals(arr_coinA.get(i))
                            && Double.parseDouble(a.getPrice()) == Double.parseDouble(arr_priceA.get(i))
                            && a.getGreater().equals(arr_greater_thanA.get(i))
                            && a.getCur().equals(arr_currencyA.get(i)) && acct.equals(arr_usernameA.get(i))) {
                        // The flag is set in place and no row is removed, so the index still lines
                        // up with the other lists.
                        arr_onA.set(i, "false");
                        changed = true;
                    }
                }
            }

            // Without a match nothing is written and no broadcast is sent, so listeners hear only
            // of real changes.
            if (changed) {
                // Only the on list changed; it keeps the order of the other lists.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("alerts_arr_on", TextUtils.join(";", arr_onA));
                // commit, so the receivers read the new flags.
                editor.commit();

                // A local broadcast, so only receivers registered with this app's
                // LocalBroadcastManager get it.
                Intent intent = new Intent("alertsSyncDone");
                intent.putExtra("SYNCDONE", "true");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    };
    /**
     * A failed request leaves the stored flags as they were, and the next sync sends the same
     * alerts again.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
        }
    };

    /**
     * The queue starts as soon as Volley creates it, so requests can be added right after
     * construction.
     */
    public SyncAlerts(Activity context)
    {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        this.gson = new GsonBuilder().create();
    }

    public void syncAlerts()
    {
        // The session lives in the CTX file, while the alerts and tokens live in CTALERTS.
        final String api = context.getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE).getString("session", null);

        // The server keeps alerts per session, so without one there is nothing to sync.
        if (api != null && !"".equals(api)) {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
            // Both tokens are sent as stored, and each is an empty string when none has been
            // saved.
            final String cttk = sharedPref.getString("cttk", "");
            final String cttkold = sharedPref.getString("cttkold", "");

            ArrayList<NotificationJSON> alerts = new ArrayList<>();
            String arr_coinS = sharedPref.getString("alerts_arr_coin", "");
            if (!"".equals(arr_coinS)) {
                String[] arr_coinA = arr_coinS.split(";");
                String[] arr_priceA = sharedPref.getString("alerts_arr_price", "").split(";");
                String[] arr_greater_thanA = sharedPref.getString("alerts_arr_greater_than", "").split(";");
                String[] arr_currencyA = sharedPref.getString("alerts_arr_currency", "").split(";");
                String[] arr_onA = sharedPref.getString("alerts_arr_on", "").split(";");
                String[] arr_usernameA = sharedPref.getString("alerts_arr_username", "").split(";");
                // Only rows whose flag is "true" go out; for example, the on list "true;false"
                // sends just the first row.
                for (int i = 0; i < arr_coinA.length; i++) {
                    if ("true".equals(arr_onA[i])) {
                        // The username entry goes in as stored, so an alert without an account is
                        // sent as "none".
                        alerts.add(new NotificationJSON(arr_coinA[i], arr_priceA[i], arr_greater_thanA[i], arr_currencyA[i], arr_usernameA[i]));
                    }
                }
            }
            // Serialised now, so getParams, which Volley calls later, sends this snapshot; with no
            // alerts on it is "[]".
            final String alertsJSON = gson.toJson(alerts);

            StringRequest request = new StringRequest(Request.Method.POST, urlAlerts, onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Only the result of MD5.md5 on the session is posted, never the session
                    // itself.
                    params.put("api_key", MD5.md5(api));
                    params.put("alerts", alertsJSON);
                    params.put("cttk", cttk);
                    params.put("cttkold", cttkold);
                    return params;
                }
            };
            // Sets a first timeout of 8000 ms and keeps Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }
}
