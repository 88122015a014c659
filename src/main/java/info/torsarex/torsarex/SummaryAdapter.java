/*
 * Draws one summary row per coin from ten parallel lists. getView either reuses a recycled cell
 * through its ViewHolderS tag or inflates a new one. It formats the amount, values, prices and
 * change with number formats built per row, and picks colors from the night-mode preference. It
 * then loads or clears the icon and binds a tap that opens CoinDetailsActivity. The cost per unit
 * sent on a tap is looked up at that moment in GV's gains lists, not when the row is drawn.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

/**
 * Row adapter for the summary list. Every list passed in is indexed by the same row position, and
 * the coin list drives the row count via the superclass.
 */
class SummaryAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<Double> list_amount = new ArrayList<>();
    private ArrayList<Double> list_valueCur = new ArrayList<>();
    private ArrayList<Double> list_valueBtc = new ArrayList<>();
    private ArrayList<Double> list_priceCur = new ArrayList<>();
    private ArrayList<Double> list_priceBtc = new ArrayList<>();
    private ArrayList<Double> list_priceChange = new ArrayList<>();
    private ArrayList<String> list_usrCur = new ArrayList<>();
    private ArrayList<String> list_lightning = new ArrayList<>();

    /**
     * Holds the cell's views and is stored as the view tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolderS {
        TextView coin_holS;
        ImageView icon_holS;
        TextView amount_holS;
        TextView valueCur_holS;
        TextView valueBtc_holS;
        TextView priceCur_holS;
        TextView priceBtc_holS;
        TextView change_holS;
        TextView lightning_holS;
    }

    /**
     * The lists are kept as references, so a sort task that reorders them and notifies the adapter
     * changes the rows shown.
     */
    public SummaryAdapter(Activity context, ArrayList<String> coin, ArrayList<Integer> image, ArrayList<Double> amount, ArrayList<Double> valueCur, ArrayList<Double> valueBtc, ArrayList<Double> priceCur, ArrayList<Double> priceBtc, ArrayList<Double> priceChange, ArrayList<String> usrCur, ArrayList<String> lightning) {
        // No list is copied or checked for length; one shorter than coin throws
        // IndexOutOfBoundsException when that row is drawn.
        super(context, R.layout.summary_cell, coin);
        this.context = context;
        this.list_coin = coin;
        this.list_image = image;
        this.list_amount = amount;
        this.list_valueCur = valueCur;
        this.list_valueBtc = valueBtc;
        this.list_priceCur = priceCur;
        this.list_priceBtc = priceBtc;
        this.list_priceChange = priceChange;
        this.list_usrCur = usrCur;
        this.list_lightning = lightning;
    }

    @NonNull
    public View getView(final int position, View view, @NonNull ViewGroup parent) {
        SummaryAdapter.ViewHolderS vh;

        // The currency comes per row from list_usrCur; a code Currency does not recognise throws
        // IllegalArgumentException here.
        final Currency userCurrency = Currency.getInstance(list_usrCur.get(position));

        // Plain number formats: the column titles carry the currency, so no symbol is printed.
        NumberFormat nf2 = NumberFormat.getInstance();
        nf2.setCurrency(userCurrency);
        nf2.setMaximumFractionDigits(2);
        nf2.setMinimumFractionDigits(2);

        // nf4 always shows four decimals: 0.5 becomes 0.5000 and 1234.56789 becomes 1,234.5679 in
        // an English locale.
        NumberFormat nf4 = NumberFormat.getInstance();
        nf4.setCurrency(userCurrency);
        nf4.setMaximumFractionDigits(4);
        nf4.setMinimumFractionDigits(4);

        NumberFormat nf8 = NumberFormat.getInstance();
        nf8.setCurrency(userCurrency);
        nf8.setMaximumFractionDigits(8);
        nf8.setMinimumFractionDigits(8);

        // Amounts above 100 get 2 to 4 decimals, smaller ones 2 to 8.
        NumberFormat largeAmount = NumberFormat.getInstance();
        largeAmount.setMaximumFractionDigits(4);
        largeAmount.setMinimumFractionDigits(2);

        NumberFormat smallAmount = NumberFormat.getInstance();
        smallAmount.setMaximumFractionDigits(8);
        smallAmount.setMinimumFractionDigits(2);

        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.summary_cell, parent, false);
            vh = new SummaryAdapter.ViewHolderS();
            vh.coin_holS = (TextView) view.findViewById(R.id.coinScLbl);
            vh.icon_holS = (ImageView) view.findViewById(R.id.iconImgSc);
            vh.amount_holS = (TextView) view.findViewById(R.id.amountScLbl);
            vh.valueCur_holS = (TextView) view.findViewById(R.id.valueCurScLbl);
            vh.valueBtc_holS = (TextView) view.findViewById(R.id.valueBtcScLbl);
            vh.priceCur_holS = (TextView) view.findViewById(R.id.priceCurScLbl);
            vh.priceBtc_holS = (TextView) view.findViewById(R.id.priceBtcScLbl);
            vh.change_holS = (TextView) view.findViewById(R.id.changeScLbl);
            vh.lightning_holS = (TextView) view.findViewById(R.id.lightningScLbl);
            view.setTag(vh);
        } else {
            vh = (SummaryAdapter.ViewHolderS) view.getTag();
        }

        // Night mode is read again for every row; only the green shade changes with it, and red is
        // the same in both modes.
        SharedPreferences getNightModePrefs = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean nightMode = getNightModePrefs.getBoolean("night_mode", false);
        int green = ContextCompat.getColor(context, nightMode ? R.color.ctGreenvalueNight : R.color.ctGreenvalue);
        int red = ContextCompat.getColor(context, R.color.ctRedvalue);

        vh.coin_holS.setText(list_coin.get(position));
        // The test is strictly greater than 100, so exactly 100 uses smallAmount. For example,
        // 150.123456 shows as 150.1235, while 0.00012345 keeps all eight digits and 5 shows as
        // 5.00.
        if (list_amount.get(position) > 100) {
            vh.amount_holS.setText(largeAmount.format(list_amount.get(position)));
        } else {
            vh.amount_holS.setText(smallAmount.format(list_amount.get(position)));
        }
        // The currency value gets two decimals and the BTC value four.
        vh.valueCur_holS.setText(nf2.format(list_valueCur.get(position)));
        vh.valueBtc_holS.setText(nf4.format(list_valueBtc.get(position)));
        // Prices up to 999.9999 get four decimals so cheap coins stay readable.
        if (list_priceCur.get(position) > 999.9999) {
            // For example, 1500 shows as 1,500.00, while 999.9999 takes the other branch and shows
            // as 999.9999, and 0.012345 as 0.0123.
            vh.priceCur_holS.setText(nf2.format(list_priceCur.get(position)));
        } else {
            vh.priceCur_holS.setText(nf4.format(list_priceCur.get(position)));
        }
        // The BTC price always shows eight decimals, so 0.00001 becomes 0.00001000.
        vh.priceBtc_holS.setText(nf8.format(list_priceBtc.get(position)));

        // Zero counts as a gain and is green; only negative changes are red.
        vh.change_holS.setText(nf2.format(list_priceChange.get(position)) + context.getResources().getText(R.string.percentage_symbol));
        // The color test uses the unrounded value, so a change of -0.004, which rounds to zero at
        // two decimals, is still shown in red.
        vh.change_holS.setTextColor(list_priceChange.get(position) >= 0 ? green : red);

        // "green" or "red" marks the coins that moved most since the last load; "none" shows no
        // mark.
        if ("green".equals(list_lightning.get(position))) {
            // Each branch sets both visibility and color, because the holder may still carry an
            // earlier row's mark.
            vh.lightning_holS.setVisibility(View.VISIBLE);
            vh.lightning_holS.setTextColor(green);
        } else if ("red".equals(list_lightning.get(position))) {
            vh.lightning_holS.setVisibility(View.VISIBLE);
            vh.lightning_holS.setTextColor(red);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so rows with and without a mark
            // line up.
            vh.lightning_holS.setVisibility(View.INVISIBLE);
        }

        // Only an image flag of exactly 1 loads the remote icon; any other value shows the
        // placeholder.
        String image_url = "https://torsarex.info/img/coins/ios/" + list_coin.get(position).toLowerCase() + ".png";
        // Comparing with equals rather than unboxing sends a null flag to the placeholder instead
        // of throwing.
        if (Integer.valueOf(1).equals(list_image.get(position))) {
            // Glide is tied to the activity, and into() on a reused ImageView replaces the request
            // it had before.
            Glide.with(context).load(image_url).into(vh.icon_holS);
        } else {
            // A recycled row's pending load would otherwise land on this coin.
            Glide.clear(vh.icon_holS);
            vh.icon_holS.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_coinicon));
        }

        // A tap opens the coin's details with its cost per unit from the gains lists, as the
        // trends and balance rows do.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These lists are read at tap time, so the gains data loaded by then decides the
                // cost sent.
                ArrayList<String> coinGains = ((GV) context.getApplication()).getList_coinGains();
                ArrayList<Double> costPerUnit = ((GV) context.getApplication()).getList_costPerUnit();
                Boolean showGainsInBTC = ((GV) context.getApplication()).getShowGainsInBTC();
                String selectedCoin = list_coin.get(position);
                Double costPU = 0.0;
                // The loop does not stop at a match, so a coin listed twice takes the later cost;
                // a coin with no match sends 0.0.
                for (int i = 0; i < coinGains.size(); i++) {
                    if (selectedCoin.equals(coinGains.get(i))) {
                        costPU = costPerUnit.get(i);
                    }
                }
                NumberFormat nf = NumberFormat.getInstance();
                nf.setCurrency(userCurrency);
                // The digits follow the gains BTC setting, not the row currency. For example, a
                // cost of 0.5 formats as 0.50000000 with BTC on and as 0.5000 with it off.
                nf.setMaximumFractionDigits(showGainsInBTC ? 8 : 4);
                nf.setMinimumFractionDigits(showGainsInBTC ? 8 : 4);

                Intent myIntent = new Intent(context, CoinDetailsActivity.class);
                Bundle b = new Bundle();
                b.putString("SELECTED_COIN", selectedCoin);
                // The Integer flag is sent as text, so 1 becomes "1" and a null flag becomes
                // "null".
                b.putString("HAS_IMAGE", String.valueOf(list_image.get(position)));
                // The double goes through its String form into a float and keeps only float
                // precision, while COSTPU_FORMATTED is formatted from the full double.
                b.putFloat("COSTPU_VALUE", Float.valueOf(String.valueOf(costPU)));
                b.putString("COSTPU_FORMATTED", nf.format(costPU));
                myIntent.putExtras(b);
                context.startActivity(myIntent);
            }
        });

        return view;
    }
}
