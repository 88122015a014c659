/*
 * Runs the log-in round trip. onCreate first drops the stored session when GV flags a pending
 * log-out. login then shows the progress bar and posts the typed user and password. Exactly one of
 * the two listeners runs for each request; it hides the bar again and picks what follows. The
 * parsed reply can store the session in "CTX" and open FingerprintBounce, hand the credentials to
 * TwoStepActivity through GV, or show an error. The "session" key written here is the one
 * LoadMainJSON and LoadGainsJSON read and hash.
 */
package info.torsarex.torsarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Log in screen: posts user and password, stores the session and goes on to FingerprintBounce, or
 * to TwoStepActivity when the account asks for its two-step code. Settings' log out lands here too.
 */
public class LoginActivity extends AppCompatActivity {

    private RequestQueue requestQueue;
    private Gson gson;

    private static final String urlLogin = "https://tracker.example/app/android/v4/android_login.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // The bar stays hidden until login sends a request; both listeners hide it again.
        progressBar.setVisibility(View.GONE);

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // A single Gson instance, reused by LoginJSON.parse for every reply on this screen.
        gson = new GsonBuilder().create();

        // Settings' log out only sets the flag and opens this screen; the session goes here.
        if ("Y".equals(((GV) getApplication()).getWantsToLogOut())) {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE).edit();
            editor.remove("session");
            // commit writes the removal synchronously, so the session is gone from disk before the
            // log-out flag on GV is cleared.
            editor.commit();
            ((GV) getApplication()).setWantsToLogOut("");
        }
    }

    public void login(View view) {
        EditText u = (EditText) findViewById(R.id.userTxt);
        EditText p = (EditText) findViewById(R.id.passTxt);
        TextView errorLbl = (TextView) findViewById(R.id.errorLbl);
        // Clears the previous attempt's message, so only this attempt's outcome is shown.
        errorLbl.setText("");

        // Read now into finals because getParams runs later, when Volley builds the body; the
        // request carries the text as it was at the tap.
        final String user = u.getText().toString();
        final String pass = p.getText().toString();

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlLogin, onPostsLoaded, onPostsError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ct_user", user);
                params.put("ct_pass", pass);
                params.put("login", "true");
                return params;
            }
        };
        // A 7000 ms timeout and at most one retry; when both fail, onPostsError shows the
        // connection error.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    // The queue's threads end with the screen; each opening makes its own queue.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String responseRaw) {
            // Volley delivers responses on the main thread, so the views can be updated directly
            // here.
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);
            TextView errorLbl = (TextView) findViewById(R.id.errorLbl);

            // An empty or non-JSON body is a failed request, shown as onPostsError shows it.
            LoginJSON r = LoginJSON.parse(gson, responseRaw);
            if (r == null) {
                errorLbl.setText(getString(R.string.connection_error));
                return;
            }

            // Both checks must pass: a "200" code with a response other than "OK" goes on to the
            // "2step" test, or else to the bad-login message.
            if ("200".equals(r.getResponse_code()) && "OK".equals(r.getResponse())) {
                // commit, so the session is on disk before FingerprintBounce starts.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE).edit();
                // The session is stored as received; the loaders hash it only when they send it.
                editor.putString("session", r.getSessionuser());
                editor.commit();

                ((GV) getApplication()).setResponseSummary("");
                ((GV) getApplication()).setLetMeIn(true);

                // Just above, GV's cached summary reply was emptied and letMeIn set, both before
                // FingerprintBounce starts.
                Intent i = new Intent(getApplicationContext(), FingerprintBounce.class);
                startActivity(i);
            } else if ("2step".equals(r.getResponse())) {
                // TwoStepActivity posts the user and password again with the code.
                EditText u = (EditText) findViewById(R.id.userTxt);
                // The fields are read again here, not taken from the values login captured, so an
                // edit made while the request was pending is what gets stored.
                EditText p = (EditText) findViewById(R.id.passTxt);
                ((GV) getApplication()).setTwoStepUser(u.getText().toString());
                ((GV) getApplication()).setTwoStepPass(p.getText().toString());

                Intent i = new Intent(getApplicationContext(), TwoStepActivity.class);
                startActivity(i);
            } else {
                // Any other parsed reply, including a code other than "200", counts as a bad login
                // rather than a connection error.
                errorLbl.setText(getString(R.string.bad_login));
            }
        }
    };

    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Timeouts after the retry, network failures and HTTP error statuses all end here with
            // the same message.
            Log.e(LoginActivity.class.getSimpleName(), error.toString());
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);

            TextView errorLbl = (TextView) findViewById(R.id.errorLbl);
            errorLbl.setText(getString(R.string.connection_error));
        }
    };
}
