/*
 * Converts an amount between two currency codes using a price fetched from the cryptocompare price
 * API. onCreate takes the two codes and the first amount from the launch extras and the
 * application's getters, then fills four edit fields. It wires focus-lost and keyboard-action
 * listeners, and each of them updates a code or amount field, sets selectingCurC to record which
 * side changed, and calls loadCalculatorResults. That queues a Volley request whose reply reaches
 * loadConversion, which fills the other amount, while a failed request shows a retry dialog.
 * loadIcons draws the two coin icons with Glide.
 */
package info.torsarex.torsarex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

// =====================================================================================================
// =====================================================================================================
public class CalculatorActivity extends AppCompatActivity {

    // ---- cryptocompare.com ---
    private static final String urlCalc = "https://min-api.cryptocompare.com/data/price";
    /**
     * Created near the end of onCreate and stopped in onDestroy; loadCalculatorResults adds to it,
     * so it must exist before the first call at the end of onCreate.
     */
    private RequestQueue requestQueue;

    // ---- GLOBAL VARS ---
    String userCurrency;

    /**
     * Code converted from, sent as fsym; it also names the first icon.
     */
    String calcCur1;
    /**
     * Amount in calcCur1; when it is null, a reply clears the second field instead of converting.
     */
    Double calcAmount1;

    /**
     * Code converted to, sent as tsyms and matched as the key in the reply text.
     */
    String calcCur2;
    /**
     * Amount in calcCur2; null until the second field is parsed or a reply fills it.
     */
    Double calcAmount2;

    /**
     * Launch extra; only the value "1" lets loadIcons fetch the first icon, and anything else,
     * null included, shows the bundled placeholder.
     */
    String hasImage;
    /**
     * Which side was edited last: 0 (the start value) and 1 make a reply fill the second amount
     * from the first, and 2 makes it fill the first amount from the second.
     */
    Integer selectingCurC = 0;

    // =====================================================================================================
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        // ----- GET PARAMS ---
        Bundle bundle = getIntent().getExtras();
        // With extras the first code is the chosen coin; without them it is the user's currency,
        // which the default-coin step below may then pair with BTC.
        if (bundle != null) {
            calcCur1 = bundle.getString("SELECTED_COIN");
            hasImage = bundle.getString("HAS_IMAGE");
        } else {
            calcCur1 = ((GV)this.getApplication()).getUserCURRENCY();
        }
        userCurrency = ((GV)this.getApplication()).getUserCURRENCY();
        calcCur2 = ((GV)this.getApplication()).getCalcCur2();
        calcAmount1 = ((GV)this.getApplication()).getCalcAmount1();

        // --- SET DEFAULT COINS ---
        if ("BTC".equals(calcCur1) && calcCur1.equals(calcCur2) ) {
            calcCur2 = userCurrency;
        } else if (calcCur1.equals(calcCur2)) {
            calcCur2 = "BTC";
        }

        // --- GUI ---
        setContentView (R.layout.activity_calculator);

        // ---- LABELS ---
        TextView text1Lbl = (TextView)findViewById(R.id.calcTitLbl);

        SharedPreferences prefs = this.getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean nightMode = prefs.getBoolean("night_mode", false);
        if (nightMode == true) {

            text1Lbl.setTextColor(ContextCompat.getColor(this, R.color.ctWhite));
        } else {

            text1Lbl.setTextColor(ContextCompat.getColor(this, R.color.ctWhite));
        }

        // Shows 2 to 8 fraction digits in the device locale, e.g. 1.5 becomes "1.50" and
        // 0.123456789 becomes "0.12345679"; grouping may appear, as in "1,234.50", which the
        // focus-lost parsing strips out again.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(8);


