/*
 * Builds one row of a home-screen collection widget per coin. getCount and getViewAt read parallel
 * lists through getters on the application context cast to GV, and the row at a given position
 * takes index pos from each list. Each row's numbers are formatted with fixed decimal counts
 * chosen by value. Its colours follow the "night_mode" flag and the price columns follow the
 * "ctsw_isbig" flag, both read from the "CT" shared preferences. The lifecycle callbacks only log.
 */
package info.torsarex.torsarex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.AppWidgetTarget;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.concurrent.ExecutionException;

public class CTSummaryWidgetDataProvider implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Used to reach the application object, its preferences and resources.
     */
    private Context context;
    private Intent intent;

    /**
     * Read again in getCount and getViewAt, so the row count and row contents follow the current
     * application lists.
     */
    private ArrayList<String> list_coin = new ArrayList<>();

    private AppWidgetTarget appWidgetTarget;

    CTSummaryWidgetDataProvider(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onCreate() {
        Log.i("WS", "Create");
    }

    @Override
    public void onDataSetChanged() {
        Log.i("WS", "data set changed");
    }

    @Override
    public void onDestroy() {
        Log.i("WS", "destroy");
    }

    @Override
    public int getCount() {
        // The widget shows as many rows as the coin list holds; an empty list gives no rows.
        list_coin = ((GV) context.getApplicationContext()).getList_coin();
        return list_coin.size();  // count of our rows...
    }

    @Override
    public RemoteViews getViewAt(int pos) {
        // position will always range from 0 to getCount() - 1.
        // Construct a remote views item based on the ct_summ_widget_cell layout
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.ct_summ_widget_cell);

        ComponentName componentName = new ComponentName(context, CTSummaryWidgetDataProvider.class);

        // get data

        list_coin = ((GV) context.getApplicationContext()).getList_coin();
        ArrayList<Integer> list_image = ((GV) context.getApplicationContext()).getList_image();
        ArrayList<Double> list_amount = ((GV) context.getApplicationContext()).getList_amount();
        ArrayList<Double> list_valueCur = ((GV) context.getApplicationContext()).getList_valueCur();
        ArrayList<Double> list_valueBtc = ((GV) context.getApplicationContext()).getList_valueBtc();
        ArrayList<Double> list_priceCur = ((GV) context.getApplicationContext()).getList_priceCur();
        ArrayList<Double> list_priceBtc = ((GV) context.getApplicationContext()).getList_priceBtc();
        ArrayList<Double> list_priceChange = ((GV) context.getApplicationContext()).getList_priceChange();
        ArrayList<String> list_usrCur = ((GV) context.getApplicationContext()).getList_usrCur();


        // With an empty coin list, the cell comes back with only its layout defaults.
        if (list_coin.size() > 0) {

            // The currency code at pos must be a valid ISO 4217 code, or Currency.getInstance
            // throws IllegalArgumentException; this call sits outside the try block below.
            Currency currency = Currency.getInstance(list_usrCur.get(pos));

            // Each format forces a fixed number of decimals, for example 1.5 gives "1.50" here,
            // "1.5000" with four decimals and "1.50000" with sixminDecimalFormat, which allows
            // five to six.
            NumberFormat twoDecimalFormat = NumberFormat.getInstance();
            twoDecimalFormat.setCurrency(currency);
            twoDecimalFormat.setMaximumFractionDigits(2);
            twoDecimalFormat.setMinimumFractionDigits(2);

            NumberFormat threeDecimalFormat = NumberFormat.getInstance();
            threeDecimalFormat.setCurrency(currency);
            threeDecimalFormat.setMaximumFractionDigits(3);
            threeDecimalFormat.setMinimumFractionDigits(3);

            NumberFormat fourDecimalFormat = NumberFormat.getInstance();
            fourDecimalFormat.setCurrency(currency);
            fourDecimalFormat.setMaximumFractionDigits(4);
            fourDecimalFormat.setMinimumFractionDigits(4);

            NumberFormat sixDecimalFormat = NumberFormat.getInstance();
            sixDecimalFormat.setCurrency(currency);
            sixDecimalFormat.setMaximumFractionDigits(6);
            sixDecimalFormat.setMinimumFractionDigits(6);

            NumberFormat sixminDecimalFormat = NumberFormat.getInstance();
            sixminDecimalFormat.setCurrency(currency);
            sixminDecimalFormat.setMaximumFractionDigits(6);
            sixminDecimalFormat.setMinimumFractionDigits(5);

            // dynamically set data
            rv.setTextViewText(R.id.coinWSCLbl, list_coin.get(pos));

            // All formatting and colouring below is grouped so that any exception is caught and
            // the row is still returned.
            try {
                //  get system setup
                SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("CT", Context.MODE_PRIVATE);
                Boolean getNightmode = sharedPreferences.getBoolean("night_mode", false);

                rv.setTextViewText(R.id.coinWSCLbl, list_coin.get(pos));
                rv.setTextViewText(R.id.amountWSCLbl, sixminDecimalFormat.format(list_amount.get(pos)));

                // Prices below 0.02 get three decimals so they do not collapse to two digits, e.g.
                // 0.0123 shows as "0.012" instead of "0.01".
                if (list_priceCur.get(pos) < 0.02) {
                    rv.setTextViewText(R.id.priceCurWSCLbl, threeDecimalFormat.format(list_priceCur.get(pos)));
                } else {
                    rv.setTextViewText(R.id.priceCurWSCLbl, twoDecimalFormat.format(list_priceCur.get(pos)));
                }

                // A value of exactly 1 shows as "1.00"; any other value uses four decimals, e.g.
                // 0.03456789 shows as "0.0346".
                if (list_priceBtc.get(pos) == 1) {
                    rv.setTextViewText(R.id.priceBtcWSCLbl, twoDecimalFormat.format(list_priceBtc.get(pos)));
                } else {
                    rv.setTextViewText(R.id.priceBtcWSCLbl, fourDecimalFormat.format(list_priceBtc.get(pos)));
                }

                rv.setTextViewText(R.id.valueCurWSCLbl, twoDecimalFormat.format(list_valueCur.get(pos)));

                if (list_valueBtc.get(pos) == 1) {
                    rv.setTextViewText(R.id.valueBtcWSCLbl, twoDecimalFormat.format(list_valueBtc.get(pos)));
                } else {
                    rv.setTextViewText(R.id.valueBtcWSCLbl, fourDecimalFormat.format(list_valueBtc.get(pos)));
                }

                // The night flag picks light text for the coin, amount and local-currency columns
                // and a different colour for the two BTC columns.
                if (getNightmode) { // dark color scheme
                    rv.setTextColor(R.id.coinWSCLbl, context.getResources().getColor(R.color.ctWhitevalue));
                    rv.setTextColor(R.id.amountWSCLbl, context.getResources().getColor(R.color.ctWhitevalue));
                    rv.setTextColor(R.id.valueCurWSCLbl, context.getResources().getColor(R.color.ctWhitevalue));
                    rv.setTextColor(R.id.priceCurWSCLbl, context.getResources().getColor(R.color.ctWhitevalue));
                    rv.setTextColor(R.id.valueBtcWSCLbl, context.getResources().getColor(R.color.ctDarkvalue));
                    rv.setTextColor(R.id.priceBtcWSCLbl, context.getResources().getColor(R.color.ctDarkvalue));
                } else {
                    rv.setTextColor(R.id.coinWSCLbl, context.getResources().getColor(R.color.ctDarkvalue));
                    rv.setTextColor(R.id.amountWSCLbl, context.getResources().getColor(R.color.ctDarkvalue));
                    rv.setTextColor(R.id.valueCurWSCLbl, context.getResources().getColor(R.color.ctDarkvalue));
                    rv.setTextColor(R.id.priceCurWSCLbl, context.getResources().getColor(R.color.ctDarkvalue));
                    rv.setTextColor(R.id.valueBtcWSCLbl, context.getResources().getColor(R.color.ctDategray));
                    rv.setTextColor(R.id.priceBtcWSCLbl, context.getResources().getColor(R.color.ctDategray));
                }


                // Zero counts as a rise and is drawn in green; only negative changes are red.
                if (list_priceChange.get(pos) >= 0) {
                    if (getNightmode) {
                        rv.setTextColor(R.id.priceChangeWSCLbl, context.getResources().getColor(R.color.ctGreenvalueNight));
                    } else {
                        rv.setTextColor(R.id.priceChangeWSCLbl, context.getResources().getColor(R.color.ctGreenvalue));
                    }
                } else {
                    rv.setTextColor(R.id.priceChangeWSCLbl, context.getResources().getColor(R.color.ctRedvalue));
                }
                // Example: -3.456 becomes "-3.46" followed by the percent_symbol string.
                rv.setTextViewText(R.id.priceChangeWSCLbl, twoDecimalFormat.format(list_priceChange.get(pos)) + context.getResources().getString(R.string.percentage_symbol));

                // if big
                Boolean ctswIsBig = sharedPreferences.getBoolean("ctsw_isbig", false);
                // GONE removes the price columns from the layout so they take no space in the
                // small widget.
                if (ctswIsBig) {
                    rv.setViewVisibility(R.id.priceCurWSCLbl, View.VISIBLE);
                    rv.setViewVisibility(R.id.priceBtcWSCLbl, View.VISIBLE);
                } else {
                    System.out.println("getCtswIsBig: " + ctswIsBig);
                    rv.setViewVisibility(R.id.priceCurWSCLbl, View.GONE);
                    rv.setViewVisibility(R.id.priceBtcWSCLbl, View.GONE);
                }


            } catch (Exception e) {
                // If a step fails, for example a list shorter than the coin list, the row is
                // returned with only the fields set before the failure.
                System.out.println("ERROR");
                e.printStackTrace();
            }

        }


        return rv;
    }


    /**
     * Loads the URL as a 45 by 45 centre-cropped bitmap and puts it in iconWSCImg.
     * futureTarget.get blocks until Glide finishes, so the caller must not be on the main thread.
     * On interruption or a failed load it only prints the error and leaves the image unchanged.
     */
    private static void loadImageForListItem(Context context, String url, RemoteViews dataView) {
        FutureTarget<Bitmap> futureTarget =
                Glide.with(context)
                        .load(url)
                        .asBitmap()
                        .centerCrop()
                        .into(45, 45);


        try {
            Bitmap bitmap = futureTarget.get();
            dataView.setImageViewBitmap(R.id.iconWSCImg, bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println("GLIDE ERROR");
        } catch (ExecutionException e) {
            e.printStackTrace();
            System.out.println("GLIDE ERROR");
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        Log.i("WS", "getLoadingView");
        return null;
    }

    @Override
    public int getViewTypeCount() {
        Log.i("WS", "getViewTypeCount");
        return 1;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        Log.i("WS", "hasStableIds");
        return false;
    }

}
