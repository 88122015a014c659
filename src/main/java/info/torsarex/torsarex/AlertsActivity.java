package info.torsarex.torsarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;

/**
 * Price alerts screen: lists every stored alert and, when opened for a coin, adds alerts for it.
 * The alerts live in CTALERTS as parallel ";"-joined lists, written the way MainActivity and
 * CTFirebaseMessagingService write them; each change is saved and synced with the server.
 */
public class AlertsActivity extends AppCompatActivity {

    // Read by AlertsAdapter by the same position.
    private ArrayList<String> arr_coinA = new ArrayList<>();
    /**
     * All eight lists must keep one length: every add and remove below touches each of them at the
     * same position.
     */
    private ArrayList<String> arr_coin_imageA = new ArrayList<>();
    private ArrayList<String> arr_priceA = new ArrayList<>();
    private ArrayList<String> arr_greater_thanA = new ArrayList<>();
    private ArrayList<String> arr_currencyA = new ArrayList<>();
    private ArrayList<String> arr_onA = new ArrayList<>();
    private ArrayList<String> arr_originalIndexA = new ArrayList<>();
    private ArrayList<String> arr_usernameA = new ArrayList<>();

    private String selectedCoin, hasImage, userCurrency;
    /**
     * Set in onRestart and never cleared, so once this screen has been in the background, closing
     * it asks for the fingerprint again.
     */
    private Boolean restarted = false;

