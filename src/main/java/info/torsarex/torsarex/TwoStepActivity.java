/*
 * Finishes a login that needs a two-step code. The user and password come from the application
 * object's two-step getters and are posted with the code typed or pasted into the field. A good
 * reply saves the session to the "CTX" preferences, clears the pending values and opens
 * FingerprintBounce. Requests go through this screen's own Volley queue. Replies arrive in
 * onPostsLoaded or onPostsError, which hide the progress bar and set the error label. The pending
 * user and password must be set before this screen is used; otherwise verify2step sends the user
 * back to LoginActivity.
 */
package info.torsarex.torsarex;

import android.content.ClipData;
import android.content.ClipboardManager;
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

public class TwoStepActivity extends AppCompatActivity {

    private RequestQueue requestQueue;
    private Gson gson;

    private static final String urlLogin  = "https://portfolio-app.example/app/android/v4/android_login.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_step);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        // One queue per activity instance, created here and stopped in onDestroy, so replies are
        // only expected while this screen exists.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Default Gson settings; onPostsLoaded reads the reply through LoginJSON.parse with this
        // instance.
        gson = new GsonBuilder().create();
        ((GV) this.getApplication()).setResponseSummary("");
    }

    // The queue's threads end with the screen; each opening makes its own queue.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    public void getCode(View view) {
        // Copies the first clip item into the code field; with no primary clip the field is left
        // as it is.
        android.content.ClipboardManager clipboardManager=(android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager.hasPrimaryClip()) {
            ClipData.Item clipItem = clipboardManager.getPrimaryClip().getItemAt(0);
            CharSequence text = clipItem.getText();
            EditText u = (EditText) findViewById(R.id.userTxt);
            u.setText(text);
        }
    }

    public void verify2step(View view) {

        //clear clipboard before doing further work
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // After this, a later getCode finds an empty item instead of the code that was just
        // submitted.
        ClipData emptyClip = ClipData.newPlainText(null, null);
        clipboardManager.setPrimaryClip(emptyClip);

        EditText u = (EditText) findViewById(R.id.userTxt);
        TextView errorLbl = (TextView) findViewById(R.id.errorLbl);
        errorLbl.setText("");

        final String user = ((GV)this.getApplication()).getTwoStepUser();
        final String pass = ((GV)this.getApplication()).getTwoStepPass();
        final String code2step = u.getText().toString();

        // Only empty strings take this branch; a null user or pass is not equal to "" and goes on
        // to the request.
        if("".equals(user) || "".equals(pass)) {
            // No stored credentials: go back to the login screen
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);
            Intent i  = new Intent(this, LoginActivity.class);
            startActivity(i);

        } else {

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.setVisibility(View.VISIBLE);

            // The anonymous subclass supplies the form fields for the POST body; user, pass and
            // code2step are captured as finals when the button is pressed.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlLogin, onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ct_user", user);
                    params.put("ct_pass", pass);
                    params.put("login", "true");
                    params.put("ct_2step", code2step);
                    return params;
                }
            };

            // 7000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 7000 ms:
            // about 14 s at worst before onPostsError runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Volley delivers this on the main thread, so views can be touched directly; the code field is
     * cleared on every reply, so a rejected code must be entered again.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String responseRaw) {

            EditText u = (EditText) findViewById(R.id.userTxt);
            TextView errorLbl = (TextView) findViewById(R.id.errorLbl);
            errorLbl.setText("");
            u.setText("");

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);

            // An empty or non-JSON body is a failed request, shown as onPostsError shows it.
            LoginJSON r = LoginJSON.parse(gson, responseRaw);
            if (r == null) {
                errorLbl.setText(getString(R.string.connection_error));
                return;
            }
            String response = r.getResponse();
            String response_code = r.getResponse_code();
            String sessionuser = r.getSessionuser();

            // Both values must match; any other reply shows bad2step, for example response_code
            // "200" with response "2step".
            if ("200".equals(response_code) && "OK".equals(response)) {
                // store the session and proceed to FingerprintBounce
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Saved with commit(), which writes synchronously, so the session is on disk
                // before FingerprintBounce starts.
                editor.putString("session", sessionuser);
                editor.commit();

                ((GV) getApplication()).setTwoStepUser("");
                ((GV) getApplication()).setTwoStepPass("");
                ((GV) getApplication()).setResponseSummary("");
                ((GV) getApplication()).setLetMeIn(true);

                // The application context starts the next screen, and this screen stays on the
                // back stack.
                Intent i = new Intent(getApplicationContext(), FingerprintBounce.class);
                startActivity(i);
            } else {
                // wrong 2step code.
                errorLbl.setText(getString(R.string.bad2step));
            }
        }
    };

    /**
     * Runs for network failures and timeouts once the retry is used up; unlike onPostsLoaded it
     * leaves the typed code in the field.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(LoginActivity.class.getSimpleName(), error.toString());
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.setVisibility(View.GONE);

            TextView errorLbl = (TextView) findViewById(R.id.errorLbl);
            errorLbl.setText(getString(R.string.connection_error));
        }
    };
}
