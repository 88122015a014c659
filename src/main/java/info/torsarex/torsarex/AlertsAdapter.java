/*
 * Renders each price alert as a list row showing the coin, a comparison sign and the target price,
 * plus a coin icon, an on/off switch and a delete button. The constructor takes parallel lists
 * indexed by row position. getView reads each list at that position and formats the price, using a
 * currency format or, for BTC alerts, an eight-digit number followed by BTC. It wires the switch
 * and the button to the hosting AlertsActivity's switchOnOff and deleteAlert with that position. A
 * night-mode flag from the "CT" preferences picks the label color.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

class AlertsAdapter extends ArrayAdapter <String> {

    private ArrayList<String> arr_coinA = new ArrayList<String>();
    private ArrayList<String> arr_coin_imageA = new ArrayList<String>();
    private ArrayList<String> arr_priceA = new ArrayList<String>();
    private ArrayList<String> arr_greater_thanA = new ArrayList<String>();
    private ArrayList<String> arr_currencyA = new ArrayList<String>();
    private ArrayList<String> arr_onA = new ArrayList<String>();
    private ArrayList<String> arr_originalIndexA = new ArrayList<String>();
    private ArrayList<String> arr_usernameA = new ArrayList<String>();
    private final Activity context;
    private final String userCurrency;

    AlertsAdapter(
            Activity context,
            ArrayList<String> arr_coinA,
            ArrayList<String> arr_coin_imageA,
            ArrayList<String> arr_priceA,
            ArrayList<String> arr_greater_thanA,
            ArrayList<String> arr_currencyA,
            ArrayList<String> arr_onA,
            ArrayList<String> arr_originalIndexA,
            ArrayList<String> arr_usernameA,
            String userCurrency
    )
    {
        // The coin list is handed to ArrayAdapter, so it sets the row count; every other list must
        // hold at least as many entries, or that row's fill-in fails inside getView's try block.
        super(context, R.layout.alerts_cell, arr_coinA);
        this.context = context;
        this.arr_coinA = arr_coinA;
        this.arr_coin_imageA = arr_coin_imageA;
        this.arr_priceA = arr_priceA;
        this.arr_greater_thanA = arr_greater_thanA;
        this.arr_currencyA = arr_currencyA;
        this.arr_onA = arr_onA;
        this.arr_originalIndexA = arr_originalIndexA;
        this.arr_usernameA = arr_usernameA;
        this.userCurrency = userCurrency;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull ViewGroup parent)
    {
        final ViewHolderA vh;
        Currency curruse;
        // A code Currency.getInstance does not recognize throws IllegalArgumentException and falls
        // to the catch, so the row is priced in the user's currency.
        try {
            curruse = Currency.getInstance(arr_currencyA.get(position));
        } catch (Exception e) {
            // Use user's currency setting if currency code is invalid
            curruse = Currency.getInstance(this.userCurrency);
        }
        // Symbol-bearing format with two to six decimals: in a US locale 1250.5 becomes $1,250.50
        // and 0.1234567 becomes $0.123457.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setCurrency(curruse);
        currencyFormat.setMaximumFractionDigits(6);
        currencyFormat.setMinimumFractionDigits(2);
        // Plain number format fixed at eight decimals for BTC prices, e.g. 0.00012 becomes
        // 0.00012000; the BTC suffix is appended by hand below.
        NumberFormat currencyFormat2 = NumberFormat.getInstance();
        currencyFormat2.setCurrency(curruse);
        currencyFormat2.setMaximumFractionDigits(8);
        currencyFormat2.setMinimumFractionDigits(8);
        vh = new AlertsAdapter.ViewHolderA();
        LayoutInflater inflater = context.getLayoutInflater();

        // A fresh row is inflated on every call and the view argument is overwritten, so no
        // listener or image from an earlier row carries over.
        view  = inflater.inflate(R.layout.alerts_cell, parent, false);
        vh.alert_holA = (TextView) view.findViewById(R.id.alertACLbl);
        vh.icon_holA = (ImageView) view.findViewById(R.id.iconACImg);
        vh.delete_holA = (ImageButton) view.findViewById(R.id.deleteACBtn);
        vh.switch_holA = (Switch) view.findViewById(R.id.switchAC);
        view.setTag(vh);
        // Any exception in this block, such as a price string that Double.parseDouble rejects,
        // prints ERROR and returns the row with whatever was set before the failure.
        try {
            // CT Info Shared Preferences
            SharedPreferences infoPrefs = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
            // Get night mode preference
            Boolean nightMode = infoPrefs.getBoolean("night_mode", false);
            String isgreaterthan;
            // Only the exact text "true" gives >; any other value, null included, gives <.
            if ("true".equals(arr_greater_thanA.get(position))) {
                isgreaterthan = ">";
            } else {
                isgreaterthan = "<";
            }
            String alertvalue;
            // Example: coin ETH, flag "true", currency BTC and price "0.05" give the text ETH >
            // 0.05000000 BTC.
            if ("BTC".equals(arr_currencyA.get(position))) {
                alertvalue = arr_coinA.get(position) + " " + isgreaterthan + " " + currencyFormat2.format(Double.parseDouble(arr_priceA.get(position))) + " BTC";
            } else {
                alertvalue = arr_coinA.get(position) + " " + isgreaterthan + " " + currencyFormat.format(Double.parseDouble(arr_priceA.get(position)));
            }
            vh.alert_holA.setText(alertvalue);

            if (nightMode) {
                vh.alert_holA.setTextColor(ContextCompat.getColor(context, R.color.ctWhitevalue));
            } else {
                vh.alert_holA.setTextColor(ContextCompat.getColor(context, R.color.ctDarkvalue));
            }
            // The icon is loaded from this URL, built from the lowercased coin name, only when the
            // image flag is "1". Otherwise the two portfolio total entries get a built-in icon,
            // and other coins keep the layout's image.
            String image_url = "https://torsarex.info/img/coins/ios/" + arr_coinA.get(position).toLowerCase() + ".png";
            if ("1".equals(arr_coin_imageA.get(position))) {
                Glide.with(context).load(image_url).into(vh.icon_holA);
            } else {
                if ("ct_totcoins".equals(arr_coinA.get(position)) || "ct_totacct".equals(arr_coinA.get(position))) {
                    vh.icon_holA.setImageResource(R.drawable.portfolio_icon_blk);
                }
            }

            // State lists are matched in order, so an unchecked switch takes the first color and a
            // checked one takes the second.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}, // checked
            };
            int[] colors = new int[]{
                    ContextCompat.getColor(context, R.color.ctWhitevalue),
                    ContextCompat.getColor(context, R.color.ctBlue),
            };

            // Handle switch button tint; below API 23 the wrapped thumb drawable is tinted and set
            // back on the switch
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ColorStateList mColorStateList = new ColorStateList(states, colors);
                vh.switch_holA.setThumbTintList(mColorStateList);
            } else {
                ColorStateList mColorStateList = new ColorStateList(states, colors);
                Drawable thumb = DrawableCompat.wrap(vh.switch_holA.getThumbDrawable());
                DrawableCompat.setTintList(thumb, mColorStateList);
                vh.switch_holA.setThumbDrawable(thumb);
            }

            // Change the on off switch state depending on alert status
            if ("true".equals(arr_onA.get(position))) {
                vh.switch_holA.setChecked(true);
            } else {
                vh.switch_holA.setChecked(false);
            }
            // Passes the new state as the text "true" or "false" with the captured row position;
            // nothing happens if the host is not AlertsActivity.
            vh.switch_holA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String ison;
                    if (isChecked) {
                        ison = "true";
                    } else {
                        ison = "false";
                    }
                    if (context instanceof AlertsActivity){
                        ((AlertsActivity)context).switchOnOff(position, ison);
                    }
                }
            });
            // Deletion is left to AlertsActivity, using the row position captured when the row was
            // built.
            vh.delete_holA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof AlertsActivity){
                        ((AlertsActivity)context).deleteAlert(position);
                    }
                }
            });
        } catch (Exception e) {
            System.out.println("ERROR");
        }
        return view;
    }

    static class ViewHolderA {
        int position;
        TextView alert_holA;
        ImageView icon_holA;
        ImageButton delete_holA;
        Switch switch_holA;
    }
}
