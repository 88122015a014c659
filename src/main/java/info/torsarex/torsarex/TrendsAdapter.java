/*
 * Binds one row per coin in a trends list. Each row shows the symbol, name, prices in the user's
 * currency and in BTC, volume, 1, 7 and 30 day changes with arrows and colors, a remote icon and a
 * chart image. getView reads every parallel list at the same position as the coin list, so all
 * lists must share that indexing. Tapping a column label makes the owning fragment switch its sort
 * key and refill the table. The star toggles the coin in a favorites set stored in shared
 * preferences and re-runs the fragment's text filter. The invisible button opens a details screen
 * carrying the coin's cost per unit.
 */
package info.torsarex.torsarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class TrendsAdapter extends ArrayAdapter<String> {
    /**
     * Kept as an Activity because rows need its layout inflater, its application object (cast to
     * GV for currency and portfolio data) and startActivity for the details screen.
     */
    private final Activity context;

    /**
     * The constructor replaces each of these lists with its argument. Only list_favorites and
     * list_coinsInPortfolio are filled elsewhere: in the constructor and in getView.
     */
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<String> list_coin_name = new ArrayList<>();
    private ArrayList<String> list_order_number = new ArrayList<>();
    private ArrayList<Double> list_price_cur = new ArrayList<>();
    private ArrayList<Double> list_price_btc = new ArrayList<>();
    private ArrayList<Double> list_change_1d = new ArrayList<>();
    private ArrayList<Double> list_change_7d = new ArrayList<>();
    private ArrayList<Double> list_change_30d = new ArrayList<>();
    private ArrayList<String> list_url = new ArrayList<>();
    private ArrayList<String> list_chart = new ArrayList<>();
    private ArrayList<Double> list_volume_btc = new ArrayList<>();
    /**
     * Loaded once from the "favorites" string set and then changed in place by the star listener.
     * Each save writes it back as a HashSet, so duplicates collapse and order is not kept.
     */
    private ArrayList<String> list_favorites = new ArrayList<>();
    /**
     * Re-read from the application object on every bind and used only to choose between the star
     * and the portfolio icon.
     */
    private ArrayList<String> list_coinsInPortfolio = new ArrayList<>();

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups. It is stored as
     * the row view's tag.
     */
    static class ViewHolderT {
        TextView coin_holT;
        ImageView icon_holT;
        TextView coinName_holT;
        TextView priceCurTitT_holT;
        TextView priceCur_holT;
        TextView priceBtc_holT;
        TextView change1d_holT;
        TextView change7d_holT;
        TextView change30d_holT;
        ImageButton starTBtn;
        Button invisibleTBtn;
        ImageView miniChart_holT;
        TextView volume_btc_holT;
        ImageView portfolioIcon;
        int position;
    }

    /**
     * These two URL fields are overwritten on every bind, so they only hold the last row's values
     * and are read right after being built.
     */
    private String image_url;
    private String chart_image_url;
    /**
     * Chooses how many decimals the BTC price gets: below 600 gives 5, otherwise 8, and null falls
     * back to 5.
     */
    private Integer displayWidth;
    /**
     * Owns the sort key currentSortT, fillTable, filter and the activity holding the trends filter
     * box, all of which the listeners use.
     */
    private TrendsFragment fragment;

    /**
     * The lists are stored by reference, so changes the caller makes to them show up on the next
     * getView call.
     */
    public TrendsAdapter(Activity context, ArrayList<String> list_coin, ArrayList<Integer> list_image, ArrayList<String> list_coin_name, ArrayList<String> list_order_number, ArrayList<Double> list_price_cur, ArrayList<Double> list_price_btc, ArrayList<Double> list_change_1d, ArrayList<Double> list_change_7d, ArrayList<Double> list_change_30d, ArrayList<String> list_url, ArrayList<String> list_chart, Integer display_width, ArrayList<Double> list_volume_btc, TrendsFragment fragment) {
        // Passing list_coin to the superclass makes the row count equal to the number of coin
        // symbols.
        super(context, R.layout.gains_cell, list_coin);
        this.context = context;
        this.list_coin = list_coin;
        this.list_image = list_image;
        this.list_coin_name = list_coin_name;
        this.list_order_number = list_order_number;
        this.list_price_cur = list_price_cur;
        this.list_price_btc = list_price_btc;
        this.list_change_1d = list_change_1d;
        this.list_change_7d = list_change_7d;
        this.list_change_30d = list_change_30d;
        this.list_url = list_url;
        this.list_chart = list_chart;
        this.list_volume_btc = list_volume_btc;
        this.displayWidth = display_width;
        this.fragment = fragment;

        // Favorites come from the "CT" preferences file. A missing key leaves list_favorites as
        // the empty list it was created with.
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
        Set<String> set = settings.getStringSet("favorites", null);
        if(set != null) list_favorites = new ArrayList<>(set);
    }

    /**
     * Builds fresh formatters on each call, inflates and wires the column listeners only for a new
     * row, then fills every field from the lists at position inside a try block. Any exception
     * there is ignored and the row is still returned.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolderT holder;
        View rowView = view;
        // A new holder is made on every call, but for a recycled view it is replaced by the one in
        // the tag; only the inflation branch fills and tags it.
        holder = new ViewHolderT();

        //Format numbers with selected currency
        String userCurrency = ((GV) context.getApplication()).getUserCURRENCY();
        // An empty stored currency falls back to USD before Currency.getInstance looks up the
        // code.
        if("".equals(userCurrency)) userCurrency = "USD";
        final Currency currency = Currency.getInstance(userCurrency);

        // NumberFormat.getInstance is the default locale's plain number format, so these give
        // locale grouping and fixed decimals. For example, nf2 turns 1234.5 into "1,234.50" under
        // an English locale.
        final NumberFormat nf2 = NumberFormat.getInstance();
        nf2.setCurrency(currency);
        nf2.setMaximumFractionDigits(2);
        nf2.setMinimumFractionDigits(2);

        final NumberFormat nf3 = NumberFormat.getInstance();
        nf3.setCurrency(currency);
        nf3.setMaximumFractionDigits(3);
        nf3.setMinimumFractionDigits(3);

        final NumberFormat nf4 = NumberFormat.getInstance();
        nf4.setCurrency(currency);
        nf4.setMaximumFractionDigits(4);
        nf4.setMinimumFractionDigits(4);

        NumberFormat nf5 = NumberFormat.getInstance();
        nf5.setCurrency(currency);
        nf5.setMaximumFractionDigits(5);
        nf5.setMinimumFractionDigits(5);

        // Used for small BTC values. For example, 0.00001234 stays "0.00001234" instead of
        // rounding to zero.
        final NumberFormat nf8 = NumberFormat.getInstance();
        nf8.setCurrency(currency);
        nf8.setMaximumFractionDigits(8);
        nf8.setMinimumFractionDigits(8);

        NumberFormat nf4var = NumberFormat.getInstance();
        nf4var.setCurrency(currency);
        nf4var.setMaximumFractionDigits(4);
        nf4var.setMinimumFractionDigits(2);
        // create a view of layout
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated with attachToRoot false because the list view adds the row to its parent
            // itself.
            rowView = inflater.inflate(R.layout.trends_cell, parent, false);

            holder.coin_holT = (TextView) rowView.findViewById(R.id.coinTLbl);
            holder.icon_holT = (ImageView) rowView.findViewById(R.id.iconImgT);
            holder.coinName_holT = (TextView) rowView.findViewById(R.id.coinNameTLbl);
            holder.priceCurTitT_holT = (TextView) rowView.findViewById(R.id.priceCurTitTLbl);
            holder.priceCur_holT = (TextView) rowView.findViewById(R.id.priceCurTLbl);
            holder.priceBtc_holT = (TextView) rowView.findViewById(R.id.priceBtcTLbl);
            holder.change1d_holT = (TextView) rowView.findViewById(R.id.change1dTLbl);
            holder.change7d_holT = (TextView) rowView.findViewById(R.id.change7dTLbl);
            holder.change30d_holT = (TextView) rowView.findViewById(R.id.change30dTLbl);
            holder.miniChart_holT = (ImageView) rowView.findViewById(R.id.miniChart);
            holder.starTBtn = (ImageButton) rowView.findViewById(R.id.starTBtn);
            holder.portfolioIcon = (ImageView) rowView.findViewById(R.id.portfolioIcon);
            holder.invisibleTBtn = (Button) rowView.findViewById(R.id.invisibleTBtn);
            holder.volume_btc_holT = (TextView) rowView.findViewById(R.id.volumeTLbl);

            /**********************
             * volume (desc, asc  *
             **********************/
            holder.volume_btc_holT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap while the key is volDesc switches to volAsc; any other key, including
                    // another column's, starts at volDesc. For example, starting from coinAsc,
                    // three taps give volDesc, volAsc, volDesc, and fillTable re-sorts after each
                    // one.
                    if ("volDesc".equals(fragment.currentSortT)) {
                        fragment.currentSortT = "volAsc";
                        fragment.fillTable();
                    } else {
                        fragment.currentSortT = "volDesc";
                        fragment.fillTable();
                    }
                }
            });

            /**********************
             * symbol (desc, asc  *
             **********************/
            holder.coin_holT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same two-state toggle for the symbol column using coinDesc and coinAsc.
                    if ("coinDesc".equals(fragment.currentSortT)) {
                        fragment.currentSortT = "coinAsc";
                        fragment.fillTable();
                    } else {
                        fragment.currentSortT = "coinDesc";
                        fragment.fillTable();
                    }
                }
            });

            /**********************
             * price (desc, asc  *
             **********************/
            holder.priceCur_holT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same toggle for the local-currency price using priceDesc and priceAsc.
                    if ("priceDesc".equals(fragment.currentSortT)) {
                        fragment.currentSortT = "priceAsc";
                        fragment.fillTable();
                    } else {
                        fragment.currentSortT = "priceDesc";
                        fragment.fillTable();
                    }
                }
            });
            /**********************
             * price (desc, asc  *
             **********************/
            holder.priceBtc_holT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The BTC price label uses the same priceDesc and priceAsc keys, so it shares
                    // one toggle with the local-currency price.
                    if ("priceDesc".equals(fragment.currentSortT)) {
                        fragment.currentSortT = "priceAsc";
                        fragment.fillTable();
                    } else {
                        fragment.currentSortT = "priceDesc";
                        fragment.fillTable();
                    }
                }
            });

            /**********************
             * chg1d (desc, asc  *
             **********************/
            holder.change1d_holT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same toggle for the 1 day change using chg1dDesc and chg1dAsc.
                    if ("chg1dDesc".equals(fragment.currentSortT)) {
                        fragment.currentSortT = "chg1dAsc";
                        fragment.fillTable();
                    } else {
                        fragment.currentSortT = "chg1dDesc";
                        fragment.fillTable();
                    }
                }
            });
            /**********************
             * chg7d (desc, asc  *
             **********************/
            holder.change7d_holT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same toggle for the 7 day change using chg7dDesc and chg7dAsc.
                    if ("chg7dDesc".equals(fragment.currentSortT)) {
                        fragment.currentSortT = "chg7dAsc";
                        fragment.fillTable();
                    } else {
                        fragment.currentSortT = "chg7dDesc";
                        fragment.fillTable();
                    }
                }
            });
            /**********************
             * chg30d (desc, asc  *
             **********************/
            holder.change30d_holT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same toggle for the 30 day change using chg30dDesc and chg30dAsc.
                    if ("chg30dDesc".equals(fragment.currentSortT)) {
                        fragment.currentSortT = "chg30dAsc";
                        fragment.fillTable();
                    } else {
                        fragment.currentSortT = "chg30dDesc";
                        fragment.fillTable();
                    }
                }
            });

            // The tag lets later calls that pass this view back take the else branch and reuse the
            // cached child views.
            rowView.setTag(holder);
        } else {
            // A recycled row keeps its column listeners from inflation; the fields below are
            // overwritten for the new position.
            holder = (ViewHolderT) rowView.getTag();
        }

        // Any exception raised while binding stops at that step and is ignored, and the row is
        // still returned.
        try {
            //get night mode
            final Boolean night_mode = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE).getBoolean("night_mode", false);

            // zero is the dividing line for the change columns, and unit is exactly 1.0. Double.equals
            // compares exact values, so only a price of exactly 1 matches.
            final Double zero = 0.0, unit = 1.0;

            //get coin
            holder.coin_holT.setText(list_coin.get(position));
            //get coin name (30d)
            String coin_name = list_coin_name.get(position) + " (30d)";
            holder.coinName_holT.setText(coin_name);
            //get priceCur title
            String priceCurTitle = getContext().getResources().getText(R.string.price_in) + " " + userCurrency;
            // The header reads the price_in string, a space, then the currency code, for example
            // "<price_in> EUR".
            holder.priceCurTitT_holT.setText(priceCurTitle);

            //get priceBtc
            if (unit.equals(list_price_btc.get(position))) {
                //coin: BTC -> show 2 decimals
                holder.priceBtc_holT.setText(nf2.format(list_price_btc.get(position)));
            } else {
                // For a price of 0.000123456, a width of 480 gives nf5 output "0.00012", while a
                // width of 800 gives nf8 output "0.00012346".
                if (displayWidth != null) {
                    if (displayWidth < 600) {
                        holder.priceBtc_holT.setText(nf5.format(list_price_btc.get(position)));
                    } else {
                        holder.priceBtc_holT.setText(nf8.format(list_price_btc.get(position)));
                    }
                } else {
                    //just in case
                    holder.priceBtc_holT.setText(nf5.format(list_price_btc.get(position)));
                }
            }
            //get volume_btc
            if (unit.equals(list_volume_btc.get(position)) || list_volume_btc.get(position) == 0) {
                //volume of exactly 1 or 0 -> show 2 decimals
                holder.volume_btc_holT.setText(nf2.format(list_volume_btc.get(position)));
            } else {
                // Volume decimals shrink as the value grows. For example, 0.5 gives "0.50000000",
                // 42.123456 gives "42.12346", 250 gives "250.0000", 5000 gives "5,000.000" and
                // 250000 gives "250,000.00". A volume of exactly 0 or 1 is caught above with 2
                // decimals.
                if (list_volume_btc.get(position) < 1) {
                    //less than 1 BTC -> show 8 decimals
                    holder.volume_btc_holT.setText(nf8.format(list_volume_btc.get(position)));
                } else if (list_volume_btc.get(position) < 100) {
                    //more than 1 BTC but less than 100 -> show 5 decimals
                    holder.volume_btc_holT.setText(nf5.format(list_volume_btc.get(position)));
                } else if (list_volume_btc.get(position) < 1000) {
                    //more than 100 BTC but less than 1000 -> show 4 decimals
                    holder.volume_btc_holT.setText(nf4.format(list_volume_btc.get(position)));
                } else if (list_volume_btc.get(position) < 100000) {
                    //more than 1000 BTC but less than 100000 -> show 3 decimals
                    holder.volume_btc_holT.setText(nf3.format(list_volume_btc.get(position)));
                } else {
                    //100000 BTC or more -> show 2 decimals
                    holder.volume_btc_holT.setText(nf2.format(list_volume_btc.get(position)));
                }
            }

            //get priceCur
            //if price > 999, show 2 decimals... if not, show 4 decimals
            if (list_price_cur.get(position) > 999.99999999) {
                //show 2 decimals
                holder.priceCur_holT.setText(nf2.format(list_price_cur.get(position)));
            } else {
                //show 4 decimals
                holder.priceCur_holT.setText(nf4.format(list_price_cur.get(position)));
            }
            //get 1d change
            String change1d = nf2.format(list_change_1d.get(position)) + " " + getContext().getResources().getText(R.string.percentage_symbol);
            // For a negative change, the "-" in the formatted text is replaced by the down_arrow
            // string. For example, -3.456 becomes "-3.46 %" and then the down arrow followed by
            // "3.46 %".
            if (list_change_1d.get(position) < zero) {
                change1d = change1d.replace("-", (getContext().getResources().getText(R.string.down_arrow)));
            } else if (list_change_1d.get(position) > zero) {
                // A positive change gets the up_arrow string prepended; a change of exactly 0 gets
                // no arrow at all.
                change1d = getContext().getResources().getText(R.string.up_arrow) + change1d;
            }
            // The 7 and 30 day columns below repeat the same formatting and arrow rules.
            holder.change1d_holT.setText(change1d);
            //get 7d
            String change7d = nf2.format(list_change_7d.get(position)) + " " + getContext().getResources().getText(R.string.percentage_symbol);
            if (list_change_7d.get(position) < zero) {
                change7d = change7d.replace("-", (getContext().getResources().getText(R.string.down_arrow)));
            } else if (list_change_7d.get(position) > zero) {
                change7d = getContext().getResources().getText(R.string.up_arrow) + change7d;
            }
            holder.change7d_holT.setText(change7d);
            //get 30d change
            String change30d = nf2.format(list_change_30d.get(position)) + " " + getContext().getResources().getText(R.string.percentage_symbol);
            if (list_change_30d.get(position) < zero) {
                change30d = change30d.replace("-", (getContext().getResources().getText(R.string.down_arrow)));
            } else if (list_change_30d.get(position) > zero) {
                change30d = getContext().getResources().getText(R.string.up_arrow) + change30d;
            }
            holder.change30d_holT.setText(change30d);
            // Colors use >= zero, so a change of exactly 0 is green even though it has no arrow.
            // Night mode picks a separate green, while the red is the same in both modes.
            if (list_change_1d.get(position) >= zero) {
                //coin in [green]
                if (night_mode) {
                    holder.change1d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalueNight));
                } else {
                    holder.change1d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalue));
                }
            } else {
                //coin out [red]
                holder.change1d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
            }
            // Same coloring rule for the 7 day change.
            if (list_change_7d.get(position) >= zero) {
                //coin in [green]
                if (night_mode) {
                    holder.change7d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalueNight));
                } else {
                    holder.change7d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalue));
                }
            } else {
                //coin out [red]
                holder.change7d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
            }
            // Same coloring rule for the 30 day change.
            if (list_change_30d.get(position) >= zero) {
                //coin in [green]
                if (night_mode) {
                    holder.change30d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalueNight));
                } else {
                    holder.change30d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctGreenvalue));
                }
            } else {
                //coin out [red]
                holder.change30d_holT.setTextColor(ContextCompat.getColor(context, R.color.ctRedvalue));
            }
            //get icon
            image_url = "https://torsarex.info/img/coins/ios/" + list_coin.get(position).toLowerCase() + ".png";
            // Only an image flag of exactly 1 loads the remote icon. Any other value shows the
            // local placeholder, so the icon left from a recycled row is always replaced, and
            // that row's pending load is cleared so it cannot land here later.
            if (Integer.valueOf(1).equals(list_image.get(position))) {
                // Loading into the view as the target lets Glide tie this request to the icon, so
                // a recycled row's earlier request does not fill it later.
                Glide.with(context).load(image_url).into(holder.icon_holT);
            } else {
                Glide.clear(holder.icon_holT);
                // The placeholder is only set when the activity still has its application object.
                if (context.getApplication() != null) {
                    //set no_coinicon
                    holder.icon_holT.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_coinicon));
                }
            }
            //get google chart image
            chart_image_url = "https://chart.apis.google.com/chart?cht=ls&chls=6&chco=979797&chf=bg,s,ffffff00&chd=t:" + list_chart.get(position).replace("&chs=120x30&", "&chs=435x219&");
            //show chart image
            Glide.with(context).load(chart_image_url).into(holder.miniChart_holT);

            //list coinsInPortfolio, to decide between star and portfolio icons
            list_coinsInPortfolio = ((GV) context.getApplication()).getList_coinsInPortfolio();
            // The session is read from the separate "CTX" preferences file. The portfolio icon
            // needs it to be non-null and non-empty.
            String API_Session = context.getApplicationContext().getSharedPreferences("CTX", Context.MODE_PRIVATE).getString("session", null);

            if (list_coinsInPortfolio.contains(list_coin.get(position)) && !"".equals(API_Session) && API_Session != null) {
                //coin exists in portfolio and user is connected -> don't show favorites star but portfolio icon
                holder.starTBtn.setVisibility(View.GONE);
                // Each branch sets both visibilities so a recycled row never shows the star and
                // the portfolio icon together.
                holder.portfolioIcon.setVisibility(View.VISIBLE);
            } else {
                //show star and set addfav star
                holder.starTBtn.setVisibility(View.VISIBLE);
                holder.portfolioIcon.setVisibility(View.GONE);

                // The star drawable shows the current favorites: favon if the coin is in the list,
                // addfav otherwise.
                if (list_favorites.size() > 0) {
                    if (list_favorites.contains(list_coin.get(position))) {
                        //favfull
                        holder.starTBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.favon));
                    } else {
                        //addfav
                        holder.starTBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.addfav));
                    }
                } else {
                    //addfav
                    holder.starTBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.addfav));
                }
                // The holder is copied to a final local so the anonymous listener can capture it.
                // The listener is set again on every bind, so it always uses this row's current
                // position.
                final ViewHolderT holderTf = holder;
                /*******************************
                 * [ADD/REMOVE] BUTTONS TO VIEW*
                 ******************************/
                holder.starTBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //coins exists in list_favorites?
                        if (list_favorites.size() > 0) {
                            // Each tap flips membership: a listed coin is removed and shown as
                            // addfav, and an unlisted one is added and shown as favon.
                            if (list_favorites.contains(list_coin.get(position))) {
                                //coin already in favorites, remove it -> change image and remove from list_favorites
                                holderTf.starTBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.addfav));
                                // remove(Object) drops only the first matching entry.
                                list_favorites.remove(list_coin.get(position));
                            } else {
                                //coin not in favorites, add it -> change image and add to list_favorites
                                holderTf.starTBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.favon));
                                list_favorites.add(list_coin.get(position));
                            }
                        } else {
                            //coin not in favorites, add it -> change image and add to list_favorites
                            holderTf.starTBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.favon));
                            list_favorites.add(list_coin.get(position));
                        }
                        //create new string set (to avoid duplicated lines)
                        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
                        // A new HashSet is stored instead of changing the set returned by
                        // getStringSet, and it collapses any repeated symbols before saving.
                        Set<String> set = new HashSet<String>();
                        //load set with current list_favorites
                        set.addAll(list_favorites);
                        //save it
                        SharedPreferences.Editor editor;
                        editor = settings.edit();
                        editor.putStringSet("favorites", set);
                        // commit writes synchronously before the filter runs; its boolean result
                        // is not checked.
                        editor.commit();
                        //let's filter the list (trends tab)
                        TextView filter_editText = (TextView) fragment.getActivity().findViewById(R.id.trendsFilterTxt);
                        String search = filter_editText.getText().toString().toLowerCase(Locale.getDefault());
                        fragment.filter(search);
                    }
                });
            }

            /*************************
             * VIEW COIN DETAILS BTN *
             ************************/
            holder.invisibleTBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A fresh format is built on each tap; its decimals are set below according to
                    // showGainsInBTC.
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setCurrency(currency);

                    //get coins bought
                    ArrayList<String> coinGains = ((GV) context.getApplication()).getList_coinGains();
                    //get coins buyPrice
                    ArrayList<Double> costPerUnit = ((GV) context.getApplication()).getList_costPerUnit();
                    //get showGainsInBTC
                    Boolean showGainsInBTC = ((GV) context.getApplication()).getShowGainsInBTC();

                    String selectedCoin = list_coin.get(position);
                    //get position of selectedCoin in coinGains -> get the same position for costPerUnit
                    Double costPU = 0.0;
                    // Scans the gains list for the selected symbol and reads costPerUnit at the
                    // same index. If the symbol appears more than once the last match wins, and if
                    // it is absent costPU stays 0.0.
                    for (int i = 0; i < coinGains.size(); i++) {
                        if (selectedCoin.equals(coinGains.get(i))) {
                            costPU = costPerUnit.get(i);
                        }
                    }
                    //send selected coin to CoinDetailsActivity
                    Intent i = new Intent(context, CoinDetailsActivity.class);
                    Bundle b = new Bundle();

                    //send selected coin
                    b.putString("SELECTED_COIN", selectedCoin);
                    // The image flag travels as text, for example 1 becomes "1".
                    b.putString("HAS_IMAGE", String.valueOf(list_image.get(position)));
                    // The Double goes through its string form to a Float, for example 0.1 becomes
                    // "0.1" and then 0.1f, which narrows it to float precision.
                    b.putFloat("COSTPU_VALUE", Float.valueOf(String.valueOf(costPU)));
                    // BTC costs are sent with 8 decimals, for example 0.00012 becomes
                    // "0.00012000". Currency costs get 4, for example 12.5 becomes "12.5000".
                    if (showGainsInBTC) {
                        //show costPU in BTC (8 decimals)
                        nf.setMaximumFractionDigits(8);
                        nf.setMinimumFractionDigits(8);
                        //send values as string formatted to 8 decimals
                        b.putString("COSTPU_FORMATTED", nf.format(costPU));
                    } else {
                        //show costPU in selected currency (4 decimals)
                        nf.setMaximumFractionDigits(4);
                        nf.setMinimumFractionDigits(4);
                        //send values as string formatted to 4 decimals
                        b.putString("COSTPU_FORMATTED", nf.format(costPU));
                    }

                    //add values to intent
                    i.putExtras(b);
                    //start intent
                    context.startActivity(i);
                }
            });
        } catch (Exception e) {
            //do nothing
        }

        // Returns either the recycled view or the newly inflated one.
        return rowView;
    }
}
