/*
 * Drives a home-screen widget that shows the BTC price, account value and profit totals, and the
 * three highest-valued non-BTC coins for the stored session. onUpdate and refresh taps call
 * loadJsonSummary, which stores the Context in a field and queues a Volley POST. Refresh taps come
 * back to this provider as SYNC_CLICKED broadcasts and are held back by a pause since the last
 * reply. A successful reply is kept in responseWidget and drawn by updateUI, which parses it with
 * the Gson the caller built and slices the fiat_cur and details objects out of the raw text;
 * failures and missing sessions draw updateUInoConnection or updateUInoLogin instead.
 * onAppWidgetOptionsChanged stores a size class as ctlw_isbig and ctlw_issmall in the "CT"
 * preferences, next to night_mode, and that class decides which of two row sets (ids with and
 * without the m suffix) or only the totals are visible.
 */
package layout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import info.torsarex.torsarex.GV;
import info.torsarex.torsarex.MD5;
import info.torsarex.torsarex.MainActivity;
import info.torsarex.torsarex.R;
import info.torsarex.torsarex.SummaryJSON;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of App Widget functionality.
 */
public class CTWidget extends AppWidgetProvider {
    /**
     * This list and the three below are parallel: index i in each describes the same coin. The
     * details loop in updateUI fills them together and its sort swaps them together, so any new
     * per-coin list must be appended and swapped at the same two points or the indices drift
     * apart.
     */
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<Double> list_priceCur = new ArrayList<>();
    private ArrayList<Double> list_valueCur = new ArrayList<>();
    /**
     * Holds the keys of the reply's fiat_cur object. A details entry whose coin name appears here
     * is left out of the four coin lists, so such entries never take one of the three coin slots.
     */
    private ArrayList<String> list_fiat = new ArrayList<>();

    /**
     * Reassigned before every Glide icon load in updateUI and once in onUpdate. Each load keeps
     * its own target object, so this field refers only to the most recently built one.
     */
    private AppWidgetTarget appWidgetTarget;
    /**
     * Set by loadJsonSummary just before a request is queued. The two reply listeners get no
     * Context from Volley and read this field instead, so any new path that queues a request must
     * set it first.
     */
    private Context context;
    /**
     * Static so that one Volley queue serves every provider instance. It is created lazily in
     * onUpdate and onReceive, and loadJsonSummary relies on one of them having run first.
     */
    private static RequestQueue requestQueue;
    /**
     * Built per instance in onUpdate and onReceive. updateUI uses it for the whole reply and for
     * both map slices, so it must exist on the instance whose listener receives the reply.
     */
    private Gson gsonW;
    /**
     * Raw body of the last successful reply on this instance. updateUI reads it twice: once whole
     * through Gson, and once by text search for the fiat_cur and details objects.
     */
    private String responseWidget = "";
    /**
     * Written by every view-building method and by onAppWidgetOptionsChanged. updateUI sets it
     * true on a 200 code just before its size branch reads it.
     */
    Boolean loggedIn = false;
    /**
     * Endpoint for the form POST built in loadJsonSummary.
     */
    private final static String urlWidget = "https://widget-backend.example/app/android/v4/android.php";
    /**
     * Action string of the refresh tap broadcast. getPendingSelfIntent stamps it on the intent and
     * onReceive compares against it, so both sides must use this constant.
     */
    private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";

