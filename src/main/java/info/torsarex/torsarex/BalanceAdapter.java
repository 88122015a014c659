/*
 * Turns the portfolio's parallel balance lists into list rows of three kinds that share one
 * layout: group headers marked in list_belongtoGroup, a total row whose coin name is
 * TOTAL_SUMMARY, and coin rows. getView reuses a recycled view through its ViewHolderB tag. Each
 * branch therefore sets the visibility of every widget it uses, and the colors of the titles, or a
 * reused view would keep another kind's layout. Coin rows color negative figures red and open
 * CoinDetailsActivity on tap, reading gains data from the GV application object. The night-mode
 * flag from the "CT" preferences chooses the other text colors.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

class BalanceAdapter extends ArrayAdapter<String> {

    private ArrayList<String> list_groups = new ArrayList<String>();
    private ArrayList<String> list_coin = new ArrayList<String>();
    private ArrayList<Integer> list_image = new ArrayList<Integer>();
    private ArrayList<Double> list_amount = new ArrayList<Double>();
    private ArrayList<Double> list_valueCur = new ArrayList<Double>();
    private ArrayList<Double> list_valueBtc = new ArrayList<Double>();
    private ArrayList<String> list_belongtoGroup = new ArrayList<String>();
    private String usrCurrency;
    private Integer displayWidth;
    private final Activity context;
    private String image_url;
    private BalanceFragment fragment;

    public BalanceAdapter(
            Activity context,
            ArrayList<String> list_groups, ArrayList<String> list_coin, ArrayList<Integer> list_image, ArrayList<Double> list_amount, ArrayList<Double> list_valueCur, ArrayList<Double> list_valueBtc, ArrayList<String> list_belongtoGroup, String usrCurrency, Integer displayWidth, BalanceFragment fragment
    ) {
        // The coin list sets the row count; every other list is read at the same position and must
        // be at least as long.
        super(context, R.layout.balance_cell, list_coin);
        this.context=context;
        this.list_groups = list_groups;
        this.list_coin = list_coin;
        this.list_image = list_image;
        this.list_amount = list_amount;
        this.list_valueCur = list_valueCur;
        this.list_valueBtc = list_valueBtc;
        this.list_belongtoGroup = list_belongtoGroup;
        this.usrCurrency = usrCurrency;
        this.displayWidth = displayWidth;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position,
                        View view,
                        ViewGroup parent)
    {
        ViewHolderB vh = new BalanceAdapter.ViewHolderB();

        // CT Info Shared Preferences
        SharedPreferences infoPrefs = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        // Get night mode preference
        Boolean nightMode = infoPrefs.getBoolean("night_mode", false);

        // Currency.getInstance throws for a code it does not know; this call sits outside the try
        // block, so such a code fails the whole getView call.
        final Currency currency = Currency.getInstance(this.usrCurrency);

        // Plain number formats with fixed decimals; setCurrency adds no symbol because the
        // getInstance pattern has none. currencyFormat2 shows two decimals, e.g. 1234.5 as
        // 1,234.50 in a US locale, and currencyFormat6 shows six.
        NumberFormat currencyFormat2 = NumberFormat.getInstance();
        currencyFormat2.setCurrency(currency);
        currencyFormat2.setMaximumFractionDigits(2);
        currencyFormat2.setMinimumFractionDigits(2);
        NumberFormat currencyFormat3 = NumberFormat.getInstance();
        currencyFormat3.setCurrency(currency);
        currencyFormat3.setMaximumFractionDigits(3);
        currencyFormat3.setMinimumFractionDigits(3);
        NumberFormat currencyFormat4 = NumberFormat.getInstance();
        currencyFormat4.setCurrency(currency);
        currencyFormat4.setMaximumFractionDigits(4);
        currencyFormat4.setMinimumFractionDigits(4);
        NumberFormat currencyFormat6 = NumberFormat.getInstance();
        currencyFormat6.setCurrency(currency);
        currencyFormat6.setMaximumFractionDigits(6);
        currencyFormat6.setMinimumFractionDigits(6);

        // Coin amounts show five or six decimals: 2.5 becomes 2.50000 and 0.1234567 rounds to
        // 0.123457.
        NumberFormat currencyFormatAmt = NumberFormat.getInstance();
        currencyFormatAmt.setCurrency(currency);
        currencyFormatAmt.setMaximumFractionDigits(6);
        currencyFormatAmt.setMinimumFractionDigits(5);

        // Widgets are looked up once per inflated view and cached in the tag; a recycled view
        // reuses them.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();

            view = inflater.inflate(R.layout.balance_cell, parent, false);

            vh.coin_holB = (TextView) view.findViewById(R.id.coinBLbl);
            vh.icon_holB = (ImageView) view.findViewById(R.id.iconBImg);
            vh.amount_holB = (TextView) view.findViewById(R.id.amountBLbl);
            vh.valueCur_holB = (TextView) view.findViewById(R.id.valueCurBLbl);
            vh.valueBtc_holB = (TextView) view.findViewById(R.id.valueBtcBLbl);
            vh.usrcurrTit_holb = (TextView) view.findViewById(R.id.usrcurrTitBLbl);
            vh.btcTit_holb = (TextView) view.findViewById(R.id.btcTitBLbl);
            vh.amountTit_holb = (TextView) view.findViewById(R.id.amountTitBLbl);
            vh.totalTit_holb = (TextView) view.findViewById(R.id.totalTitBLbl);
            vh.sectionHead_holb = (TextView) view.findViewById(R.id.sectionHeadBLbl);
            vh.invisibleBalBtn_holb = (Button) view.findViewById(R.id.invisibleBBtn);

            view.setTag(vh);
        } else{
            vh = (BalanceAdapter.ViewHolderB) view.getTag();
        }
        // Any exception in the fill-in, such as a list shorter than the coin list, prints ERROR
        // and returns the row as far as it was set.
        try{
            // Header rows are sized to 24 dp, which is 48 pixels after the cast at a density of
            // 2.0. The height is set on every bind because the view may have been a 60 dp row
            // before.
            if ("info.ct.xyz.head.section".equals(list_belongtoGroup.get(position))) {
                int px = (int)(24 * context.getApplicationContext().getResources().getDisplayMetrics().density);
                view.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, px));
                view.requestLayout();
                vh.invisibleBalBtn_holb.setVisibility(View.GONE);
                vh.sectionHead_holb.setVisibility(View.VISIBLE);
                // A header shows only its title, also when it reuses a coin or total row's view.
                vh.coin_holB.setVisibility(View.GONE);
                vh.icon_holB.setVisibility(View.GONE);
                vh.amountTit_holb.setVisibility(View.GONE);
                vh.amount_holB.setVisibility(View.GONE);
                vh.totalTit_holb.setVisibility(View.GONE);
                vh.usrcurrTit_holb.setVisibility(View.GONE);
                vh.valueCur_holB.setVisibility(View.GONE);
                vh.btcTit_holb.setVisibility(View.GONE);
                vh.valueBtc_holB.setVisibility(View.GONE);
                // The title drops the text " Balance", so a coin entry of "Main Balance" shows as
                // Main.
                vh.sectionHead_holb.setText(list_coin.get(position).replace(" Balance", ""));
                if (nightMode) {
                    vh.sectionHead_holb.setTextColor(ContextCompat.getColor(context, R.color.ctDategray));
                } else {
                    vh.sectionHead_holb.setTextColor(ContextCompat.getColor(context, R.color.ctDategray));
                }
            } else {
                // Total and coin rows are 60 dp high, which is 120 pixels at density 2.0. Both
                // show the currency and BTC value pairs.
                int px = (int)(60 * context.getApplicationContext().getResources().getDisplayMetrics().density);
                view.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, px));
                view.requestLayout();
                vh.sectionHead_holb.setVisibility(View.GONE);
                vh.usrcurrTit_holb.setVisibility(View.VISIBLE);
                vh.valueCur_holB.setVisibility(View.VISIBLE);
                vh.btcTit_holb.setVisibility(View.VISIBLE);
                vh.valueBtc_holB.setVisibility(View.VISIBLE);

                // The total row hides the coin name, amount, icon and tap target, and colors its
                // titles blue and yellow; the coin branch below resets those colors for a reused
                // view.
                if ("TOTAL_SUMMARY".equals(list_coin.get(position))) {
                    vh.invisibleBalBtn_holb.setVisibility(View.GONE);
                    vh.totalTit_holb.setVisibility(View.VISIBLE);
                    vh.coin_holB.setVisibility(View.GONE);
                    vh.amountTit_holb.setVisibility(View.GONE);
                    vh.amount_holB.setVisibility(View.GONE);
                    vh.icon_holB.setVisibility(View.GONE);
                    vh.usrcurrTit_holb.setTextColor(ContextCompat.getColor(context, R.color.ctBlue));
                    vh.btcTit_holb.setTextColor(ContextCompat.getColor(context, R.color.ctBtcYellow));
                } else {
                    vh.invisibleBalBtn_holb.setVisibility(View.VISIBLE);
                    vh.totalTit_holb.setVisibility(View.GONE);
                    vh.coin_holB.setVisibility(View.VISIBLE);
                    vh.amountTit_holb.setVisibility(View.VISIBLE);
                    vh.amount_holB.setVisibility(View.VISIBLE);
                    vh.icon_holB.setVisibility(View.VISIBLE);
                    if (nightMode) {
                        vh.usrcurrTit_holb.setTextColor(ContextCompat.getColor(context, R.color.ctDarkvalue));
                        vh.btcTit_holb.setTextColor(ContextCompat.getColor(context, R.color.ctDarkvalue));
                    } else {
                        vh.usrcurrTit_holb.setTextColor(ContextCompat.getColor(context, R.color.ctDategray));
                        vh.btcTit_holb.setTextColor(ContextCompat.getColor(context, R.color.ctDategray));
                    }
                    // A new listener is set on each bind, so the captured position matches the row
                    // now shown.
                    vh.invisibleBalBtn_holb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NumberFormat currencyFormat = NumberFormat.getInstance();
                            currencyFormat.setCurrency(currency);

                            // Cost per unit is found by name in the gains lists held by GV. When
                            // the coin appears more than once, the last match wins; when it is
                            // absent, the value stays 0.0.
                            ArrayList<String> gainsCoinList = ((GV) context.getApplication()).getList_coinGains();
                            ArrayList<Double> costPerUnitList = ((GV) context.getApplication()).getList_costPerUnit();
                            Boolean showGainsInBTC = ((GV) context.getApplication()).getShowGainsInBTC();
                            String coinName = list_coin.get(position);
                            Double costPerUnitRaw = 0.0;
                            for (int i = 0; i < gainsCoinList.size(); i++) {
                                // cost per unit of coin in a position
                                if (coinName.equals(gainsCoinList.get(i))) {
                                    costPerUnitRaw = costPerUnitList.get(i);
                                }
                            }
                            // The row whose name equals the user's currency opens nothing.
                            if (!coinName.equals(usrCurrency)) {
                                Intent goCoinDets = new Intent(context, CoinDetailsActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("SELECTED_COIN", coinName);
                                extras.putString("HAS_IMAGE", String.valueOf(list_image.get(position)));
                                // The double passes to a float through its text form, e.g. 0.1
                                // becomes "0.1" and then 0.1f; the details screen also gets a
                                // formatted copy.
                                extras.putFloat("COSTPU_VALUE", Float.valueOf(String.valueOf(costPerUnitRaw)));

                                // BTC gains use eight decimals and others use four: in a US locale
                                // 1234.5 becomes 1,234.50000000 or 1,234.5000.
                                if (showGainsInBTC) {
                                    currencyFormat.setMaximumFractionDigits(8);
                                    currencyFormat.setMinimumFractionDigits(8);
                                    extras.putString("COSTPU_FORMATTED", currencyFormat.format(costPerUnitRaw));
                                } else {
                                    currencyFormat.setMaximumFractionDigits(4);
                                    currencyFormat.setMinimumFractionDigits(4);
                                    extras.putString("COSTPU_FORMATTED", currencyFormat.format(costPerUnitRaw));
                                }

                                goCoinDets.putExtras(extras);
                                context.startActivity(goCoinDets);
                            }
                        }
                    });
                }

                // The amount and both values turn red when negative; zero and positive values use
                // white at night and dark by day.
                if (list_amount.get(position) < 0) {
                    vh.amount_holB.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
                } else {
                    if (nightMode) {
                        vh.amount_holB.setTextColor(ContextCompat.getColor(context, R.color.ctWhitevalue));
                    } else {
                        vh.amount_holB.setTextColor(ContextCompat.getColor(context, R.color.ctDarkvalue));
                    }
                }
                if (list_valueCur.get(position) < 0) {
                    vh.valueCur_holB.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
                } else {
                    if (nightMode) {
                        vh.valueCur_holB.setTextColor(ContextCompat.getColor(context, R.color.ctWhitevalue));
                    } else {
                        vh.valueCur_holB.setTextColor(ContextCompat.getColor(context, R.color.ctDarkvalue));
                    }
                }
                if (list_valueBtc.get(position) < 0) {
                    vh.valueBtc_holB.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
                } else {
                    if (nightMode) {
                        vh.valueBtc_holB.setTextColor(ContextCompat.getColor(context, R.color.ctWhitevalue));
                    } else {
                        vh.valueBtc_holB.setTextColor(ContextCompat.getColor(context, R.color.ctDarkvalue));
                    }
                }
                // Set Values
                vh.coin_holB.setText(list_coin.get(position));
                vh.usrcurrTit_holb.setText(usrCurrency);
                vh.amount_holB.setText(currencyFormatAmt.format(list_amount.get(position)));
                vh.valueCur_holB.setText(currencyFormat2.format(list_valueCur.get(position)));

                // A BTC value of exactly 1.0 shows with two decimals as 1.00; any other value uses
                // six, e.g. 0.05 as 0.050000.
                if (Double.valueOf(1.0).equals(list_valueBtc.get(position))) {
                     vh.valueBtc_holB.setText(currencyFormat2.format(list_valueBtc.get(position)));
                } else {
                    vh.valueBtc_holB.setText(currencyFormat6.format(list_valueBtc.get(position)));
                }

                // Set Image
                image_url = "https://torsarex.info/img/coins/ios/" + list_coin.get(position).toLowerCase() + ".png";
                // Only an image flag of 1 loads the remote icon from the URL built with the
                // lowercased coin name; any other flag shows the bundled no-icon image.
                if (Integer.valueOf(1).equals(list_image.get(position))) {
                    Glide.with(context).load(image_url).into(vh.icon_holB);
                } else {
                    // A recycled row's pending load would otherwise land on this coin.
                    Glide.clear(vh.icon_holB);
                    if (context.getApplication() != null) {
                        vh.icon_holB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.no_coinicon));

                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR");
        }
        return view;
    }

    /**
     * Caches a row's widgets so that a recycled view skips the findViewById lookups.
     */
    static class ViewHolderB {
        int position;
        TextView sectionHead_holb;
        TextView coin_holB;
        ImageView icon_holB;
        TextView amount_holB;
        TextView valueCur_holB;
        TextView valueBtc_holB;
        TextView usrcurrTit_holb;
        TextView btcTit_holb;
        TextView amountTit_holb;
        TextView totalTit_holb;
        Button invisibleBalBtn_holb;
    }
}