    /**
     * A sync can turn alerts off while this screen is open; the lists are then read again so a
     * later change does not write the old flags back.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra may be missing; comparing from the literal side treats null as not done.
            if ("true".equals(intent.getStringExtra("SYNCDONE"))) {
                loadAlerts();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, as in CoinDetailsActivity.
        if (getSharedPreferences("CT", MODE_PRIVATE).getBoolean("night_mode", false)) {
            setTheme(R.style.DarkTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        userCurrency = ((GV) getApplication()).getUserCURRENCY();
        // Currency.getInstance throws on an empty code, so an unset currency falls back to USD
        // here and in the adapter.
        if ("".equals(userCurrency)) userCurrency = "USD";

        // Settings sends an empty coin: the list only, nothing to add.
        Bundle extras = getIntent().getExtras();
        selectedCoin = extras.getString("SELECTED_COIN");
        hasImage = extras.getString("HAS_IMAGE");
        if ("".equals(selectedCoin)) {
            findViewById(R.id.addAlertBox).setVisibility(View.GONE);
        } else {
            NumberFormat curFormat = NumberFormat.getCurrencyInstance();
            curFormat.setCurrency(Currency.getInstance(userCurrency));
            // Two to six decimals, e.g. 1.5 shows two decimals and 0.000123 keeps all six.
            curFormat.setMaximumFractionDigits(6);
            curFormat.setMinimumFractionDigits(2);
            NumberFormat btcFormat = NumberFormat.getInstance();
            // Always eight decimals, e.g. 0.5 shows as 0.50000000.
            btcFormat.setMaximumFractionDigits(8);
            btcFormat.setMinimumFractionDigits(8);

            ((TextView) findViewById(R.id.coinAlertLbl)).setText(selectedCoin);
            ((TextView) findViewById(R.id.priceCurAlertLbl)).setText(curFormat.format(extras.getDouble("SELECTED_COIN_PRICE_CUR")));
            ((TextView) findViewById(R.id.priceBtcAlertLbl)).setText(btcFormat.format(extras.getDouble("SELECTED_COIN_PRICE_BTC")) + " " + getString(R.string.btc));
            ((RadioButton) findViewById(R.id.curRadio)).setText(userCurrency);
            ImageView icon = (ImageView) findViewById(R.id.iconAlertImg);
            if ("1".equals(hasImage)) {
                Glide.with(this).load("https://torsarex.info/img/coins/ios/" + selectedCoin.toLowerCase() + ".png").into(icon);
            } else {
                icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_coinicon));
            }
        }

        loadAlerts();
        // Registered after the first load and unregistered in onDestroy, so a sync reply only
        // reloads while this screen exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("alertsSyncDone"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // As in CoinDetailsActivity: coming back to SlidesActivity from here asks for no
        // fingerprint, unless this screen was in the background.
        ((GV) getApplication()).setGoodTouchID(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restarted = true;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    public void closeAlerts(View view) {
        ((GV) getApplication()).setGoodTouchID(!restarted);
        finish();
    }

    /**
     * Adds an alert for the selected coin: the price typed, above or below it, in the user's
     * currency or in BTC, on, for the current account ("none" without one).
     */
    public void addAlert(View view) {
        EditText priceTxt = (EditText) findViewById(R.id.priceAlertTxt);
        Double price;
        try {
            // An empty or non-numeric entry adds nothing and leaves the text as typed.
            price = Double.parseDouble(priceTxt.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        String acct = ((GV) getApplication()).getCurrentAcctID();
        if ("".equals(acct)) acct = "none";

        arr_coinA.add(selectedCoin);
        // No entry may be empty: split drops trailing empty entries and the lists would part.
        arr_coin_imageA.add("1".equals(hasImage) ? "1" : "0");
        // Stored in Double's own text form, e.g. typing 12 stores "12.0".
        arr_priceA.add(String.valueOf(price));
        arr_greater_thanA.add(((RadioButton) findViewById(R.id.aboveRadio)).isChecked() ? "true" : "false");
        arr_currencyA.add(((RadioButton) findViewById(R.id.btcRadio)).isChecked() ? "BTC" : userCurrency);
        arr_onA.add("true");
        // The new entry's own position, e.g. "3" when three alerts exist; saveAlerts rewrites
        // every index anyway.
        arr_originalIndexA.add(String.valueOf(arr_coinA.size() - 1));
        arr_usernameA.add(acct);
        priceTxt.setText("");
        // Save first, then reload, so the rows shown are rebuilt from exactly what was written.
        saveAlerts();
        loadAlerts();
    }

    /**
     * Called by AlertsAdapter's switch with "true" or "false".
     */
    public void switchOnOff(int position, String on) {
        // position is valid in every list because the adapter was built from these same lists in
        // loadAlerts.
        arr_onA.set(position, on);
        saveAlerts();
    }

    /**
     * Called by AlertsAdapter's delete button.
     */
    public void deleteAlert(int position) {
        arr_coinA.remove(position);
        arr_coin_imageA.remove(position);
        arr_priceA.remove(position);
        arr_greater_thanA.remove(position);
        arr_currencyA.remove(position);
        arr_onA.remove(position);
        arr_originalIndexA.remove(position);
        arr_usernameA.remove(position);
        saveAlerts();
        loadAlerts();
    }

    /**
     * Reads the lists from CTALERTS and shows them; an empty coin string means no alerts.
     */
    private void loadAlerts() {
        SharedPreferences sharedPref = getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
        String arr_coinS = sharedPref.getString("alerts_arr_coin", "");
        // New lists on every load; with no stored coins all eight stay empty.
        arr_coinA = new ArrayList<>();
        arr_coin_imageA = new ArrayList<>();
        arr_priceA = new ArrayList<>();
        arr_greater_thanA = new ArrayList<>();
        arr_currencyA = new ArrayList<>();
        arr_onA = new ArrayList<>();
        arr_originalIndexA = new ArrayList<>();
        arr_usernameA = new ArrayList<>();
        // "".split(";") gives one empty entry, which would show as one blank alert.
        if (!"".equals(arr_coinS)) {
            // Trailing empty entries are dropped, e.g. "BTC;ETH;" gives [BTC, ETH].
            arr_coinA = new ArrayList<>(Arrays.asList(arr_coinS.split(";")));
            arr_coin_imageA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_coin_image", "").split(";")));
            arr_priceA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_price", "").split(";")));
            arr_greater_thanA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_greater_than", "").split(";")));
            arr_currencyA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_currency", "").split(";")));
            arr_onA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_on", "").split(";")));
            arr_originalIndexA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_originalIndex", "").split(";")));
            arr_usernameA = new ArrayList<>(Arrays.asList(sharedPref.getString("alerts_arr_username", "").split(";")));
        }
        AlertsAdapter adapter = new AlertsAdapter(this, arr_coinA, arr_coin_imageA, arr_priceA, arr_greater_thanA, arr_currencyA, arr_onA, arr_originalIndexA, arr_usernameA, userCurrency);
        ((ListView) findViewById(R.id.alertsList)).setAdapter(adapter);
    }

    /**
     * Joins each list with ";" and saves it, originalIndex rewritten as 0..n-1 as MainActivity
     * does; commit, so the sync that follows reads the new lists.
     */
    private void saveAlerts() {
        SharedPreferences.Editor editor = getSharedPreferences("CTALERTS", Context.MODE_PRIVATE).edit();
        ArrayList<String> index = new ArrayList<>();
        // E.g. deleting the middle of three alerts saves "0;1", not the old indexes.
        for (int i = 0; i < arr_coinA.size(); i++) index.add(String.valueOf(i));
        editor.putString("alerts_arr_coin", TextUtils.join(";", arr_coinA));
        editor.putString("alerts_arr_coin_image", TextUtils.join(";", arr_coin_imageA));
        editor.putString("alerts_arr_price", TextUtils.join(";", arr_priceA));
        editor.putString("alerts_arr_greater_than", TextUtils.join(";", arr_greater_thanA));
        editor.putString("alerts_arr_currency", TextUtils.join(";", arr_currencyA));
        editor.putString("alerts_arr_on", TextUtils.join(";", arr_onA));
        editor.putString("alerts_arr_originalIndex", TextUtils.join(";", index));
        editor.putString("alerts_arr_username", TextUtils.join(";", arr_usernameA));
        editor.commit();

        // Runs after commit, so the sync sees the lists just written.
        new SyncAlerts(this).syncAlerts();
    }
}
