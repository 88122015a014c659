/*
 * Fetches the balance with a Volley POST and stores the raw response string on the application
 * object through setResponseBalance. The request carries a key derived from the stored session,
 * plus the grouping and exclusion options read from the application. Errors are dropped without
 * any action. Without a session it opens LoginActivity instead of sending anything.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

class LoadBalanceJSON {
    private static final String urlBalance = "https://api-portal.example/app/android/v4/android_grouped_balance.php";

    private RequestQueue requestQueue;

    private final Activity context;
    /**
     * Runs on success with the response body and replaces the stored balance string.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            ((GV) context.getApplication()).setResponseBalance(response);
        }
    };
    /**
     * Empty, so a failed request leaves the previously stored balance in place.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
        }
    };

    public LoadBalanceJSON(Activity context)
    {
        this.context = context;
        // Each instance creates its own request queue from the application context.
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public void loadJsonBalace()
    {
        SharedPreferences getApiPrefs = context.getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
        // A null or empty session counts as logged out.
        final String api = getApiPrefs.getString("session", null);

        if (api != null && !"".equals(api)) {
            StringRequest request = new StringRequest(Request.Method.POST, urlBalance, onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("api_key", MD5.md5(api));
                    params.put("group", ((GV) context.getApplicationContext()).getGroupBalanceBy());
                    params.put("exclude_dep_with", String.valueOf(((GV) context.getApplicationContext()).getExcludeDepWithInBalance()));
                    return params;
                }
            };
            // Sets an 8000 ms initial timeout, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(8000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } else {
            Intent myIntent = new Intent(context, LoginActivity.class);
            context.startActivity(myIntent);
        }
    }
}