        String calcAmount1String = formatter.format(calcAmount1);
        final EditText coin1Lbl = (EditText)findViewById(R.id.coin1Lbl);
        coin1Lbl.setText(calcCur1);
        final EditText coin2Lbl = (EditText)findViewById(R.id.coin2Lbl);
        coin2Lbl.setText(calcCur2);
        final EditText amount1Lbl = (EditText)findViewById(R.id.amount1Lbl);
        amount1Lbl.setText(calcAmount1String);
        final EditText amount2Lbl = (EditText)findViewById(R.id.amount2Lbl);
        // Focus moves here before any focus listener is attached, so this move runs no handler.
        amount1Lbl.requestFocus();


        // ---- NUMBER FORMATTING ---
        final NumberFormat mainValueFormatter = NumberFormat.getInstance();
        // The code is logged to Crashlytics ahead of Currency.getInstance, which throws on a code
        // it does not know.
        Crashlytics.log(userCurrency);
        // Currency.getInstance also throws on an empty code, so an empty setting is turned into
        // USD first.
        if ("".equals(userCurrency)) userCurrency = "USD";
        // This formatter is used only to read the locale's decimal separator in the amount
        // handlers below.
        mainValueFormatter.setCurrency(Currency.getInstance(userCurrency));


        // ==== COIN 1 =========================================================================
        coin1Lbl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Nothing happens on gaining focus; the typed code is read only when the field
                // loses focus.
                if (hasFocus) {

                } else {
                    // Side 1 makes the reply recompute the second amount from the unchanged first
                    // amount at the new rate.
                    selectingCurC = 1;

                    // LOAD IMAGE
                    calcCur1 = String.valueOf (coin1Lbl.getText());
                    // Both icons and the rate are reloaded on every focus loss, even when the code
                    // was not changed.
                    loadIcons();
                    loadCalculatorResults();
                }
            }
        });


        // ==== COIN 1 AMOUNT =========================================================================
        amount1Lbl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // DO NOT FILTER INITIAL 'EMPTY' STATE
                if ("".equals(amount1Lbl.getText().toString())) {

                    // An empty field stays empty: returning here skips the reset to 1 and the
                    // request, and selectingCurC keeps its old value.
                    return;
                }

                if (hasFocus) {

                } else {
                    selectingCurC = 1;

                    String decimalCharString = "";
                    Boolean hasDecimalDot = false;
                    // Only a DecimalFormat exposes its symbols; for any other NumberFormat the
                    // separator string stays empty and the comma path below is taken.
                    if(mainValueFormatter instanceof DecimalFormat) {
                        char decimalCharacter = ((DecimalFormat)mainValueFormatter).getDecimalFormatSymbols().getDecimalSeparator();
                        decimalCharString = String.valueOf (decimalCharacter);
                        if (".".equals(decimalCharString)) {
                            hasDecimalDot = true;
                        } else {
                            hasDecimalDot = false;
                        }
                    }

                    // CHECK DECIMALS:
                    String amount1LblString;
                    // Keep only digits and the locale separator, and map a comma to a dot for
                    // parseDouble. "1,234.5" becomes "1234.5", and in a comma locale "1.234,5"
                    // also becomes "1234.5", as the grouping dots are dropped first.
                    if (hasDecimalDot) {
                        amount1LblString = amount1Lbl.getText().toString().replaceAll("[^0-9.]", "");
                    } else {
                        amount1LblString = amount1Lbl.getText().toString().replaceAll("[^0-9,]", "").replace(",", ".");
                    }
                    // True when a second dot follows the first, or when no digit is left. "1.2.3",
                    // "." or "abc" reset the amount to 1, shown as "1" + separator + "00".
                    if (amount1LblString.indexOf(".", (amount1LblString.indexOf(".")+1) ) != -1 || "".equals(amount1LblString.replace(".", ""))) {
                        // MORE THAN ONE DECIMAL POINT, OR NO DIGIT:
                        calcAmount1 = 1.0;
                        amount1LblString = "1" + decimalCharString + "00";
                        amount1Lbl.setText(amount1LblString);
                    } else {
                        // With at most one dot and at least one digit, parseDouble accepts the
                        // text, e.g. "0.25" gives 0.25 and ".5" gives 0.5.
                        calcAmount1 = Double.parseDouble(amount1LblString);
                    }

                    // The reply converts this new amount and writes the result into the second
                    // field.
                    loadCalculatorResults();
                }
            }
        });


        // ==== COIN 2 =========================================================================
        coin2Lbl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                } else {
                    selectingCurC = 2;
                    // LOAD IMAGE
                    calcCur2 = String.valueOf(coin2Lbl.getText());
                    ((GV) getApplication()).setCalcCur2(calcCur2);
                    loadIcons();
                    loadCalculatorResults();
                }
            }
        });

        // ==== COIN 2 AMOUNT =========================================================================
        amount2Lbl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // DO NOT FILTER INITIAL 'EMPTY' STATE
                if ("".equals(amount2Lbl.getText().toString())) {

                    // The same empty-field rule as for the first amount: no reset, no request.
                    return;
                }

                if (hasFocus) {

                } else {
                    // Side 2 makes the reply compute the first amount by dividing this one by the
                    // rate.
                    selectingCurC = 2;

                    String decimalCharString = "";
                    Boolean hasDecimalDot = false;
                    if(mainValueFormatter instanceof DecimalFormat) {
                        char decimalCharacter = ((DecimalFormat)mainValueFormatter).getDecimalFormatSymbols().getDecimalSeparator();
                        decimalCharString = String.valueOf (decimalCharacter);
                        if (".".equals(decimalCharString)) {
                            hasDecimalDot = true;
                        } else {
                            hasDecimalDot = false;
                        }
                    }

                    // CHECK DECIMALS:
                    String amount2LblString;
                    // The same cleanup as for the first amount, e.g. "13,000.50" becomes
                    // "13000.50" in a dot locale, but the result goes into calcAmount2.
                    if (hasDecimalDot) {
                        amount2LblString = amount2Lbl.getText().toString().replaceAll("[^0-9.]", "");
                    } else {
                        amount2LblString = amount2Lbl.getText().toString().replaceAll("[^0-9,]", "").replace(",", ".");
                    }
                    // Two dots or no digit reset the second amount to 1.
                    if (amount2LblString.indexOf(".", (amount2LblString.indexOf(".")+1) ) != -1 || "".equals(amount2LblString.replace(".", ""))) {
                        // MORE THAN ONE DECIMAL POINT, OR NO DIGIT:
                        calcAmount2 = 1.0;
                        amount2LblString = "1" + decimalCharString + "00";
                        amount2Lbl.setText(amount2LblString);
                    } else {
                        calcAmount2 = Double.parseDouble(amount2LblString);
                    }

                    loadCalculatorResults();
                }
            }
        });





        // --- COINS 1 --------------------------------------------------------------------------
        coin1Lbl.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or search only hides the keyboard here; the code itself is read later, when
                // the field loses focus. Returning true marks the action as handled, and other
                // actions return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    // HIDE KEYBOARD on completion
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(coin1Lbl.getWindowToken(), 0);
                    }
                    return true;
                }

                return false;
            }
        });

        // --- AMOUNT 1 -------------------------------------------------------------------------
        amount1Lbl.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // As with the first code, the amount is parsed when the field loses focus, not
                // here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    // HIDE KEYBOARD on completion
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(amount1Lbl.getWindowToken(), 0);
                    }
                    return true;
                }

                return false;
            }
        });



        // --- COINS 2 --------------------------------------------------------------------------
        coin2Lbl.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike the first code, the second code is applied at once on the action, and
                // focus then moves to the second amount so it can be typed next.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    selectingCurC = 2;

                    // LOAD IMAGE
                    calcCur2 = String.valueOf (coin2Lbl.getText());
                    ((GV)getApplication()).setCalcCur2(calcCur2);
                    loadIcons();
                    loadCalculatorResults();


                    amount2Lbl.requestFocus();
                    return true;
                }

                return false;
            }
        });

        // --- AMOUNT 2 -------------------------------------------------------------------------
        amount2Lbl.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    if ("".equals(amount2Lbl.getText().toString())) {
                        // An empty second amount consumes the action without hiding the keyboard
                        // or sending a request.
                        return true;
                    }

                    // HIDE KEYBOARD on completion
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    // CRUNCH THE NUMBERS
                    selectingCurC = 2;

                    // Repeats the focus-lost parsing of the second amount, so pressing done
                    // converts without leaving the field.
                    String decimalCharString = "";
                    Boolean hasDecimalDot = false;
                    if(mainValueFormatter instanceof DecimalFormat) {
                        char decimalCharacter = ((DecimalFormat)mainValueFormatter).getDecimalFormatSymbols().getDecimalSeparator();
                        decimalCharString = String.valueOf (decimalCharacter);
                        if (".".equals(decimalCharString)) {
                            hasDecimalDot = true;
                        } else {
                            hasDecimalDot = false;
                        }
                    }

                    // CHECK DECIMALS:
                    String amount2LblString;
                    if (hasDecimalDot) {
                        amount2LblString = amount2Lbl.getText().toString().replaceAll("[^0-9.]", "");
                    } else {
                        amount2LblString = amount2Lbl.getText().toString().replaceAll("[^0-9,]", "").replace(",", ".");
                    }
                    if (amount2LblString.indexOf(".", (amount2LblString.indexOf(".")+1) ) != -1 || "".equals(amount2LblString.replace(".", ""))) {
                        // MORE THAN ONE DECIMAL POINT, OR NO DIGIT:
                        calcAmount2 = 1.0;
                        amount2LblString = "1" + decimalCharString + "00";
                        amount2Lbl.setText(amount2LblString);
                    } else {
                        calcAmount2 = Double.parseDouble(amount2LblString);
                    }

                    loadCalculatorResults();
                    // The keyboard is hidden after the request is queued; the reply fills the
                    // first amount later.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(amount2Lbl.getWindowToken(), 0);
                    }
                    return true;
                }

                return false;
            }
        });

        // --- CONFIGURE REQUEST QUEUE ---
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // ---- GET IMAGES ---
        loadIcons();

        // The first request runs with selectingCurC still 0, so its reply fills the second amount
        // from the stored first amount.
        loadCalculatorResults();
    }





    // The queue's threads end with the screen; each opening makes its own queue.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    // =====================================================================================================
    public void closeCalcView (View v) {
        // Takes a View so it matches a click handler's signature; finishing also leads to
        // onDestroy stopping the queue.
        finish();
    }




    // =====================================================================================================
    // === LOAD ICONS =====================================================
    private void loadIcons() {

        // --- CT ANDROID -------------------------------------------------------------------------
        ImageView icon1Img = (ImageView)findViewById(R.id.icon1Img);
        // The icon file name is the code in lower case, e.g. BTC gives btc.png.
        String fullUrlIcon1 = "https://torsarex.info/img/coins/ios/" + calcCur1.toLowerCase() + ".png";
        if ("1".equals(hasImage)) {
            Glide
                .with(this)
                .load(fullUrlIcon1)
                .into(icon1Img);
        } else {
            // Without the image flag the first icon is the bundled placeholder, so no download is
            // tried.
            icon1Img.setImageDrawable(getResources().getDrawable(R.drawable.no_coinicon));
        }

        // ----------------------------------------------------------------------------------------
        ImageView icon2Img = (ImageView)findViewById(R.id.icon2Img);
        // The second icon is always fetched, whatever hasImage holds, and every call to loadIcons
        // reloads both views.
        String fullUrlIcon2 = "https://torsarex.info/img/coins/ios/" + calcCur2.toLowerCase() + ".png";
        Glide
            .with(this)
            .load(fullUrlIcon2)
            .into(icon2Img);
    }




    // =====================================================================================================
    private void loadCalculatorResults () {
        // Example: with BTC and USD this asks for the price of one BTC in USD.
        String fullUrl = urlCalc + "?fsym=" + calcCur1 + "&tsyms=" + calcCur2 + "&extraParams=torsarex_ios";
        // The two listener fields are final and set when the activity object is built, before
        // onCreate, so they are not null here.
        StringRequest postLoadRequest = new StringRequest(Request.Method.GET, fullUrl, onPostsLoaded, onPostsError) {
        };

        // SET TIMEOUT + RETRY
        postLoadRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));

        // --- ADD REQUEST ---
        requestQueue.add(postLoadRequest);
    }

    // --- onPostsLoaded -------------------------------------------------------------------------
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            // CHECK IF WE HAVE VIEW
            EditText coin1Lbl = (EditText) findViewById(R.id.coin1Lbl);
            // Volley delivers replies on the main thread; the reply is applied only if this
            // layout's code field can still be found.
            if (coin1Lbl != null) {

                loadConversion(response);
            }
        }
    };




    // ====================================================================================
    // === loadConversion ========================================
    private void loadConversion(String responseString) {

        Log.d ("CALCULATOR:", responseString);

        // The reply is read as a one-key JSON object; for USD the pattern is {"USD": and the rate
        // is the text from its end up to the first closing brace.
        String matchPattern = "{\"" + calcCur2 + "\":";
        final EditText amount1Lbl = (EditText)findViewById(R.id.amount1Lbl);
        final EditText amount2Lbl = (EditText)findViewById(R.id.amount2Lbl);

        // ---- NUMBER FORMATTING ---
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(8);

        // A reply without this key, e.g. one naming another currency, changes nothing and raises
        // no alert.
        if (responseString.contains(matchPattern)) {

            // Example: {"USD":6500.5} yields the rate 6500.5.
            Double calcExchange = Double.parseDouble(responseString.substring(matchPattern.length(), responseString.indexOf("}")));

            if (selectingCurC <= 1) {

                if (calcAmount1 != null) {
                    // Example: 2 × 6500.5 = 13001, shown as "13,001.00" in a dot locale.
                    Double calcAmount2Temp = calcAmount1 * calcExchange;
                    amount2Lbl.setText(formatter.format(calcAmount2Temp));
                    calcAmount1 = calcAmount1;
                    calcAmount2 = calcAmount2Temp;
                } else {

                    // With no first amount, the second field is cleared and its amount set to 0.
                    amount2Lbl.setText("");
                    calcAmount2 = 0.0;
                }
            } else {

                if (calcAmount2 != null ) {

                    // A zero rate would divide to infinity, so the first amount is cleared and set
                    // to 0 instead.
                    if (calcExchange != 0 ) {
                        // Example: 13001 / 6500.5 = 2, shown as "2.00".
                        Double calcAmount1Temp = calcAmount2 / calcExchange;
                        amount1Lbl.setText(formatter.format(calcAmount1Temp));
                        calcAmount2 = calcAmount2;
                        calcAmount1 = calcAmount1Temp;
                    } else {

                        amount1Lbl.setText("");
                        calcAmount1 = 0.0;
                    }
                } else {

                    amount1Lbl.setText("");
                    calcAmount1 = 0.0;
                }
            }
        }
    }




    // --- onPostsError -------------------------------------------------------------------------
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // CHECK IF WE HAVE VIEW. A closed calculator keeps its views but can no longer show
            // the alert, so a finishing one shows none.
            EditText coin1Lbl = (EditText) findViewById(R.id.coin1Lbl);
            if (coin1Lbl != null && !isFinishing()) {
                showConnectionAlertCalc();
            }
        }
    };




    // =============================================================================================
    private void showConnectionAlertCalc() {

        final AlertDialog alert;

        // Lollipop and later get the Material alert theme; older versions use the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getString(R.string.connection_error_calculator))
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Retry sends a new request built from the current codes and amounts,
                            // with selectingCurC unchanged.
                            loadCalculatorResults();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // An empty handler: the button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

        } else {

            alert = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.connection_error_calculator))
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            loadCalculatorResults();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
        }


        // ---- SHOW ----
        if (alert != null) {
            alert.show();

            // ---- BUTTON COLOR -----
            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.ctBlue));
        }
    }


}
