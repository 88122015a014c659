/*
 * Binds one gains row per coin into a list, reading every column from parallel lists indexed by
 * adapter position, with the row count taken from the coin list passed to ArrayAdapter. getView
 * inflates the gains_cell layout only when no recycled view is given, and caches its child views
 * in a ViewHolderG stored as the view's tag. Each bind picks how many fraction digits each column
 * shows from the BTC display flag, the value itself and displayWidth. It also colours gains and
 * losses by sign and loads or clears the coin icon. Tapping a column cell re-sorts through the
 * fragment's currentSortG and loadGains, and the trends button opens CoinDetailsActivity for the
 * bound coin.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

class GainsAdapter extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * Parallel lists: entry i of each one describes the coin at list_coin index i. The constructor
     * replaces these empty lists with the caller's own list objects, so later changes by the
     * caller show up here, and every list must hold an entry for each position of list_coin.
     */
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<Double> list_amount = new ArrayList<>();
    private ArrayList<Double> list_cost_per_unit = new ArrayList<>();
    private ArrayList<Double> list_current_price = new ArrayList<>();
    private ArrayList<Double> list_change_percent = new ArrayList<>();
    private ArrayList<Double> list_cost = new ArrayList<>();
    private ArrayList<Double> list_current_value = new ArrayList<>();
    private ArrayList<Double> list_unrealized = new ArrayList<>();
    private ArrayList<Double> list_realized = new ArrayList<>();
    /**
     * Currency code for each row, used to build that row's formatters.
     */
    private ArrayList<String> list_usrCur = new ArrayList<>();

    /**
     * Rebuilt from the coin name on every bind just before Glide reads it, so it only ever holds
     * the last bound row's address.
     */
    private String image_url;
    /**
     * Compared with 600 in BTC mode: below it, non-zero per-unit and profit columns get 5 fraction
     * digits, otherwise 8.
     */
    private Integer displayWidth;

    /**
     * Holds the sort state: the sort click handlers read and write its currentSortG and call its
     * loadGains.
     */
    private Tab2Fragment fragment;

    /**
     * Caches a row's child views so that binding a recycled row skips the findViewById lookups.
     */
    static class ViewHolderG {
        TextView coin_holG;
        ImageView icon_holG;
        TextView amount_holG;
        TextView costUnit_holG;
        TextView currentPrice_holG;
        TextView changePercent_holG;
        TextView cost_holG;
        TextView currentValue_holG;
        TextView unrealized_holG;
        TextView realized_holG;

        ImageButton trends_holG;

        int position;
    }

    public GainsAdapter(Activity context, ArrayList<String> coin, ArrayList<Integer> image, ArrayList<Double> amount, ArrayList<Double> costUnit, ArrayList<Double> currentPrice, ArrayList<Double> changePercent, ArrayList<Double> cost, ArrayList<Double> currentValue, ArrayList<Double> unrealized, ArrayList<Double> realized, ArrayList<String> usrCur, Integer width, Tab2Fragment fragment) {
        // Passing list_coin to super makes its size the adapter's count, so the other lists are
        // only indexed within that range.
        super(context, R.layout.gains_cell, coin);
        this.context = context;
        this.list_coin = coin;
        this.list_image = image;
        this.list_amount = amount;
        this.list_cost_per_unit = costUnit;
        this.list_current_price = currentPrice;
        this.list_change_percent = changePercent;
        this.list_cost = cost;
        this.list_current_value = currentValue;
        this.list_unrealized = unrealized;
        this.list_realized = realized;
        this.list_usrCur = usrCur;
        this.displayWidth = width;
        this.fragment = fragment;
    }


    @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        GainsAdapter.ViewHolderG viewHolderG;

        // Each list_usrCur entry must be a valid ISO 4217 code. Currency.getInstance throws
        // IllegalArgumentException otherwise, and this call sits outside the try below, so the
        // exception leaves getView.
        Currency userCurrency = Currency.getInstance(list_usrCur.get(position));

        // NumberFormat.getInstance gives the default locale's number format, so grouping and
        // decimal marks follow the device locale. Setting equal minimum and maximum fraction
        // digits pins the digit count, e.g. 0.5 becomes 0.50 here.
        NumberFormat usrCurFrac2 = NumberFormat.getInstance();
        usrCurFrac2.setCurrency(userCurrency);
        usrCurFrac2.setMaximumFractionDigits(2);
        usrCurFrac2.setMinimumFractionDigits(2);

        NumberFormat usrCurFrac4 = NumberFormat.getInstance();
        usrCurFrac4.setCurrency(userCurrency);
        usrCurFrac4.setMaximumFractionDigits(4);
        usrCurFrac4.setMinimumFractionDigits(4);

        NumberFormat usrCurFrac5 = NumberFormat.getInstance();
        usrCurFrac5.setCurrency(userCurrency);
        usrCurFrac5.setMaximumFractionDigits(5);
        usrCurFrac5.setMinimumFractionDigits(5);

        NumberFormat usrCurFrac8 = NumberFormat.getInstance();
        usrCurFrac8.setCurrency(userCurrency);
        usrCurFrac8.setMaximumFractionDigits(8);
        usrCurFrac8.setMinimumFractionDigits(8);

        // Variable-width formats: largeAmount keeps 2 to 4 fraction digits and smallAmount 2 to 8,
        // dropping trailing zeros beyond the minimum, e.g. 0.123 shows as 0.123 rather than
        // 0.12300000.
        NumberFormat largeAmount = NumberFormat.getInstance();
        largeAmount.setCurrency(userCurrency);
        largeAmount.setMaximumFractionDigits(4);
        largeAmount.setMinimumFractionDigits(2);

        NumberFormat smallAmount = NumberFormat.getInstance();
        smallAmount.setCurrency(userCurrency);
        smallAmount.setMaximumFractionDigits(8);
        smallAmount.setMinimumFractionDigits(2);

        // Inflate and wire listeners only for a fresh view. A recycled view already carries its
        // holder and its sort listeners, which depend on no position and so stay valid across
        // rebinds.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.gains_cell, parent, false);
            viewHolderG = new GainsAdapter.ViewHolderG();
            viewHolderG.coin_holG = (TextView) view.findViewById(R.id.coinGcBtn);
            viewHolderG.icon_holG = (ImageView) view.findViewById(R.id.iconImgGc);
            viewHolderG.amount_holG = (TextView) view.findViewById(R.id.amountGcLbl);
            viewHolderG.costUnit_holG = (TextView) view.findViewById(R.id.costUnitGcBtn);
            viewHolderG.currentPrice_holG = (TextView) view.findViewById(R.id.priceGcBtn);
            viewHolderG.changePercent_holG = (TextView) view.findViewById(R.id.changeGcBtn);
            viewHolderG.cost_holG = (TextView) view.findViewById(R.id.costGcBtn);
            viewHolderG.currentValue_holG = (TextView) view.findViewById(R.id.valueGcBtn);
            viewHolderG.unrealized_holG = (TextView) view.findViewById(R.id.unrealizedGcBtn);
            viewHolderG.realized_holG = (TextView) view.findViewById(R.id.realizedGcBtn);
            viewHolderG.trends_holG = (ImageButton) view.findViewById(R.id.trendsGButton);

            // Each sort cell toggles. If the fragment is already sorted descending on this column
            // it switches to ascending; in every other case (ascending, another column, or no sort
            // yet) it switches to descending. For example, changeDesc gives changeAsc, and a
            // further tap gives changeDesc again. loadGains receives the new key as its argument
            // before currentSortG is updated.
            viewHolderG.changePercent_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("changeDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("changeAsc");
                        fragment.currentSortG = "changeAsc";
                    } else {
                        fragment.loadGains("changeDesc");
                        fragment.currentSortG = "changeDesc";
                    }
                }
            });
            // Same toggle for the coin column, e.g. from valueDesc a tap here gives coinDesc.
            viewHolderG.coin_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("coinDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("coinAsc");
                        fragment.currentSortG = "coinAsc";
                    } else {
                        fragment.loadGains("coinDesc");
                        fragment.currentSortG = "coinDesc";
                    }
                }
            });
            viewHolderG.cost_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("costDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("costAsc");
                        fragment.currentSortG = "costAsc";
                    } else {
                        fragment.loadGains("costDesc");
                        fragment.currentSortG = "costDesc";
                    }
                }
            });
            viewHolderG.currentValue_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("valueDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("valueAsc");
                        fragment.currentSortG = "valueAsc";
                    } else {
                        fragment.loadGains("valueDesc");
                        fragment.currentSortG = "valueDesc";
                    }
                }
            });
            viewHolderG.costUnit_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("costUnitDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("costUnitAsc");
                        fragment.currentSortG = "costUnitAsc";
                    } else {
                        fragment.loadGains("costUnitDesc");
                        fragment.currentSortG = "costUnitDesc";
                    }
                }
            });
            viewHolderG.currentPrice_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("priceDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("priceAsc");
                        fragment.currentSortG = "priceAsc";
                    } else {
                        fragment.loadGains("priceDesc");
                        fragment.currentSortG = "priceDesc";
                    }
                }
            });
            viewHolderG.unrealized_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("unrealizedDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("unrealizedAsc");
                        fragment.currentSortG = "unrealizedAsc";
                    } else {
                        fragment.loadGains("unrealizedDesc");
                        fragment.currentSortG = "unrealizedDesc";
                    }
                }
            });
            viewHolderG.realized_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("realizedDesc".equals(fragment.currentSortG)) {
                        fragment.loadGains("realizedAsc");
                        fragment.currentSortG = "realizedAsc";
                    } else {
                        fragment.loadGains("realizedDesc");
                        fragment.currentSortG = "realizedDesc";
                    }
                }
            });
            // Storing the holder as the tag is what lets the else branch recover it from a
            // recycled view.
            view.setTag(viewHolderG);
        } else {
            viewHolderG = (GainsAdapter.ViewHolderG) view.getTag();
        }

        // Any exception while binding is caught and printed, and the view is still returned with
        // the fields set so far and its earlier content in the rest. Examples are a null entry
        // unboxed for a comparison, or an index past the end of a shorter list.
        try {
            // Night mode is read from the CT preferences on every bind and defaults to false when
            // unset; it only selects the green shade below.
            SharedPreferences getNightModePrefs = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
            Boolean nightMode = getNightModePrefs.getBoolean("night_mode", false);

            // The BTC flag is fetched from the application object on each bind, so a change shows
            // on the next refresh without rebuilding the adapter.
            Boolean showValuesInBTC = ((GV) context.getApplication()).getShowGainsInBTC();

            // Boxed constants for Double.equals, which compares exact bit patterns: only 0.0 and
            // 1.0 match, not -0.0 or a value such as 0.99999999.
            Double one = 1.0;
            Double zero = 0.0;
            viewHolderG.coin_holG.setText(list_coin.get(position));

            // Amounts of exactly 0 or 1 print with two digits, amounts above 100 use 2 to 4
            // digits, and all others use 2 to 8. For example, 1.0 gives 1.00 and 150.123456 gives
            // 150.1235. 100 is not above 100, so it goes to smallAmount and shows 100.00.
            if (zero.equals(list_amount.get(position)) || one.equals(list_amount.get(position))) {
                viewHolderG.amount_holG.setText(usrCurFrac2.format(list_amount.get(position)));
            } else if (list_amount.get(position) > 100) {
                viewHolderG.amount_holG.setText(largeAmount.format(list_amount.get(position)));
            } else {
                viewHolderG.amount_holG.setText(smallAmount.format(list_amount.get(position)));
            }

            // Fiat mode: values above 999.9999 drop to two digits. In an English locale a cost per
            // unit of 1500 shows 1,500.00, while 0.05 shows 0.0500. A zero cost per unit also
            // shows two digits, as 0.00.
            if (!showValuesInBTC) {
                if (!zero.equals(list_cost_per_unit.get(position)) && !(list_cost_per_unit.get(position) > 999.9999)) {
                    viewHolderG.costUnit_holG.setText(usrCurFrac4.format(list_cost_per_unit.get(position)));
                } else {
                    viewHolderG.costUnit_holG.setText(usrCurFrac2.format(list_cost_per_unit.get(position)));
                }
                if (list_current_price.get(position) > 999.9999) {
                    viewHolderG.currentPrice_holG.setText(usrCurFrac2.format(list_current_price.get(position)));
                } else {
                    viewHolderG.currentPrice_holG.setText(usrCurFrac4.format(list_current_price.get(position)));
                }
                // Totals and profits always show two digits in this mode.
                viewHolderG.cost_holG.setText(usrCurFrac2.format(list_cost.get(position)));
                viewHolderG.currentValue_holG.setText(usrCurFrac2.format(list_current_value.get(position)));
                viewHolderG.unrealized_holG.setText(usrCurFrac2.format(list_unrealized.get(position)));
                viewHolderG.realized_holG.setText(usrCurFrac2.format(list_realized.get(position)));
            } else {
                // BTC mode: zero values show 0.00. Other per-unit and profit values show 5 digits
                // when displayWidth is below 600 and 8 otherwise, e.g. 0.0123 becomes 0.01230 or
                // 0.01230000.
                if (zero.equals(list_cost_per_unit.get(position))) {
                    viewHolderG.costUnit_holG.setText(usrCurFrac2.format(list_cost_per_unit.get(position)));
                } else if (displayWidth < 600) {
                    viewHolderG.costUnit_holG.setText(usrCurFrac5.format(list_cost_per_unit.get(position)));
                } else {
                    viewHolderG.costUnit_holG.setText(usrCurFrac8.format(list_cost_per_unit.get(position)));
                }
                // For the price, the two-digit case is a value exactly equal to 1.0, shown as
                // 1.00, rather than zero.
                if (one.equals(list_current_price.get(position))) {
                    viewHolderG.currentPrice_holG.setText(usrCurFrac2.format(list_current_price.get(position)));
                } else if (displayWidth < 600) {
                    viewHolderG.currentPrice_holG.setText(usrCurFrac5.format(list_current_price.get(position)));
                } else {
                    viewHolderG.currentPrice_holG.setText(usrCurFrac8.format(list_current_price.get(position)));
                }
                // Cost and current value use 8 digits whenever they are non-zero, whatever
                // displayWidth is.
                if (zero.equals(list_cost.get(position))) {
                    viewHolderG.cost_holG.setText(usrCurFrac2.format(list_cost.get(position)));
                } else {
                    viewHolderG.cost_holG.setText(usrCurFrac8.format(list_cost.get(position)));
                }
                if (zero.equals(list_current_value.get(position))) {
                    viewHolderG.currentValue_holG.setText(usrCurFrac2.format(list_current_value.get(position)));
                } else {
                    viewHolderG.currentValue_holG.setText(usrCurFrac8.format(list_current_value.get(position)));
                }
                if (zero.equals(list_unrealized.get(position))) {
                    viewHolderG.unrealized_holG.setText(usrCurFrac2.format(list_unrealized.get(position)));
                } else if (displayWidth < 600) {
                    viewHolderG.unrealized_holG.setText(usrCurFrac5.format(list_unrealized.get(position)));
                } else {
                    viewHolderG.unrealized_holG.setText(usrCurFrac8.format(list_unrealized.get(position)));
                }
                if (zero.equals(list_realized.get(position))) {
                    viewHolderG.realized_holG.setText(usrCurFrac2.format(list_realized.get(position)));
                } else if (displayWidth < 600) {
                    viewHolderG.realized_holG.setText(usrCurFrac5.format(list_realized.get(position)));
                } else {
                    viewHolderG.realized_holG.setText(usrCurFrac8.format(list_realized.get(position)));
                }
            }

            // Zero counts as a gain: values of 0 or more are green, using the night shade when
            // night mode is on, and negative values are red in both modes.
            if (list_unrealized.get(position) >= 0) {
                if (nightMode) {
                    viewHolderG.unrealized_holG.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalueNight));
                } else {
                    viewHolderG.unrealized_holG.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalue));
                }
            } else {
                viewHolderG.unrealized_holG.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
            }
            if (list_realized.get(position) >= 0) {
                if (nightMode) {
                    viewHolderG.realized_holG.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalueNight));
                } else {
                    viewHolderG.realized_holG.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalue));
                }
            } else {
                viewHolderG.realized_holG.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
            }
            if (list_change_percent.get(position) >= 0) {
                if (nightMode) {
                    viewHolderG.changePercent_holG.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalueNight));
                } else {
                    viewHolderG.changePercent_holG.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalue));
                }
            } else {
                viewHolderG.changePercent_holG.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
            }
            // The change percent always gets two digits followed by the percentage_symbol string
            // resource, e.g. -3.456 becomes -3.46 and then that symbol.
            String changeString = usrCurFrac2.format(list_change_percent.get(position)) + getContext().getResources().getText(R.string.percentage_symbol);
            viewHolderG.changePercent_holG.setText(changeString);

            // The icon address is built from the lowercased coin name, so a coin ETH maps to a
            // file named eth.png.
            image_url = "https://coin-portal.example/img/coins/ios/" + list_coin.get(position).toLowerCase() + ".png";
            // An image flag of 1 loads the remote icon. Any other value, including null, shows the
            // bundled placeholder instead.
            if (Integer.valueOf(1).equals(list_image.get(position))) {
                Glide.with(context).load(image_url).into(viewHolderG.icon_holG);
            } else if (context.getApplication() != null) {
                // A recycled row's pending load would otherwise land on this coin.
                Glide.clear(viewHolderG.icon_holG);
                viewHolderG.icon_holG.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_coinicon));
            }
            // This listener is set on every bind, not only on inflate, because it captures this
            // row's position and BTC flag. Without that, a recycled view would open the coin it
            // showed before.
            viewHolderG.trends_holG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(context, CoinDetailsActivity.class);
                    Bundle b = new Bundle();
                    b.putString("SELECTED_COIN", list_coin.get(position));
                    // HAS_IMAGE carries the image flag as text: 1 becomes "1", and null becomes
                    // "null".
                    b.putString("HAS_IMAGE", String.valueOf(list_image.get(position)));
                    // The cost per unit goes through its decimal text into a float, e.g. 0.1234
                    // becomes 0.1234f. Only about seven significant digits survive the conversion
                    // to float.
                    b.putFloat("COSTPU_VALUE", Float.valueOf(String.valueOf(list_cost_per_unit.get(position))));
                    // The formatted copy uses 8 digits in BTC mode and 4 otherwise, without the
                    // value-size and displayWidth rules applied to the cell.
                    if (showValuesInBTC) {
                        b.putString("COSTPU_FORMATTED", usrCurFrac8.format(list_cost_per_unit.get(position)));
                    } else {
                        b.putString("COSTPU_FORMATTED", usrCurFrac4.format(list_cost_per_unit.get(position)));
                    }
                    myIntent.putExtras(b);
                    context.startActivity(myIntent);
                }
            });
        } catch (Exception e) {
            System.out.println("ERROR");
        }


        return view;
    }

}
