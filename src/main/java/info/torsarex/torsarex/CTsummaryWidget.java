/*
 * Runs a home-screen widget that shows a portfolio summary fetched from a web service. A system
 * update or a throttled tap on the refresh button makes loadJsonSummary post the stored session
 * through a shared Volley queue. The reply is parsed with Gson: totals become label texts, and the
 * raw details object becomes nine parallel per-coin lists, sorted by value and handed to the
 * application context before the list's remote adapter is told to reload. The shared preference
 * night_mode picks the colour set, and ctsw_isbig, written on resize, shows or hides the two price
 * columns. The listeners reach the context through contextx and updateUI parses with gsonWS, so
 * both must be set on the same instance before a reply arrives.
 */
package info.torsarex.torsarex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CTsummaryWidget extends AppWidgetProvider {

    /**
     * Endpoint that every summary request from loadJsonSummary posts to.
     */
    private static final String urlWidgetS = "https://service.example/app/android/v4/android.php";
    /**
     * First of nine parallel lists: index i in each one describes the same coin row, so every add
     * and swap in updateUI must touch all nine together. updateUI clears and refills them on each
     * reply with code 200.
     */
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<Double> list_amount = new ArrayList<>();
    private ArrayList<Double> list_valueCur = new ArrayList<>();
    private ArrayList<Double> list_valueBtc = new ArrayList<>();
    private ArrayList<Double> list_priceCur = new ArrayList<>();
    private ArrayList<Double> list_priceBtc = new ArrayList<>();
    private ArrayList<Double> list_priceChange = new ArrayList<>();
    private ArrayList<String> list_usrCur = new ArrayList<>();
    private ListView listView;
    /**
     * Raw body of the last successful reply; updateUI parses all of it and also cuts the details
     * object out of it by string search.
     */
    private String responseWidget = "";
    /**
     * Static, so one queue serves every provider instance; onUpdate or onReceive creates it before
     * the first loadJsonSummary, which adds to it without a null check.
     */
    private static RequestQueue requestQueue;
    /**
     * Set in onUpdate and onReceive before any request is sent; updateUI parses the reply with it
     * later, on this same instance.
     */
    private Gson gsonWS;
    /**
     * Written by loadJsonSummary and read by both listeners below, which run later when the reply
     * or the error arrives.
     */
    private Context contextx;
    /**
     * On success: stores the body, stamps the current time through setLastUpdate, which onReceive
     * reads to throttle taps, and then redraws from the body.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            responseWidget = response;
            GV globalVariable = (GV) contextx.getApplicationContext();
            globalVariable.setLastUpdate(System.currentTimeMillis());
            updateUI(contextx);
        }
    };

    /**
     * On a network or server error: logs it and switches to the no-connection look with a red
     * refresh button.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(CTsummaryWidget.class.getSimpleName(), error.toString());
            updateUInoConnection(contextx);
        }
    };
    private AppWidgetTarget appWidgetTarget;

    /**
     * Redraws a single widget by id: records the id in appWidgetIdx for onReceive and sets the
     * price columns from ctsw_isbig. It then binds the list to its service and notifies it so rows
     * are fetched again, and finally pushes a full update for that id.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        Log.d("WS", "updateAppWidget");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ctsummary_widget);

        appWidgetIdx = appWidgetId;
        SharedPreferences settings = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isBig = settings.getBoolean("ctsw_isbig", false);
        if (isBig) {
            views.setViewVisibility(R.id.headPriceCurWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headPriceBtcWSLbl, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.headPriceCurWSLbl, View.GONE);
            views.setViewVisibility(R.id.headPriceBtcWSLbl, View.GONE);
        }
        setRemoteAdapter(context, views);

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.summarListWS);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Id recorded by updateAppWidget; a refresh tap in onReceive notifies only this id's list. It
     * stays 0 until updateAppWidget has run in this process.
     */
    private static int appWidgetIdx;
    /**
     * Action carried by the refresh button's broadcast; onReceive compares it to tell a tap apart
     * from system broadcasts.
     */
    private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";

    /**
     * The request queue is created by the first of this and onReceive and then shared by every
     * instance. The lenient Gson is created here and again in onReceive: it is an instance field,
     * and updateUI needs it on this instance. Without a stored session, the widget shows the login
     * message instead of requesting data.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WS", "onUpdate");
        ComponentName thisWidget = new ComponentName(context, CTsummaryWidget.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ctsummary_widget);
        // Register an onClickListener
        views.setOnClickPendingIntent(R.id.refreshWSBtn, getPendingSelfIntent(context, SYNC_CLICKED));

        // Every placed instance of this provider is handled, not only the appWidgetIds passed in.
        // With none placed, nothing is drawn and no request is sent.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (allWidgetIds.length > 0) {
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            // The date pattern applies to any Date field Gson meets, and lenient mode lets it
            // accept loosely formed JSON from the service.
            final GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("M/d/yy hh:mm a");
            gsonWS = builder.setLenient().create();

            // Idle look: spinner hidden and refresh button shown. Only a tap handled in onReceive
            // shows the spinner.
            views.setViewVisibility(R.id.progressBarWS, View.GONE);
            views.setViewVisibility(R.id.refreshWSBtn, View.VISIBLE);
            views.setImageViewResource(R.id.ctLogoWS, R.mipmap.ic_launcher);
            SharedPreferences settings = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
            Boolean isBig = settings.getBoolean("ctsw_isbig", false);
            // Price-in-currency and price-in-BTC headers appear only when the last resize judged
            // the widget large.
            if (isBig) {
                views.setViewVisibility(R.id.headPriceCurWSLbl, View.VISIBLE);
                views.setViewVisibility(R.id.headPriceBtcWSLbl, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.headPriceCurWSLbl, View.GONE);
                views.setViewVisibility(R.id.headPriceBtcWSLbl, View.GONE);
            }

            // These colour pairs are repeated in updateUI and, in part, in the two error views, so
            // a change to one theme must be made in each place.
            Boolean night_mode = settings.getBoolean("night_mode", false);
            if (night_mode) {
                views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_night);
                views.setTextColor(R.id.btcPriceTitWS, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.totalValueTitWS, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.totalAcctValueTitWS, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.btcPriceWSLbl, context.getResources().getColor(R.color.ctWhitevalue));
                views.setTextColor(R.id.totalValueWSLbl, context.getResources().getColor(R.color.ctBlue));
                views.setTextColor(R.id.totalAcctValueWSLbl, context.getResources().getColor(R.color.ctWhitevalue));
                views.setTextColor(R.id.errorWS, context.getResources().getColor(R.color.ctWhitevalue));
            } else {
                views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_day);
                views.setTextColor(R.id.btcPriceTitWS, context.getResources().getColor(R.color.ctDategray));
                views.setTextColor(R.id.totalValueTitWS, context.getResources().getColor(R.color.ctDategray));
                views.setTextColor(R.id.totalAcctValueTitWS, context.getResources().getColor(R.color.ctDategray));
                views.setTextColor(R.id.btcPriceWSLbl, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.totalValueWSLbl, context.getResources().getColor(R.color.ctBlue));
                views.setTextColor(R.id.totalAcctValueWSLbl, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.errorWS, context.getResources().getColor(R.color.ctDarkvalue));
            }

            // A partial update, so the values last shown stay until the reply redraws them.
            appWidgetManager.partiallyUpdateAppWidget(allWidgetIds, views);
            SharedPreferences sharedpreferences = context.getSharedPreferences("CTX", Context.MODE_PRIVATE);
            String session = sharedpreferences.getString("session", null);
            // A null or empty session both count as logged out.
            if (session != null && !"".equals(session)) {
                loadJsonSummary(context);
            } else {
                updateUInoLogin(context, true);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so that system broadcasts still reach onUpdate, onEnabled and the other
        // callbacks; only the refresh action is handled below.
        super.onReceive(context, intent);

        if (SYNC_CLICKED.equals(intent.getAction())) {
            // A tap counts only if more time than the reload pause has passed since the last
            // successful reply. For example, with a pause of 30000 ms and a reply 10000 ms ago,
            // 10000 is not greater than 30000, so the tap does nothing.
            Double diff = Double.valueOf(System.currentTimeMillis()) - Double.valueOf(((GV) context.getApplicationContext()).getLastUpdate());
            Double pause = Double.valueOf(((GV) context.getApplicationContext()).getReloadPause());
            if (diff > pause) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisWidget = new ComponentName(context, CTsummaryWidget.class);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ctsummary_widget);
                // Repeated from onUpdate, since the instance handling this tap may not have run
                // onUpdate, and updateUI needs gsonWS on it.
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                final GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("M/d/yy hh:mm a");
                gsonWS = builder.setLenient().create();

                // Spinner on and button off until updateUI or updateUInoConnection swaps them back
                // when the reply or the error arrives.
                views.setViewVisibility(R.id.progressBarWS, View.VISIBLE);
                views.setViewVisibility(R.id.refreshWSBtn, View.GONE);
                // The request runs asynchronously, so this returns at once and the views below go
                // out before the reply.
                loadJsonSummary(context);
                setRemoteAdapter(context, views);
                // Only the id recorded by updateAppWidget is notified here, while the views below
                // go to every instance.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIdx, R.id.summarListWS);
                appWidgetManager.updateAppWidget(thisWidget, views);

            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed: it resets the shared flag so the price columns
        // start hidden until a resize reports a large size.
        Log.d("WS", "onEnabled");
        SharedPreferences settings = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isBig = settings.getBoolean("ctsw_isbig", false);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ctsw_isbig", false);
        editor.commit();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        Log.d("Widget", "Changed dimensions");
        // Option sizes are in dp. Only minWidth decides the layout; the other values are logged.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        float scale = ctx.getApplicationContext().getResources().getDisplayMetrics().density;
        int width = 294;
        Log.d("minWidth", String.valueOf(minWidth));
        Log.d("maxWidth", String.valueOf(maxWidth));
        Log.d("dpValue", String.valueOf(width));
        Log.d("density", String.valueOf(scale));

        SharedPreferences settings = ctx.getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean isBig = settings.getBoolean("ctsw_isbig", false);
        SharedPreferences.Editor editor;
        // Large needs minWidth at least 55 dp past 294. For example, 320 gives 26, which stays
        // small, and 360 gives 66, which becomes large. The flag is a single preference shared by
        // every instance.
        if (minWidth <= width) {
            Log.d("size", "small");
            editor = settings.edit();
            editor.putBoolean("ctsw_isbig", false);
            editor.commit();
        } else if (minWidth - width < 55) {
            Log.d("use size", "small");
            editor = settings.edit();
            editor.putBoolean("ctsw_isbig", false);
            editor.commit();
        } else {
            Log.d("size", "large");
            editor = settings.edit();
            editor.putBoolean("ctsw_isbig", true);
            editor.commit();
        }
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.ctsummary_widget);
        ComponentName thisWidget = new ComponentName(ctx, CTsummaryWidget.class);
        isBig = settings.getBoolean("ctsw_isbig", false);
        if (isBig) {
            views.setViewVisibility(R.id.headPriceCurWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headPriceBtcWSLbl, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.headPriceCurWSLbl, View.GONE);
            views.setViewVisibility(R.id.headPriceBtcWSLbl, View.GONE);
        }
        // Every instance is notified and updated, not only widgetId, because they all read the
        // same flag.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.summarListWS);
        // A partial update, so the texts, colours, list and taps already shown stay.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Replaces the whole widget with a message state: the totals, headers, bars and list are
     * hidden and errorWS is shown. noLogin true shows the login message with no refresh button,
     * and false shows the connection error with the button.
     */
    private void updateUInoLogin(Context context, Boolean noLogin) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ctsummary_widget);
        ComponentName thisWidget = new ComponentName(context, CTsummaryWidget.class);
        views.setImageViewResource(R.id.refreshWSBtn, R.drawable.refresh_blue);
        views.setImageViewResource(R.id.ctLogoWS, R.mipmap.ic_launcher);
        // Register an onClickListener
        views.setOnClickPendingIntent(R.id.refreshWSBtn, getPendingSelfIntent(context, SYNC_CLICKED));
        views.setViewVisibility(R.id.errorWS, View.VISIBLE);
        views.setViewVisibility(R.id.progressBarWS, View.GONE);
        views.setViewVisibility(R.id.ctAppNameWS, View.VISIBLE);
        views.setViewVisibility(R.id.btcPriceTitWS, View.GONE);
        views.setViewVisibility(R.id.totalValueTitWS, View.GONE);
        views.setViewVisibility(R.id.totalAcctValueTitWS, View.GONE);
        views.setViewVisibility(R.id.btcPriceWSLbl, View.GONE);
        views.setViewVisibility(R.id.totalValueWSLbl, View.GONE);
        views.setViewVisibility(R.id.totalAcctValueWSLbl, View.GONE);
        views.setViewVisibility(R.id.bluBarWS, View.GONE);
        views.setViewVisibility(R.id.bluBarWS2, View.GONE);
        views.setViewVisibility(R.id.headCoinWSLbl, View.GONE);
        views.setViewVisibility(R.id.headAmountWSLbl, View.GONE);
        views.setViewVisibility(R.id.headPrice24WSLbl, View.GONE);
        views.setViewVisibility(R.id.headValueCurWSLbl, View.GONE);
        views.setViewVisibility(R.id.headValueBtcWSLbl, View.GONE);
        views.setViewVisibility(R.id.headPriceCurWSLbl, View.GONE);
        views.setViewVisibility(R.id.headPriceBtcWSLbl, View.GONE);
        views.setViewVisibility(R.id.summarListWS, View.GONE);

        SharedPreferences settings = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean night_mode = settings.getBoolean("night_mode", false);
        if (night_mode) {
            views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_night);
            views.setTextColor(R.id.errorWS, context.getResources().getColor(R.color.ctWhitevalue));
            views.setTextColor(R.id.ctAppNameWS, context.getResources().getColor(R.color.ctDarkvalue));
        } else {
            views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_day);
            views.setTextColor(R.id.errorWS, context.getResources().getColor(R.color.ctDarkvalue));
            views.setTextColor(R.id.ctAppNameWS, context.getResources().getColor(R.color.ctDategray));
        }
        // With the refresh button hidden, the only tap left is invisibleBtnWS, which opens the app
        // so the user can sign in.
        if (noLogin) {
            views.setTextViewText(R.id.errorWS, context.getResources().getString(R.string.login_widget_message));
            views.setViewVisibility(R.id.refreshWSBtn, View.GONE);
            views.setViewVisibility(R.id.progressBarWS, View.GONE);
        } else {
            views.setTextViewText(R.id.errorWS, context.getResources().getString(R.string.connection_error));
            views.setViewVisibility(R.id.refreshWSBtn, View.VISIBLE);
        }
        // Tapping the widget's invisible button opens MainActivity; request code 0 and flags 0, as
        // in the other views.
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.invisibleBtnWS, pendingIntent);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Marks a failed request: red refresh icon, spinner hidden, tap targets rebound. It sets no
     * text or list visibility.
     */
    private void updateUInoConnection(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ctsummary_widget);
        ComponentName thisWidget = new ComponentName(context, CTsummaryWidget.class);
        views.setImageViewResource(R.id.refreshWSBtn, R.drawable.refresh_red);
        views.setViewVisibility(R.id.refreshWSBtn, View.VISIBLE);
        views.setViewVisibility(R.id.progressBarWS, View.GONE);
        views.setImageViewResource(R.id.ctLogoWS, R.mipmap.ic_launcher);
        // Register an onClickListener
        views.setOnClickPendingIntent(R.id.refreshWSBtn, getPendingSelfIntent(context, SYNC_CLICKED));

        SharedPreferences settings = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
        Boolean night_mode = settings.getBoolean("night_mode", false);
        if (night_mode) {
            views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_night);
            views.setTextColor(R.id.ctAppNameWS, context.getResources().getColor(R.color.ctDarkvalue));
        } else {
            views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_day);
            views.setTextColor(R.id.ctAppNameWS, context.getResources().getColor(R.color.ctDategray));
        }
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.invisibleBtnWS, pendingIntent);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Parses responseWidget into totals and rows and pushes one full update to every instance. A
     * code other than 200 falls back to the login message instead.
     */
    private void updateUI(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ctsummary_widget);
        ComponentName thisWidget = new ComponentName(context, CTsummaryWidget.class);
        views.setImageViewResource(R.id.refreshWSBtn, R.drawable.refresh_blue);
        views.setImageViewResource(R.id.ctLogoWS, R.mipmap.ic_launcher);
        // Register an onClickListener
        views.setOnClickPendingIntent(R.id.refreshWSBtn, getPendingSelfIntent(context, SYNC_CLICKED));
        // Logged before parsing, so the body is recorded if the parse below fails.
        Crashlytics.log(responseWidget);
        SummaryJSON summaryJSON = gsonWS.fromJson(responseWidget, SummaryJSON.class);
        // Only the code string "200" draws data; any other code, including an error code, shows
        // the login message.
        if("200".equals(summaryJSON.getResponse_code())) {
            views.setViewVisibility(R.id.errorWS, View.GONE);
            views.setViewVisibility(R.id.progressBarWS, View.GONE);
            views.setViewVisibility(R.id.ctAppNameWS, View.GONE);
            views.setViewVisibility(R.id.refreshWSBtn, View.VISIBLE);
            views.setViewVisibility(R.id.btcPriceTitWS, View.VISIBLE);
            views.setViewVisibility(R.id.totalValueTitWS, View.VISIBLE);
            views.setViewVisibility(R.id.totalAcctValueTitWS, View.VISIBLE);
            views.setViewVisibility(R.id.btcPriceWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.totalValueWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.totalAcctValueWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.bluBarWS, View.VISIBLE);
            views.setViewVisibility(R.id.bluBarWS2, View.VISIBLE);
            views.setViewVisibility(R.id.headCoinWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headAmountWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headPrice24WSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headValueCurWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headValueBtcWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headPriceCurWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.headPriceBtcWSLbl, View.VISIBLE);
            views.setViewVisibility(R.id.summarListWS, View.VISIBLE);
            // The two price headers were just made visible with the rest, so they are set again
            // here from ctsw_isbig.
            SharedPreferences settings = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
            Boolean isBig = settings.getBoolean("ctsw_isbig", false);
            if (isBig) {
                views.setViewVisibility(R.id.headPriceCurWSLbl, View.VISIBLE);
                views.setViewVisibility(R.id.headPriceBtcWSLbl, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.headPriceCurWSLbl, View.GONE);
                views.setViewVisibility(R.id.headPriceBtcWSLbl, View.GONE);
            }
            // Used in the two header labels and in both formatters. Currency.getInstance requires
            // it to be an ISO 4217 code.
            final String curr = summaryJSON.getSummaryData().getUser_currency();
            views.setTextViewText(R.id.headPriceCurWSLbl, context.getResources().getString(R.string.price) + " " + curr);
            views.setTextViewText(R.id.headValueCurWSLbl, context.getResources().getString(R.string.value) + " " + curr);

            Boolean night_mode = settings.getBoolean("night_mode", false);
            if (night_mode) {
                views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_night);
                views.setTextColor(R.id.btcPriceTitWS, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.totalValueTitWS, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.totalAcctValueTitWS, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.btcPriceWSLbl, context.getResources().getColor(R.color.ctWhitevalue));
                views.setTextColor(R.id.totalValueWSLbl, context.getResources().getColor(R.color.ctBlue));
                views.setTextColor(R.id.totalAcctValueWSLbl, context.getResources().getColor(R.color.ctWhitevalue));
                views.setTextColor(R.id.errorWS, context.getResources().getColor(R.color.ctWhitevalue));
            } else {
                views.setImageViewResource(R.id.appwidgetS_backg, R.drawable.widget_day);
                views.setTextColor(R.id.btcPriceTitWS, context.getResources().getColor(R.color.ctDategray));
                views.setTextColor(R.id.totalValueTitWS, context.getResources().getColor(R.color.ctDategray));
                views.setTextColor(R.id.totalAcctValueTitWS, context.getResources().getColor(R.color.ctDategray));
                views.setTextColor(R.id.btcPriceWSLbl, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.totalValueWSLbl, context.getResources().getColor(R.color.ctBlue));
                views.setTextColor(R.id.totalAcctValueWSLbl, context.getResources().getColor(R.color.ctDarkvalue));
                views.setTextColor(R.id.errorWS, context.getResources().getColor(R.color.ctDarkvalue));
            }
            // frmt follows the default locale's currency pattern with the user's currency; in a US
            // locale with USD, 1234.5 becomes $1,234.50.
            NumberFormat frmt = NumberFormat.getCurrencyInstance();
            Currency currency = Currency.getInstance(curr);
            frmt.setCurrency(currency);
            String currSymbol = currency.getSymbol();
            NumberFormat nf = NumberFormat.getInstance();
            nf.setCurrency(currency);
            // nf always shows exactly four decimals, so 0.5 becomes 0.5000 with the locale's
            // decimal separator.
            nf.setMaximumFractionDigits(4);
            nf.setMinimumFractionDigits(4);

            String btc_price = frmt.format(summaryJSON.getSummaryData().getBtc_price());
            // Built as the currency value, the bullet string, the BTC amount with four decimals,
            // and the btc string, each separated by a space; the profit line below is built the
            // same way.
            String btc_value = frmt.format(summaryJSON.getSummaryData().getValue_cur()) + " "
                    + context.getResources().getString(R.string.bullet) + " "
                    + nf.format(summaryJSON.getSummaryData().getValue_btc()) + " "
                    + context.getResources().getString(R.string.btc);
            String btc_profit = frmt.format(summaryJSON.getSummaryData().getProfit_cur()) + " "
                    + context.getResources().getString(R.string.bullet) + " "
                    + nf.format(summaryJSON.getSummaryData().getProfit_btc()) + " "
                    + context.getResources().getString(R.string.btc);
            views.setTextViewText(R.id.btcPriceWSLbl, btc_price);
            views.setTextViewText(R.id.totalValueWSLbl, btc_value);
            views.setTextViewText(R.id.totalAcctValueWSLbl, btc_profit);
            // The details object is cut out of the raw text rather than read from summaryJSON;
            // without it, the else branch publishes empty lists.
            if (responseWidget.contains(",\"details\":{")) {
                // The marker is 12 characters long, so adding 11 skips the comma, the quoted key
                // and the colon, and the cut starts on the object's opening brace.
                final int details = responseWidget.indexOf(",\"details\":{") + 11;
                final int historical = responseWidget.indexOf(",\"historical\":{");
                final int pie = responseWidget.indexOf(",\"pie\":{");
                final int fiat_cur = responseWidget.indexOf(",\"fiat_cur\":{");
                final int summary = responseWidget.indexOf(",\"summary\":{");
                final int app_ver = responseWidget.indexOf(",\"app_version\":");
                // idx_summ is the start of whichever of pie, historical, fiat_cur or app_version
                // comes after details and closest to it. This is how the code finds where the
                // details object ends. A missing marker gives -1 from indexOf, so a marker only
                // counts when it lies past details. If none does, it is the last character, which
                // drops the response's closing brace.
                int idx_summ = responseWidget.length() - 1;
                if (pie > details && idx_summ > pie) idx_summ = pie;
                if (historical > details && idx_summ > historical) idx_summ = historical;
                if (fiat_cur > details && idx_summ > fiat_cur) idx_summ = fiat_cur;
                if (app_ver > details && idx_summ > app_ver) idx_summ = app_ver;
                // The end is the nearer of summary and that position. The cut text must be
                // exactly one JSON object, or the map parse below fails.
                int idx_end = 0;
                if (summary > details && idx_summ > summary) idx_end = summary;
                else idx_end = idx_summ;
                String details_JSON = responseWidget.substring(details, idx_end);
                Type mapType = new TypeToken<TreeMap<String, SummaryJSON.DetailsData>>() {
                }.getType();
                // A TreeMap keyed by the details keys, so entries are visited in key order before
                // the value sort below.
                TreeMap<String, SummaryJSON.DetailsData> details_treemap = gsonWS.fromJson(details_JSON, mapType);
                list_coin.clear();
                list_image.clear();
                list_amount.clear();
                list_valueCur.clear();
                list_valueBtc.clear();
                list_priceCur.clear();
                list_priceBtc.clear();
                list_priceChange.clear();
                list_usrCur.clear();
                for (Map.Entry<String, SummaryJSON.DetailsData> entry : details_treemap.entrySet()) {
                    String key = entry.getKey();
                    double am = details_treemap.get(key).getAmount();
                    // Coins with a zero amount get no row in any of the nine lists.
                    if (am != 0) {
                        list_coin.add(details_treemap.get(key).getCoin());
                        list_image.add(details_treemap.get(key).getImage());
                        list_amount.add(details_treemap.get(key).getAmount());
                        list_valueCur.add(details_treemap.get(key).getValue_cur());
                        list_valueBtc.add(details_treemap.get(key).getValue_btc());
                        list_priceCur.add(details_treemap.get(key).getPrice_cur());
                        list_priceBtc.add(details_treemap.get(key).getPrice_btc());
                        list_priceChange.add(details_treemap.get(key).getPrice_change());
                        list_usrCur.add(curr);
                    }
                }

                //sorting
                for (int ii = 0; ii < list_coin.size(); ii++) {
                    for (int jj = ii + 1; jj < list_coin.size(); jj++) {
                        // Each pass ii swaps in any later row worth more, so slot ii ends up
                        // holding the largest remaining value, in descending order. For example,
                        // values 5, 9, 7 become 9, 5, 7 and then 9, 7, 5.
                        if (list_valueCur.get(ii) < list_valueCur.get(jj)) {
                            // All nine lists are swapped at the same pair of indices, so each
                            // row's fields stay together.
                            Collections.swap(list_amount, ii, jj);
                            Collections.swap(list_coin, ii, jj);
                            Collections.swap(list_image, ii, jj);
                            Collections.swap(list_valueCur, ii, jj);
                            Collections.swap(list_valueBtc, ii, jj);
                            Collections.swap(list_priceCur, ii, jj);
                            Collections.swap(list_priceBtc, ii, jj);
                            Collections.swap(list_priceChange, ii, jj);
                            Collections.swap(list_usrCur, ii, jj);
                        }
                    }
                }
            // The sorted lists are handed over through the application context's setters, from
            // which the list rows are built after the notify below.
            GV globalVariable = (GV) context.getApplicationContext();
            globalVariable.setList_coin(list_coin);
            globalVariable.setList_amount(list_amount);
            globalVariable.setList_image(list_image);
            globalVariable.setList_valueCur(list_valueCur);
            globalVariable.setList_valueBtc(list_valueBtc);
            globalVariable.setList_priceCur(list_priceCur);
            globalVariable.setList_priceBtc(list_priceBtc);
            globalVariable.setList_priceChange(list_priceChange);
            globalVariable.setList_usrCur(list_usrCur);
            }
            else {
                // A reply without details publishes empty lists, so the list shows no rows instead
                // of stale ones.
                list_coin.clear();
                list_image.clear();
                list_amount.clear();
                list_valueCur.clear();
                list_valueBtc.clear();
                list_priceCur.clear();
                list_priceBtc.clear();
                list_priceChange.clear();
                list_usrCur.clear();
                GV globalVariable = (GV) context.getApplicationContext();
                globalVariable.setList_coin(list_coin);
                globalVariable.setList_amount(list_amount);
                globalVariable.setList_image(list_image);
                globalVariable.setList_valueCur(list_valueCur);
                globalVariable.setList_valueBtc(list_valueBtc);
                globalVariable.setList_priceCur(list_priceCur);
                globalVariable.setList_priceBtc(list_priceBtc);
                globalVariable.setList_priceChange(list_priceChange);
                globalVariable.setList_usrCur(list_usrCur);
            }
        // The adapter is rebound in each successful case, with or without details, before the
        // notify and the full update below.
        setRemoteAdapter(context, views);
        }
        else {
            // The login view is pushed whole, so nothing below may push over it.
            updateUInoLogin(context, true);
            return;
        }
        // This runs only after a 200 reply. The login view sets its own tap target.
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.invisibleBtnWS, pendingIntent);
        // Every instance's list is told its data changed, so the rows are rebuilt from the lists
        // just published.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.summarListWS);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Points the list view at CTSummaryWidgetService, which supplies the rows. Each full update
     * must set this again or the list loses its adapter.
     */
    private static void setRemoteAdapter(Context context, @NonNull final RemoteViews views) {

        views.setRemoteAdapter(R.id.summarListWS,
                new Intent(context, CTSummaryWidgetService.class));
    }

    /**
     * Builds a broadcast aimed at this provider class with the given action, which onReceive picks
     * up. It uses request code 0 and flags 0, so equal intents resolve to the same PendingIntent.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Starts the summary request when a session is stored, otherwise shows the login message. It
     * must run on the instance whose listeners will handle the reply.
     */
    private void loadJsonSummary(Context contextx) {
        // Kept on the instance because the listeners get no context of their own.
        this.contextx = contextx;
        SharedPreferences sharedpreferences = contextx.getSharedPreferences("CTX", Context.MODE_PRIVATE);
        final String api = sharedpreferences.getString("session", null);
        if(api != null && !"".equals(api)) {
            StringRequest stringrequest = new StringRequest(Request.Method.POST, urlWidgetS, onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {
                    // The session is passed through MD5.md5 and sent as api_key; the raw session
                    // string is not put in the request.
                    String data = MD5.md5(api);
                    Map<String, String> params = new HashMap<>();
                    params.put("api_key", data);
                    params.put("btc", "false");
                    return params;
                }
            };
            // Needs requestQueue, which onUpdate and onReceive create before calling here.
            requestQueue.add(stringrequest);
        } else {
            updateUInoLogin(contextx, true);
        }
    }


}