    /**
     * Pushes the bare layout with no text, colour, visibility or tap settings. Because it is a
     * full update, the instance then shows only what the layout file declares.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ctwidget);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Runs for the system's widget updates. It styles one RemoteViews for night or day mode and
     * pushes it as a partial update to every placed instance of this provider. It then requests
     * fresh data, or shows the login prompt when no session is stored. Nothing at all is pushed
     * when no instance is placed.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ComponentName thisWidget = new ComponentName(context, CTWidget.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.ctwidget);
        appWidgetTarget = new AppWidgetTarget(context, remoteViews, R.id.iconTop1, appWidgetIds);
        // The refresh button sends a SYNC_CLICKED broadcast back to this provider; onReceive
        // handles it and applies the reload pause.
        remoteViews.setOnClickPendingIntent(R.id.refreshWBtn, getPendingSelfIntent(context, SYNC_CLICKED));

        // Uses the manager's own list for this provider rather than the appWidgetIds argument, so
        // every placed instance is restyled even when the system asked about only some of them.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if(allWidgetIds.length > 0)
        {
            // Built on the application context, so the static queue is not tied to the context of
            // one broadcast.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            final GsonBuilder builder = new GsonBuilder();
            // The pattern applies only to Date fields of the parsed classes. setLenient makes Gson
            // accept JSON that strict parsing rejects, such as unquoted names or single-quoted
            // strings.
            builder.setDateFormat("M/d/yy hh:mm a");
            gsonW = builder.setLenient().create();
            // Hides the spinner and shows refresh, the reverse of what onReceive pushes while a
            // tap-triggered request is in flight.
            remoteViews.setViewVisibility(R.id.progressBarW, View.GONE);
            remoteViews.setViewVisibility(R.id.refreshWBtn, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.ctLogoW,R.mipmap.ic_launcher);


            //loading colors

            Boolean isNightModeOn = context.getSharedPreferences("CT", Context.MODE_PRIVATE).getBoolean("night_mode", false);
            // Day and night blocks colour the same view ids, and updateUI repeats both blocks. A
            // view added to the layout needs a line in all four places, or it keeps its previous
            // colour when the mode changes.
            if (isNightModeOn) {

                remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_night);
                remoteViews.setTextColor(R.id.totCoinsValTitW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totAcctValTitW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totCoinsValW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.totCoinsValBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.totAcctValW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.totAcctValBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop1,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop2,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop3,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop1,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop2,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop3,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinBtcWm,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop1m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop2m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop3m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceBtcWm,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop1m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop2m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop3m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.errorW,context.getResources().getColor(R.color.ctWhitevalue));


            } else {
                remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_day);
                remoteViews.setTextColor(R.id.totCoinsValTitW,context.getResources().getColor(R.color.ctDategray));
                remoteViews.setTextColor(R.id.totAcctValTitW,context.getResources().getColor(R.color.ctDategray));
                remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDategray));
                remoteViews.setTextColor(R.id.totCoinsValW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totCoinsValBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totAcctValW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totAcctValBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop1,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop2,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop3,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop1,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop2,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop3,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinBtcWm,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop1m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop2m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop3m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceBtcWm,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop1m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop2m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop3m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.errorW,context.getResources().getColor(R.color.ctDarkvalue));
            }


            // The session lives in the "CTX" preferences file, separate from "CT", which holds
            // display settings. A null or empty value means no session, and the login prompt is
            // shown.
            String sessionKey = context.getSharedPreferences("CTX", Context.MODE_PRIVATE).getString("session", null);

            // A partial update, so the values last shown stay until the reply redraws them.
            appWidgetManager.partiallyUpdateAppWidget(allWidgetIds, remoteViews);
            // This only queues the request. The reply arrives later through onPostsLoaded or
            // onPostsError, and each of them draws the widget again.
            if (sessionKey != null && !"".equals(sessionKey)) {
                loadJsonSummary(context);
            } else {
                // updateUInoLogin sends a full update, which replaces the partial one just pushed.
                updateUInoLogin(context, true);
            }


        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate,
        // onAppWidgetOptionsChanged and the other callbacks, so they still run; the custom action
        // is checked afterwards.
        super.onReceive(context, intent);
        if(SYNC_CLICKED.equals(intent.getAction())) {
            // Elapsed time since the last successful reply, in whatever unit getLastUpdate uses;
            // both values pass through Double, so the subtraction and the comparison are floating
            // point. Example: now 1,000,000, last update 995,000 and a pause of 10,000 give 5,000,
            // which is not greater than the pause, so the tap does nothing.
            Double miliPassed = Double.valueOf(System.currentTimeMillis()) - Double.valueOf(((GV)context.getApplicationContext()).getLastUpdate());
            Double reloadPauseInMilisec = Double.valueOf(((GV)context.getApplicationContext()).getReloadPause());

            // The comparison is strict, so a tap exactly one pause after the last reply is ignored
            // too. Only onPostsLoaded stamps the time, so a failed request does not start a new
            // pause.
            if (miliPassed > reloadPauseInMilisec) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Covers every placed instance of this provider, matching the instances that the
                // reply handlers update.
                ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CTWidget.class.getName());
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ctwidget);
                // The provider instance is not kept between broadcasts. The parser must therefore
                // be built on this instance before loadJsonSummary, whose callbacks use it; the
                // queue is created once and shared by every instance.
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                final GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("M/d/yy hh:mm a");
                gsonW = builder.setLenient().create();
                // While the request runs the spinner replaces the refresh button, so the button
                // cannot be tapped again until a reply handler pushes a new view.
                remoteViews.setViewVisibility(R.id.progressBarW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.refreshWBtn, View.GONE);
                //query data
                loadJsonSummary(context);
                // Volley delivers replies on the main thread, which is running this broadcast, so
                // this spinner view reaches the widget before any reply's view replaces it.
                appWidgetManager.updateAppWidget(thisAppWidget, remoteViews);

            }
        }

    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Shows the message state. It hides every total, row and icon view, fills errorW according to
     * loginRequired and the size flag, and pushes a full update to every instance. A login message
     * also hides the refresh button, leaving only the tap area that opens MainActivity; a
     * connection message keeps refresh visible.
     */
    private void updateUInoLogin(Context context, Boolean loginRequired) {
        loggedIn = false;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ctwidget);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CTWidget.class.getName());

        // The blue icon replaces the red one that updateUInoConnection sets after a failed
        // request.
        remoteViews.setImageViewResource(R.id.refreshWBtn, R.drawable.refresh_blue);
        remoteViews.setImageViewResource(R.id.ctLogoW,R.mipmap.ic_launcher);

        // Re-attached on every push because a full update replaces the click actions the widget
        // had before.
        remoteViews.setOnClickPendingIntent(R.id.refreshWBtn, getPendingSelfIntent(context, SYNC_CLICKED));
        SharedPreferences sharedPreferences = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
        remoteViews.setViewVisibility(R.id.errorW, View.VISIBLE);
        // Defaults to false here, while updateUI reads the same key with a default of true; the
        // two differ only until onAppWidgetOptionsChanged has stored a value.
        Boolean isBig = sharedPreferences.getBoolean("ctlw_isbig", false);
        remoteViews.setViewVisibility(R.id.progressBarW, View.GONE);
        remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.GONE);
        remoteViews.setViewVisibility(R.id.totAcctValTitW, View.GONE);
        remoteViews.setViewVisibility(R.id.totCoinsValW, View.GONE);
        remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.GONE);
        remoteViews.setViewVisibility(R.id.totAcctValW, View.GONE);
        remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.GONE);
        remoteViews.setViewVisibility(R.id.btcIconW, View.GONE);
        remoteViews.setViewVisibility(R.id.coinBtcW, View.GONE);
        remoteViews.setViewVisibility(R.id.coinTop1, View.GONE);
        remoteViews.setViewVisibility(R.id.coinTop2, View.GONE);
        remoteViews.setViewVisibility(R.id.coinTop3, View.GONE);
        remoteViews.setViewVisibility(R.id.priceBtcW, View.GONE);
        remoteViews.setViewVisibility(R.id.priceTop1, View.GONE);
        remoteViews.setViewVisibility(R.id.priceTop2, View.GONE);
        remoteViews.setViewVisibility(R.id.priceTop3, View.GONE);
        remoteViews.setViewVisibility(R.id.iconTop1, View.GONE);
        remoteViews.setViewVisibility(R.id.iconTop2, View.GONE);
        remoteViews.setViewVisibility(R.id.iconTop3, View.GONE);
        remoteViews.setViewVisibility(R.id.btcIconWm, View.GONE);
        remoteViews.setViewVisibility(R.id.iconTop1m, View.GONE);
        remoteViews.setViewVisibility(R.id.iconTop2m, View.GONE);
        remoteViews.setViewVisibility(R.id.iconTop3m, View.GONE);
        remoteViews.setViewVisibility(R.id.coinBtcWm, View.GONE);
        remoteViews.setViewVisibility(R.id.coinTop1m, View.GONE);
        remoteViews.setViewVisibility(R.id.coinTop2m, View.GONE);
        remoteViews.setViewVisibility(R.id.coinTop3m, View.GONE);
        remoteViews.setViewVisibility(R.id.priceBtcWm, View.GONE);
        remoteViews.setViewVisibility(R.id.priceTop1m, View.GONE);
        remoteViews.setViewVisibility(R.id.priceTop2m, View.GONE);
        remoteViews.setViewVisibility(R.id.priceTop3m, View.GONE);
        Boolean isNightModeOn = sharedPreferences.getBoolean("night_mode", false);
        // Only errorW and the app name are coloured here, because every other text view is hidden
        // in this state.
        if (isNightModeOn) {

            remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_night);
            remoteViews.setTextColor(R.id.errorW,context.getResources().getColor(R.color.ctWhitevalue));
            remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDarkvalue));
        } else {
            remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_day);
            remoteViews.setTextColor(R.id.errorW,context.getResources().getColor(R.color.ctDarkvalue));
            remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDategray));
        }
        // Four possible messages: login_widget_message or login when loginRequired is true,
        // connection_error or retry otherwise, with the first of each pair used for the big size.
        if (loginRequired) {
            if (isBig) {
                remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login_widget_message));
                remoteViews.setViewVisibility(R.id.refreshWBtn, View.GONE);
            } else {
                remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login));
                remoteViews.setViewVisibility(R.id.refreshWBtn, View.GONE);
            }
        } else {
            if (isBig) {

                remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.connection_error));
                remoteViews.setViewVisibility(R.id.refreshWBtn, View.VISIBLE);
            } else {
                remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.retry));
                remoteViews.setViewVisibility(R.id.refreshWBtn, View.VISIBLE);
            }
        }

        // Every full push adds this tap area opening MainActivity. A full update that left it out
        // would leave the area with no click action.
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.invisibleBtnW, pendingIntent);
        appWidgetManager.updateAppWidget(thisAppWidget, remoteViews);
    }

    /**
     * Shows the network-failure state after onPostsError: a red refresh icon with the spinner
     * hidden, the background for the current mode and the tap area. Unlike updateUInoLogin, it
     * sets no visibility or text on the totals, rows or errorW.
     */
    private void updateUInoConnection(Context context) {
        loggedIn = false;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ctwidget);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CTWidget.class.getName());

        remoteViews.setViewVisibility(R.id.refreshWBtn, View.VISIBLE);
        remoteViews.setImageViewResource(R.id.refreshWBtn, R.drawable.refresh_red);

        remoteViews.setViewVisibility(R.id.progressBarW, View.GONE);
        remoteViews.setImageViewResource(R.id.ctLogoW,R.mipmap.ic_launcher);

        // Keeps the refresh tap working so the user can retry; the pause in onReceive still
        // applies, but this failure did not reset it.
        remoteViews.setOnClickPendingIntent(R.id.refreshWBtn, getPendingSelfIntent(context, SYNC_CLICKED));

        // Only the background and the app name are coloured for the mode here; the other views
        // take whatever the layout gives them.
        Boolean isNightModeOn = context.getSharedPreferences("CT", Context.MODE_PRIVATE).getBoolean("night_mode", false);
        if (isNightModeOn) {

            remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_night);
            remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDarkvalue));
        } else {
            remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_day);
            remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDategray));

        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.invisibleBtnW, pendingIntent);


        appWidgetManager.updateAppWidget(thisAppWidget, remoteViews);
    }

    /**
     * Draws a successful reply from responseWidget. With a response_code of "200" it sets
     * visibility by size class, colours, the formatted BTC price and totals, and the top three
     * non-BTC coins, then pushes all of it as one full update. Any other code hands over to
     * updateUInoLogin. Icons with a remote image arrive later, through Glide targets that push
     * this same RemoteViews again.
     */
    private void updateUI(Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ctwidget);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CTWidget.class.getName());
        // Blue icon and the refresh tap are set on every success, undoing the red icon from a
        // failed attempt.
        remoteViews.setImageViewResource(R.id.refreshWBtn, R.drawable.refresh_blue);
        remoteViews.setImageViewResource(R.id.ctLogoW,R.mipmap.ic_launcher);

        remoteViews.setOnClickPendingIntent(R.id.refreshWBtn, getPendingSelfIntent(context, SYNC_CLICKED));


        //start parser
        Crashlytics.log(responseWidget);
        // A body that Gson cannot parse as JSON throws from here, before any view is pushed.
        SummaryJSON summaryJSONresp = gsonW.fromJson(responseWidget, SummaryJSON.class);
        Log.i(CTWidget.class.getSimpleName(), summaryJSONresp.getResponse_code());
        // The code is compared as text; any value other than "200" leads to the login view.
        if ("200".equals(summaryJSONresp.getResponse_code())) {
            loggedIn = true;
            //passed authentication
            remoteViews.setViewVisibility(R.id.errorW, View.GONE);
            // Spinner off and refresh on, which ends a tap-triggered refresh.
            remoteViews.setViewVisibility(R.id.progressBarW, View.GONE);
            remoteViews.setViewVisibility(R.id.refreshWBtn, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.totAcctValTitW, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.totCoinsValW, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.totAcctValW, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.VISIBLE);
            SharedPreferences sharedPreferences = context.getSharedPreferences("CT", Context.MODE_PRIVATE);

            // Default true here, so until onAppWidgetOptionsChanged stores a size, a successful
            // reply is drawn with the big row set.
            Boolean isBig = sharedPreferences.getBoolean("ctlw_isbig", true);
            Boolean isSmall = sharedPreferences.getBoolean("ctlw_issmall", false);
            Log.d("is big", String.valueOf(isBig));
            // Three size classes: big shows the rows without the m suffix, small shows only the
            // totals, and the remaining class shows the m rows. loggedIn was set true just above,
            // so the inner check always passes on this path.
            if (isBig) {
                if (loggedIn) {
                    remoteViews.setViewVisibility(R.id.btcIconW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.iconTop1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.iconTop2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.iconTop3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinBtcW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinTop1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinTop2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinTop3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceBtcW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceTop1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceTop2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceTop3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.btcIconWm, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop1m, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop2m, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop3m, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinBtcWm, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop1m, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop2m, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop3m, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceBtcWm, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop1m, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop2m, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop3m, View.GONE);
                    remoteViews.setViewVisibility(R.id.ctAppNameW, View.VISIBLE);

                    remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totAcctValTitW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totCoinsValW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totAcctValW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.VISIBLE);


                    remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login_widget_message));
                }
            } else {
                // ctAppNameW is set VISIBLE and then GONE further down in this same block.
                // RemoteViews applies its actions in order, so in the small class the name ends up
                // hidden.
                if (isSmall) {
                    remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totAcctValTitW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totCoinsValW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totAcctValW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.ctAppNameW, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.btcIconW, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop1, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop2, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop3, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinBtcW, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop1, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop2, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop3, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceBtcW, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop1, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop2, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop3, View.GONE);
                    remoteViews.setViewVisibility(R.id.ctAppNameW, View.GONE);
                    remoteViews.setViewVisibility(R.id.btcIconWm, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop1m, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop2m, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop3m, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinBtcWm, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop1m, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop2m, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop3m, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceBtcWm, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop1m, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop2m, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop3m, View.GONE);
                    remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login));
                } else {
                    remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.GONE);
                    remoteViews.setViewVisibility(R.id.totAcctValTitW, View.GONE);
                    remoteViews.setViewVisibility(R.id.totCoinsValW, View.GONE);
                    remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.GONE);
                    remoteViews.setViewVisibility(R.id.totAcctValW, View.GONE);
                    remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.GONE);
                    remoteViews.setViewVisibility(R.id.ctAppNameW, View.GONE);
                    remoteViews.setViewVisibility(R.id.btcIconW, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop1, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop2, View.GONE);
                    remoteViews.setViewVisibility(R.id.iconTop3, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinBtcW, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop1, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop2, View.GONE);
                    remoteViews.setViewVisibility(R.id.coinTop3, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceBtcW, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop1, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop2, View.GONE);
                    remoteViews.setViewVisibility(R.id.priceTop3, View.GONE);
                    remoteViews.setViewVisibility(R.id.btcIconWm, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.iconTop1m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.iconTop2m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.iconTop3m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinBtcWm, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinTop1m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinTop2m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.coinTop3m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceBtcWm, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceTop1m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceTop2m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.priceTop3m, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.ctAppNameW, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login));
                }
            }

            // Same colour sets as in onUpdate, except errorW, which is hidden on this path.
            Boolean isNightModeOn = sharedPreferences.getBoolean("night_mode", false);
            if (isNightModeOn) {

                remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_night);
                remoteViews.setTextColor(R.id.totCoinsValTitW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totAcctValTitW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totCoinsValW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.totCoinsValBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.totAcctValW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.totAcctValBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop1,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop2,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop3,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceBtcW,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop1,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop2,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop3,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinBtcWm,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop1m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop2m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.coinTop3m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceBtcWm,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop1m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop2m,context.getResources().getColor(R.color.ctWhitevalue));
                remoteViews.setTextColor(R.id.priceTop3m,context.getResources().getColor(R.color.ctWhitevalue));
            } else {
                remoteViews.setImageViewResource(R.id.appwidget_backg, R.drawable.widget_day);
                remoteViews.setTextColor(R.id.totCoinsValTitW,context.getResources().getColor(R.color.ctDategray));
                remoteViews.setTextColor(R.id.totAcctValTitW,context.getResources().getColor(R.color.ctDategray));
                remoteViews.setTextColor(R.id.ctAppNameW,context.getResources().getColor(R.color.ctDategray));
                remoteViews.setTextColor(R.id.totCoinsValW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totCoinsValBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totAcctValW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.totAcctValBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop1,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop2,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop3,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceBtcW,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop1,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop2,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop3,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinBtcWm,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop1m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop2m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.coinTop3m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceBtcWm,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop1m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop2m,context.getResources().getColor(R.color.ctDarkvalue));
                remoteViews.setTextColor(R.id.priceTop3m,context.getResources().getColor(R.color.ctDarkvalue));
            }


            //coin icons
            remoteViews.setImageViewResource(R.id.btcIconW, R.drawable.btc);
            // Placeholders come first. The slot code below replaces them with a Glide bitmap or
            // the nada image, or leaves them when a coin has no image flag or the details list is
            // empty.
            remoteViews.setImageViewResource(R.id.iconTop1, R.drawable.no_coinicon);
            remoteViews.setImageViewResource(R.id.iconTop2, R.drawable.no_coinicon);
            remoteViews.setImageViewResource(R.id.iconTop3, R.drawable.no_coinicon);
            remoteViews.setImageViewResource(R.id.btcIconWm, R.drawable.btc);
            remoteViews.setImageViewResource(R.id.iconTop1m, R.drawable.no_coinicon);
            remoteViews.setImageViewResource(R.id.iconTop2m, R.drawable.no_coinicon);
            remoteViews.setImageViewResource(R.id.iconTop3m, R.drawable.no_coinicon);


            // Titles are set from resources on each push, since a full update does not keep
            // earlier texts.
            remoteViews.setTextViewText(R.id.totCoinsValTitW, context.getResources().getString(R.string.tit_tot_value_all_coins));
            remoteViews.setTextViewText(R.id.totAcctValTitW, context.getResources().getString(R.string.tit_tot_acct_coins));

            // Currency.getInstance throws for null and for any string that is not an ISO 4217
            // code, so user_currency must hold such a code for the widget to draw at all.
            String fiatDef = summaryJSONresp.getSummaryData().getUser_currency();
            // A full currency format for the device's default locale, switched to the user's
            // currency. It is used for the BTC price, both fiat totals and the coin prices.
            NumberFormat fiatDefFormat = NumberFormat.getCurrencyInstance();
            Currency fiatDefCurrency = java.util.Currency.getInstance(fiatDef);
            fiatDefFormat.setCurrency(fiatDefCurrency);
            String symbol = fiatDefCurrency.getSymbol();
            // A plain number format with exactly four decimals for the BTC amounts, which get the
            // btc string appended instead of a currency sign. Example in an English locale:
            // 1234.56789 gives "1,234.5679", followed by a space and the btc text.
            NumberFormat fiatDefFormatShort = NumberFormat.getInstance();
            fiatDefFormatShort.setCurrency(fiatDefCurrency);
            fiatDefFormatShort.setMaximumFractionDigits(4);
            fiatDefFormatShort.setMinimumFractionDigits(4);

            String priceBtcOut = (fiatDefFormat.format(summaryJSONresp.getSummaryData().getBtc_price()));
            String priceTotCoinOut = (fiatDefFormat.format(summaryJSONresp.getSummaryData().getValue_cur()));
            String profitTotCoinOut = (fiatDefFormat.format(summaryJSONresp.getSummaryData().getProfit_cur()));
            String priceTotCoinBtcOut = (fiatDefFormatShort.format(summaryJSONresp.getSummaryData().getValue_btc())) + " " + context.getResources().getString(R.string.btc);
            String profitTotCoinBtcOut = (fiatDefFormatShort.format(summaryJSONresp.getSummaryData().getProfit_btc())) + " " + context.getResources().getString(R.string.btc);


            // Every value is written into both row sets, so onAppWidgetOptionsChanged can switch
            // between them by visibility alone, without a new reply.
            remoteViews.setTextViewText(R.id.priceBtcW, (priceBtcOut));
            remoteViews.setTextViewText(R.id.priceBtcWm, (priceBtcOut));

            remoteViews.setTextViewText(R.id.totCoinsValW, priceTotCoinOut);
            remoteViews.setTextViewText(R.id.totAcctValW, profitTotCoinOut);
            remoteViews.setTextViewText(R.id.totCoinsValBtcW, priceTotCoinBtcOut);
            remoteViews.setTextViewText(R.id.totAcctValBtcW, profitTotCoinBtcOut);


            //parse fiat currencies (excluded from the coin list below)
            if (responseWidget.contains(",\"fiat_cur\":{")) {
                // The fiat_cur object is cut out of the raw text. The start is the comma before
                // its key and the end is the comma before the key that follows. details is the
                // first guess, or app_version when details is absent; then pie, historical,
                // summary and app_version each replace the end when they lie after the start and
                // before the current end, so the nearest following key wins.
                int parsingStartIndex = responseWidget.indexOf(",\"fiat_cur\":{");
                int parsingEndIndex = responseWidget.indexOf(",\"details\":{");
                parsingEndIndex = parsingEndIndex == -1 ? responseWidget.indexOf(",\"app_version\":") : parsingEndIndex;
                int pieIndex = responseWidget.indexOf(",\"pie\":{");
                int historicalIndex = responseWidget.indexOf(",\"historical\":{");
                int summaryIndex = responseWidget.indexOf(",\"summary\":{");
                int appVersionIndex = responseWidget.indexOf(",\"app_version\":");
                int parsingEndAbsoluteEnd = responseWidget.length() - 1;

                parsingEndIndex = (pieIndex > parsingStartIndex && parsingEndIndex > pieIndex) ? pieIndex : parsingEndIndex;
                parsingEndIndex = historicalIndex > parsingStartIndex && parsingEndIndex > historicalIndex ? historicalIndex : parsingEndIndex;
                parsingEndIndex = summaryIndex > parsingStartIndex && parsingEndIndex > summaryIndex ? summaryIndex : parsingEndIndex;
                parsingEndIndex = appVersionIndex > parsingStartIndex && parsingEndIndex > appVersionIndex ? appVersionIndex : parsingEndIndex;

                // If the end still lies before the start, for example because indexOf returned -1,
                // the slice runs to length - 1, which drops only the reply's final closing brace.
                parsingEndIndex = parsingStartIndex > parsingEndIndex ? parsingEndAbsoluteEnd : parsingEndIndex;

                // The marker ,"fiat_cur":{ is 13 characters long, so start + 12 lands on its
                // opening brace. Example: ...,"fiat_cur":{"USD":1,"EUR":2},"details":{... yields
                // {"USD":1,"EUR":2}, which parses into the keys EUR and USD.
                String fiatResponseInput = responseWidget.substring(parsingStartIndex + 12, parsingEndIndex);

                Type mapType = new TypeToken<TreeMap<String, Integer>>() {
                }.getType();
                TreeMap<String, Integer> jsonMapObj = gsonW.fromJson(fiatResponseInput, mapType);

                // Only the keys are kept; the Integer values are not used. list_fiat is cleared
                // only inside this block, so a reply without fiat_cur leaves the names from this
                // instance's previous reply in place.
                list_fiat.clear();
                for (Map.Entry<String, Integer> entry : jsonMapObj.entrySet()) {
                    String mKey = entry.getKey();
                    list_fiat.add(mKey);
                }


            }

            //parse details
            if (responseWidget.contains(",\"details\":{")) {
                // The marker ,"details":{ is 12 characters long, so adding 11 puts the start on
                // its opening brace. The slice is therefore the details object itself, and its
                // values parse into DetailsData.
                int parsingStartIndex = responseWidget.indexOf(",\"details\":{") + 11;
                int parsingEndIndex = responseWidget.indexOf(",\"historical\":{");
                int pieIndex = responseWidget.indexOf(",\"pie\":{");
                int fiatCurIndex = responseWidget.indexOf(",\"fiat_cur\":{");
                int summaryIndex = responseWidget.indexOf(",\"summary\":{");
                int appVersionIndex = responseWidget.indexOf(",\"app_version\":");
                int parsingEndAbsoluteEnd = responseWidget.length() - 1;
                // "historical" counts only when it follows the start; else the slice runs to
                // length - 1 unless a candidate below follows the start.
                parsingEndIndex = parsingEndIndex > parsingStartIndex ? parsingEndIndex : parsingEndAbsoluteEnd;
                // As in the fiat block, a candidate shortens the slice only when it lies after the
                // start and before the current end, so the nearest following key wins.
                parsingEndIndex = (pieIndex > parsingStartIndex && parsingEndIndex > pieIndex) ? pieIndex : parsingEndIndex;
                parsingEndIndex = (fiatCurIndex > parsingStartIndex && parsingEndIndex > fiatCurIndex) ? fiatCurIndex : parsingEndIndex;
                parsingEndIndex = (summaryIndex > parsingStartIndex && parsingEndIndex > summaryIndex) ? summaryIndex : parsingEndIndex;
                parsingEndIndex = (appVersionIndex > parsingStartIndex && parsingEndIndex > appVersionIndex) ? appVersionIndex : parsingEndIndex;
                // Example: ...,"details":{"a":{...},"b":{...}},"pie":{... gives the text from the
                // brace after details up to the comma before pie.
                String detailsResponseInput = responseWidget.substring(parsingStartIndex, parsingEndIndex);


                // The keys of details are used only to walk the map. TreeMap orders them as
                // strings (if they are numbers written as text, "10" comes before "2"), and that
                // order is the starting order for the sort below.
                Type mapType = new TypeToken<TreeMap<String, SummaryJSON.DetailsData>>() {
                }.getType();
                TreeMap<String, SummaryJSON.DetailsData> jsonMapObj = gsonW.fromJson(detailsResponseInput, mapType);

                // All four lists are cleared together so that their indices stay aligned with one
                // another.
                list_coin.clear();
                list_image.clear();
                list_priceCur.clear();
                list_valueCur.clear();

                for (Map.Entry<String, SummaryJSON.DetailsData> entry : jsonMapObj.entrySet()) {
                    String mKey = entry.getKey();

                    // Skips coins whose name is a fiat_cur key. The check is an exact string
                    // match, so the case must agree between the two objects.
                    if (!list_fiat.contains(jsonMapObj.get(mKey).getCoin())) {
                        list_coin.add(jsonMapObj.get(mKey).getCoin());

                        list_image.add(jsonMapObj.get(mKey).getImage());
                        list_priceCur.add(jsonMapObj.get(mKey).getPrice_cur());
                        list_valueCur.add(jsonMapObj.get(mKey).getValue_cur());
                    }


                }
                // sort coins by value, highest first
                for (int i = 0; i < list_coin.size(); i++) {
                    for (int j = i + 1; j < list_coin.size(); j++) {
                        // Each pass moves the largest remaining value to index i and swaps all
                        // four lists at once. Example: values 5, 20, 10 become 20, 5, 10 after i =
                        // 0 and 20, 10, 5 after i = 1. The comparison unboxes the Doubles, so a
                        // coin without value_cur throws here.
                        if (list_valueCur.get(i) < list_valueCur.get(j)) {
                            Collections.swap(list_coin, i, j);
                            Collections.swap(list_image, i, j);
                            Collections.swap(list_valueCur, i, j);
                            Collections.swap(list_priceCur, i, j);
                        }
                    }
                }

                // With an empty list the three slots are not touched and keep the layout text and
                // the no_coinicon set above. BTC has its own row, so the slots skip it: listStart
                // steps over it here and again before slots two and three. Example: BTC, ETH, LTC,
                // XRP fill the slots with ETH, LTC, XRP; ETH, BTC, LTC give ETH, LTC and a blank
                // third slot.
                if (list_coin.size() > 0) {
                    int listStart = 0;
                    if ("btc".equals(list_coin.get(0).toLowerCase())) {
                        listStart = 1;
                    }

                    // When the list holds only BTC, this fails and slot one is blanked with empty
                    // text and the nada image.
                    if (list_coin.size() > listStart) {
                        remoteViews.setTextViewText(R.id.coinTop1, list_coin.get(listStart));
                        remoteViews.setTextViewText(R.id.priceTop1, (fiatDefFormat.format(list_priceCur.get(listStart))));
                        remoteViews.setTextViewText(R.id.coinTop1m, list_coin.get(listStart));
                        remoteViews.setTextViewText(R.id.priceTop1m, (fiatDefFormat.format(list_priceCur.get(listStart))));


                        // The icon address is built from the lowercased coin name and is used only
                        // when the coin's image flag is 1.
                        String urlString = "https://coin-images.example/img/coins/ios/" + list_coin.get(listStart).toLowerCase() + ".png";

                        // Each load gets its own AppWidgetTarget, one per view id, both bound to
                        // this RemoteViews. When Glide finishes, the target sets the bitmap on
                        // that view and pushes the RemoteViews to the given ids, which happens
                        // after the full update at the end of this method. The id check avoids
                        // building a target for an empty id array.
                        if (list_image.get(listStart) == 1) {
                            if (appWidgetManager.getAppWidgetIds(thisAppWidget).length > 0) {
                                appWidgetTarget = new AppWidgetTarget(context, remoteViews, R.id.iconTop1, appWidgetManager.getAppWidgetIds(thisAppWidget));
                                Glide
                                        .with(context)
                                        .load(urlString)
                                        .asBitmap()
                                        .into(appWidgetTarget);
                                appWidgetTarget = new AppWidgetTarget(context, remoteViews, R.id.iconTop1m, appWidgetManager.getAppWidgetIds(thisAppWidget));
                                Glide
                                        .with(context)
                                        .load(urlString)
                                        .asBitmap()
                                        .into(appWidgetTarget);
                            }
                        } else {
                            // A coin without an image flag of 1 shows the generic icon in both row
                            // sets.
                            remoteViews.setImageViewResource(R.id.iconTop1, R.drawable.no_coinicon);
                            remoteViews.setImageViewResource(R.id.iconTop1m, R.drawable.no_coinicon);
                        }

                    } else {
                        remoteViews.setTextViewText(R.id.coinTop1, "");
                        remoteViews.setTextViewText(R.id.priceTop1, "");
                        remoteViews.setImageViewResource(R.id.iconTop1, R.drawable.nada);
                        remoteViews.setTextViewText(R.id.coinTop1m, "");
                        remoteViews.setTextViewText(R.id.priceTop1m, "");
                        remoteViews.setImageViewResource(R.id.iconTop1m, R.drawable.nada);
                    }
                    // listStart now points one past slot one's index, whether or not slot one was
                    // filled.
                    listStart++;
                    if (list_coin.size() > listStart) {
                        // Skips BTC if it sits next in the order, for instance when it ranked
                        // second by value.
                        if ("btc".equals(list_coin.get(listStart).toLowerCase())) {
                            listStart++;
                        }
                        if (list_coin.size() > listStart) {
                            remoteViews.setTextViewText(R.id.coinTop2, list_coin.get(listStart));
                            remoteViews.setTextViewText(R.id.priceTop2, (fiatDefFormat.format(list_priceCur.get(listStart))));
                            remoteViews.setTextViewText(R.id.coinTop2m, list_coin.get(listStart));
                            remoteViews.setTextViewText(R.id.priceTop2m, (fiatDefFormat.format(list_priceCur.get(listStart))));
                            String urlString = "https://coin-images.example/img/coins/ios/" + list_coin.get(listStart).toLowerCase() + ".png";

                            // Same image rule as slot one: only a flag of 1 triggers the two Glide
                            // loads.
                            if (list_image.get(listStart) == 1) {
                                if (appWidgetManager.getAppWidgetIds(thisAppWidget).length > 0) {
                                    appWidgetTarget = new AppWidgetTarget(context, remoteViews, R.id.iconTop2, appWidgetManager.getAppWidgetIds(thisAppWidget));
                                    Glide
                                            .with(context)
                                            .load(urlString)
                                            .asBitmap()
                                            .into(appWidgetTarget);
                                    appWidgetTarget = new AppWidgetTarget(context, remoteViews, R.id.iconTop2m, appWidgetManager.getAppWidgetIds(thisAppWidget));
                                    Glide
                                            .with(context)
                                            .load(urlString)
                                            .asBitmap()
                                            .into(appWidgetTarget);
                                }
                            } else {
                                remoteViews.setImageViewResource(R.id.iconTop2, R.drawable.no_coinicon);
                                remoteViews.setImageViewResource(R.id.iconTop2m, R.drawable.no_coinicon);
                            }

                        } else {
                            // Blanked here when skipping BTC left no coin for slot two.
                            remoteViews.setTextViewText(R.id.coinTop2, "");
                            remoteViews.setTextViewText(R.id.priceTop2, "");

                            remoteViews.setImageViewResource(R.id.iconTop2, R.drawable.nada);
                            remoteViews.setTextViewText(R.id.coinTop2m, "");
                            remoteViews.setTextViewText(R.id.priceTop2m, "");

                            remoteViews.setImageViewResource(R.id.iconTop2m, R.drawable.nada);

                        }
                    } else {
                        // Blanked here when no coin was left even before the BTC check.
                        remoteViews.setTextViewText(R.id.coinTop2, "");
                        remoteViews.setTextViewText(R.id.priceTop2, "");
                        remoteViews.setImageViewResource(R.id.iconTop2, R.drawable.nada);
                        remoteViews.setTextViewText(R.id.coinTop2m, "");
                        remoteViews.setTextViewText(R.id.priceTop2m, "");
                        remoteViews.setImageViewResource(R.id.iconTop2m, R.drawable.nada);
                    }
                    // Advances past slot two's coin, so slot three can never repeat it.
                    listStart++;
                    if (list_coin.size() > listStart) {
                        // Same BTC skip as for slot two.
                        if ("btc".equals(list_coin.get(listStart).toLowerCase())) {
                            listStart++;
                        }
                        if (list_coin.size() > listStart) {
                            remoteViews.setTextViewText(R.id.coinTop3, list_coin.get(listStart));
                            remoteViews.setTextViewText(R.id.priceTop3, (fiatDefFormat.format(list_priceCur.get(listStart))));
                            remoteViews.setTextViewText(R.id.coinTop3m, list_coin.get(listStart));
                            remoteViews.setTextViewText(R.id.priceTop3m, (fiatDefFormat.format(list_priceCur.get(listStart))));
                            String urlString = "https://coin-images.example/img/coins/ios/" + list_coin.get(listStart).toLowerCase() + ".png";
                            if (list_image.get(listStart) == 1) {
                                if (appWidgetManager.getAppWidgetIds(thisAppWidget).length > 0) {
                                    appWidgetTarget = new AppWidgetTarget(context, remoteViews, R.id.iconTop3, appWidgetManager.getAppWidgetIds(thisAppWidget));
                                    Glide
                                            .with(context)
                                            .load(urlString)
                                            .asBitmap()
                                            .into(appWidgetTarget);
                                    appWidgetTarget = new AppWidgetTarget(context, remoteViews, R.id.iconTop3m, appWidgetManager.getAppWidgetIds(thisAppWidget));
                                    Glide
                                            .with(context)
                                            .load(urlString)
                                            .asBitmap()
                                            .into(appWidgetTarget);
                                }
                            } else {
                                remoteViews.setImageViewResource(R.id.iconTop3, R.drawable.no_coinicon);
                                remoteViews.setImageViewResource(R.id.iconTop3m, R.drawable.no_coinicon);
                            }

                        } else {
                            // Blank texts and the nada image mark an empty slot, unlike
                            // no_coinicon, which marks a coin without an image.
                            remoteViews.setTextViewText(R.id.coinTop3, "");
                            remoteViews.setTextViewText(R.id.priceTop3, "");
                            remoteViews.setImageViewResource(R.id.iconTop3, R.drawable.nada);
                            remoteViews.setTextViewText(R.id.coinTop3m, "");
                            remoteViews.setTextViewText(R.id.priceTop3m, "");
                            remoteViews.setImageViewResource(R.id.iconTop3m, R.drawable.nada);
                        }
                    } else {
                        remoteViews.setTextViewText(R.id.coinTop3, "");
                        remoteViews.setTextViewText(R.id.priceTop3, "");
                        remoteViews.setImageViewResource(R.id.iconTop3, R.drawable.nada);
                        remoteViews.setTextViewText(R.id.coinTop3m, "");
                        remoteViews.setTextViewText(R.id.priceTop3m, "");
                        remoteViews.setImageViewResource(R.id.iconTop3m, R.drawable.nada);
                    }

                }
            }



        } else {
            // On a non-200 code, updateUInoLogin pushes the whole login view, so nothing below may
            // push over it.
            loggedIn = false;
            updateUInoLogin(context, true);
            return;


        }
        // Reached only on the 200 path. The tap area that opens MainActivity is added last, and
        // the whole view goes out as one full update to every instance.
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.invisibleBtnW, pendingIntent);
        appWidgetManager.updateAppWidget(thisAppWidget, remoteViews);

    }

    /**
     * Builds an explicit broadcast to this class carrying the action. With request code 0 and
     * flags 0, calls with the same action return equal PendingIntents, and onReceive reads the
     * action back.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Created with the instance and bound to it: it reads the context field set by loadJsonSummary
     * and writes responseWidget before updateUI reads it. Volley calls it on the main thread for
     * any successful HTTP reply, whatever response_code the body holds.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            responseWidget = response;
            ((GV) context.getApplicationContext()).setLastUpdate(System.currentTimeMillis());

            updateUI(context);


        }
    };
    /**
     * Volley calls this for failures such as no connection, a timeout or an error status.
     * lastUpdate is left as it was, so the next tap is not held back by the pause.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(CTWidget.class.getSimpleName(), error.toString());
            // Shows the red refresh state so the user can retry.
            updateUInoConnection(context);


        }
    };

    /**
     * Queues one POST to urlWidget and returns at once. The context must be stored before the
     * request is added, since the listeners read it. requestQueue must already exist, which
     * onUpdate and onReceive make sure of. With no stored session it shows the login prompt
     * instead.
     */
    private void loadJsonSummary(Context context) {
        this.context = context;
        final String api = context.getSharedPreferences("CTX", Context.MODE_PRIVATE).getString("session", null);
        if (api != null && !"".equals(api)) {
            StringRequest strRequest = new StringRequest(Request.Method.POST, urlWidget, onPostsLoaded, onPostsError) {
                @Override
                protected Map<String, String> getParams() {
                    // getParams runs when Volley builds the request body, so the session captured
                    // in api is passed through MD5.md5 at that point; only the result is sent, as
                    // api_key, together with btc set to false, form-encoded.
                    String hash = MD5.md5(api);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("api_key", hash);
                    params.put("btc", "false");
                    return params;
                }
            };
            // Volley sends it on its own threads and hands the result to one of the two listeners
            // on the main thread.
            requestQueue.add(strRequest);
        } else {
            updateUInoLogin(context, true);
        }


    }

    /**
     * Runs when an instance is resized. It turns minWidth into a size class stored in the "CT"
     * preferences, sets loggedIn from whether a session is stored, and pushes the visibility for
     * that class.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d("Widget", "Changed dimensions");
         // These are dp values from the options bundle; only minWidth decides the size class.
         int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int dpMValue = 220;
        int dpSValue = 146;

        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        Log.d("minWidth", String.valueOf(minWidth));
        Log.d("dpMValue", String.valueOf(dpMValue));
        Log.d("dpSValue", String.valueOf(dpSValue));
        Log.d("density", String.valueOf(density));

        SharedPreferences sharedPreferences = context.getSharedPreferences("CT", Context.MODE_PRIVATE);
        // Size classes from minWidth: above 220 is big; 146 or less is small; in between, small is
        // chosen when minWidth is nearer 146 than 220. Example: 180 gives 34 against 40, so small;
        // 190 gives 44 against 30, so neither; 183 ties at 37 and is not small.
        if (minWidth <= dpMValue) {
            Log.d("size", "not big");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ctlw_isbig", false);

            // ctlw_issmall is also written on every path below, so a small flag from an earlier
            // size never survives a change of class.
            editor.commit();

            if (minWidth <= dpSValue) {
                Log.d("it is", "small");
                SharedPreferences.Editor editor2nd = sharedPreferences.edit();
                editor2nd.putBoolean("ctlw_issmall", true);
                editor2nd.commit();
            } else if ((minWidth - dpSValue) < (dpMValue - minWidth)) {
                Log.d("most likely", "small");
                SharedPreferences.Editor editor2nd = sharedPreferences.edit();
                editor2nd.putBoolean("ctlw_issmall", true);
                editor2nd.commit();

            } else {
                SharedPreferences.Editor editor2nd = sharedPreferences.edit();
                editor2nd.putBoolean("ctlw_issmall", false);
                editor2nd.commit();

            }
        } else {
            Log.d("size", "large");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ctlw_isbig", true);
            editor.putBoolean("ctlw_issmall", false);
            editor.commit();

        }

        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CTWidget.class.getName());
        final String sessionKey = context.getSharedPreferences("CTX", Context.MODE_PRIVATE).getString("session", null);
        // loggedIn here only reflects that a session is stored, not that the last reply had code
        // 200.
        if (sessionKey != null && !"".equals(sessionKey)) {
            loggedIn = true;
        } else {
            loggedIn = false;

        }
        // Re-read from the preferences just written, so these values match the branch taken above.
        Boolean isBig = sharedPreferences.getBoolean("ctlw_isbig", false);
        Boolean isSmall = sharedPreferences.getBoolean("ctlw_issmall", false);
        Log.d("is big", String.valueOf(isBig));
        Log.d("is small", String.valueOf(isSmall));
        Log.d("loggedin", String.valueOf(loggedIn));

        // This view carries only visibility and message text. It is pushed as a partial update,
        // so the texts, colours, icons and taps last set by updateUI stay.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ctwidget);

        // With a big size and no session no action is added, so the partial update below changes
        // nothing on screen.
        if (isBig) {
            if (loggedIn) {
                remoteViews.setViewVisibility(R.id.btcIconW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iconTop1, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iconTop2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iconTop3, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinBtcW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinTop1, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinTop2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinTop3, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceBtcW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceTop1, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceTop2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceTop3, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btcIconWm, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop1m, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop2m, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop3m, View.GONE);
                remoteViews.setViewVisibility(R.id.coinBtcWm, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop1m, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop2m, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop3m, View.GONE);
                remoteViews.setViewVisibility(R.id.priceBtcWm, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop1m, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop2m, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop3m, View.GONE);
                remoteViews.setViewVisibility(R.id.ctAppNameW, View.VISIBLE);

                remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totAcctValTitW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totCoinsValW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totAcctValW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.VISIBLE);
                remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login_widget_message));
            }
        } else {
            // The same three visibility sets that updateUI uses; a view added to any of them must
            // be changed in both places.
            if (isSmall) {
                remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totAcctValTitW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totCoinsValW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totAcctValW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.ctAppNameW, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btcIconW, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop1, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop2, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop3, View.GONE);
                remoteViews.setViewVisibility(R.id.coinBtcW, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop1, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop2, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop3, View.GONE);
                remoteViews.setViewVisibility(R.id.priceBtcW, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop1, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop2, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop3, View.GONE);
                remoteViews.setViewVisibility(R.id.ctAppNameW, View.GONE);
                remoteViews.setViewVisibility(R.id.btcIconWm, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop1m, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop2m, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop3m, View.GONE);
                remoteViews.setViewVisibility(R.id.coinBtcWm, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop1m, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop2m, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop3m, View.GONE);
                remoteViews.setViewVisibility(R.id.priceBtcWm, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop1m, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop2m, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop3m, View.GONE);
                remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login));
            } else {
                // The middle class shows the m row set together with the app name and hides the
                // totals.
                remoteViews.setViewVisibility(R.id.totCoinsValTitW, View.GONE);
                remoteViews.setViewVisibility(R.id.totAcctValTitW, View.GONE);
                remoteViews.setViewVisibility(R.id.totCoinsValW, View.GONE);
                remoteViews.setViewVisibility(R.id.totCoinsValBtcW, View.GONE);
                remoteViews.setViewVisibility(R.id.totAcctValW, View.GONE);
                remoteViews.setViewVisibility(R.id.totAcctValBtcW, View.GONE);
                remoteViews.setViewVisibility(R.id.ctAppNameW, View.GONE);
                remoteViews.setViewVisibility(R.id.btcIconW, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop1, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop2, View.GONE);
                remoteViews.setViewVisibility(R.id.iconTop3, View.GONE);
                remoteViews.setViewVisibility(R.id.coinBtcW, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop1, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop2, View.GONE);
                remoteViews.setViewVisibility(R.id.coinTop3, View.GONE);
                remoteViews.setViewVisibility(R.id.priceBtcW, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop1, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop2, View.GONE);
                remoteViews.setViewVisibility(R.id.priceTop3, View.GONE);
                remoteViews.setViewVisibility(R.id.btcIconWm, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iconTop1m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iconTop2m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iconTop3m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinBtcWm, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinTop1m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinTop2m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.coinTop3m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceBtcWm, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceTop1m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceTop2m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.priceTop3m, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.ctAppNameW, View.VISIBLE);
                remoteViews.setTextViewText(R.id.errorW, context.getResources().getString(R.string.login));
            }
        }
        // All placed instances get this update, not just the appWidgetId passed in. They therefore
        // share one size class.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisAppWidget), remoteViews);


    }
}
