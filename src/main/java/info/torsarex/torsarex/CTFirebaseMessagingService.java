/*
 * Handles incoming Firebase Cloud Messaging messages for price alerts. A message with a data
 * payload is parsed into a NotificationJSON. The stored alerts are then loaded from the "CTALERTS"
 * shared preferences into parallel string lists. Each alert that matches the message's coin,
 * price, direction, currency and account is switched off, the lists are written back, and a local
 * "alertsSyncDone" broadcast is sent. The load, mark and save steps must run in that order because
 * they share the list and noti fields. A notification payload, if present, is shown as a system
 * notification that opens MainActivity.
 */
package info.torsarex.torsarex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CTFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Created again for each data message and used only to convert the data map into a
     * NotificationJSON.
     */
    private Gson gsonNoti;

    // alert data
    private ArrayList<String> arr_coinA = new ArrayList<>();
    /**
     * This and the other arr_ lists are parallel: index i in every list describes the same alert,
     * and arr_coinA's size decides how many entries are read and written.
     */
    private ArrayList<String> arr_coin_imageA = new ArrayList<>();
    /**
     * Prices are kept as text and parsed with Double.parseDouble in setToOFF, so every entry must
     * be numeric.
     */
    private ArrayList<String> arr_priceA = new ArrayList<>();
    private ArrayList<String> arr_greater_thanA = new ArrayList<>();
    private ArrayList<String> arr_currencyA = new ArrayList<>();
    /**
     * Holds each alert's on/off flag as text; setToOFF writes "false" for matching alerts.
     */
    private ArrayList<String> arr_onA = new ArrayList<>();
    /**
     * Whatever is loaded here is replaced on save by the plain positions 0, 1, 2 and so on.
     */
    private ArrayList<String> arr_originalIndexA = new ArrayList<>();

    /**
     * Compared with notiAccount, which holds "none" when the message carried an empty account.
     */
    private ArrayList<String> arr_usernameA = new ArrayList<>();

    // notification data
    private String notiCoin;
    /**
     * Compared with Double.equals, so "100" and "100.0" in the payload and the stored list count
     * as equal.
     */
    private Double notiPrice;
    private String notiGreater;
    private String notiCurrency;
    /**
     * Set from the payload's acct, with an empty string replaced by "none".
     */
    private String notiAccount;

    /**
     * Notification id, raised by one before each notify so that later notifications from this
     * service instance do not replace earlier ones; it starts at 0 for each new instance.
     */
    private Integer id = 0;

    private static final String TAG = "CTFirebaseMsgService";

    public CTFirebaseMessagingService() {
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only a non-empty data map triggers the alert update; a message may carry data, a
        // notification, or both, and each is handled on its own.
        if (remoteMessage.getData().size() > 0) {
            gsonNoti = new GsonBuilder().create();
            // The data map is turned into a JSON tree, so values with spaces or commas and an empty
            // acct in any position are read as they were sent.
            NotificationJSON notificationJSON = gsonNoti.fromJson(gsonNoti.toJsonTree(remoteMessage.getData()), NotificationJSON.class);
            // fromJson can return null, in which case no alert is touched and no broadcast is
            // sent.
            if (notificationJSON != null) {
                notiCoin = notificationJSON.getCoin();
                // A price that is not a number throws NumberFormatException here, before any
                // stored alert is read or changed.
                notiPrice = Double.parseDouble(notificationJSON.getPrice());
                notiGreater = notificationJSON.getGreater_than();
                notiCurrency = notificationJSON.getCurrency();
                notiAccount = notificationJSON.getAcct();
                // An empty account is matched as "none" in setToOFF.
                if ("".equals(notiAccount)) {
                    notiAccount = "none";
                }

                // The lists must be loaded before setToOFF marks them and before
                // refreshAlertsInPreferences writes them, because all three work on the same
                // fields.
                getAlertsFromPreferences();
                setToOFF();
                refreshAlertsInPreferences();
                // Sent after commit has written the preferences, so receivers that reload
                // "CTALERTS" see the alerts already switched off.
                Intent intent = new Intent("alertsSyncDone");
                // You can also include some extra data.
                intent.putExtra("SYNCDONE", "true");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

        }

        // Each notification payload bumps id first, so the first one shown uses id 1.
        if (remoteMessage.getNotification() != null) {
            id = id + 1; //This is a ID that will allow you to send multiple notifications, if you don't do this only one will appear
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
        }
    }

    /**
     * Checks every stored alert against the five noti fields and sets its flag to "false" only
     * when all five match. Several alerts can match one message, and each of them is switched off.
     * Example: with notiCoin "BTC", notiPrice 100.0, notiGreater "true", notiCurrency "USD" and
     * notiAccount "none", a stored alert BTC, "100", "true", USD, none is switched off. An alert
     * that differs only in currency stays on.
     */
    private void setToOFF() {
        for (int i = 0; i < arr_coinA.size(); i++) {
            Double index_notiPrice = Double.parseDouble(arr_priceA.get(i));
            if (notiCoin.equals(arr_coinA.get(i)) &&
                    notiPrice.equals(index_notiPrice) &&
                    notiGreater.equals(arr_greater_thanA.get(i)) &&
                    notiCurrency.equals(arr_currencyA.get(i)) &&
                    notiAccount.equals(arr_usernameA.get(i))) {
                arr_onA.set(i, "false");
            }
        }

    }

    /**
     * Creates the alert channel on Android O and later, builds an auto-cancelling notification
     * with the given title and body, attaches a PendingIntent that opens MainActivity with its
     * parent stack, and posts it under the current id.
     */
    private void sendNotification(String messageBody, String messageTitle) {

        long currentTimestamp = new Date().getTime() / 1000;
        long maxInt = Integer.MAX_VALUE;
        long cutTimestamp = currentTimestamp % maxInt;

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);


        String channelId = "torsarex_channel_alerts";
        // Notification channels exist only from Android O; calling createNotificationChannel again
        // with the same id keeps the existing channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, "TorsaRex", importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder;
        // Context.getColor(int) needs API 23, so the accent colour is set only from Android M;
        // older versions get the same notification without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(getColor(R.color.ctBlue))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true);
        }


        Intent intent = new Intent(this, MainActivity.class);

        // include all the parent activities of your activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Add the intent that starts the Main Activity to the top of the stack.
        stackBuilder.addParentStack(MainActivity.class);
        // Finally add the intent itself
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent, updated in place; this works because the intent carries no extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);


        if (notificationManager != null) {
            notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
        }

    }


    /**
     * Empties every list, then rebuilds each one by splitting its preference value on ";". For
     * example, "BTC;ETH" gives the list [BTC, ETH]. When the coin value is missing or empty, the
     * other keys are not read and all lists stay empty, so setToOFF matches nothing and the save
     * writes empty strings.
     */
    private void getAlertsFromPreferences() {
        SharedPreferences sharedPref = getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);

        arr_coinA.clear();
        arr_coin_imageA.clear();
        arr_priceA.clear();
        arr_greater_thanA.clear();
        arr_currencyA.clear();
        arr_onA.clear();
        arr_originalIndexA.clear();

        arr_usernameA.clear();

        String defaultValue = "";
        String arr_coinS = sharedPref.getString("alerts_arr_coin", defaultValue);
        if (!"".equals(arr_coinS)) {
            List<String> arr_coinAS = Arrays.asList(arr_coinS.split(";"));
            arr_coinA = new ArrayList<>(arr_coinAS);

            defaultValue = "";
            String arr_coin_imageS = sharedPref.getString("alerts_arr_coin_image", defaultValue);
            List<String> arr_coin_imageAS = Arrays.asList(arr_coin_imageS.split(";"));
            arr_coin_imageA = new ArrayList<>(arr_coin_imageAS);

            defaultValue = "";
            String arr_priceS = sharedPref.getString("alerts_arr_price", defaultValue);
            List<String> arr_priceAS = Arrays.asList(arr_priceS.split(";"));
            arr_priceA = new ArrayList<>(arr_priceAS);

            defaultValue = "";
            String arr_greater_thanS = sharedPref.getString("alerts_arr_greater_than", defaultValue);
            List<String> arr_greater_thanAS = Arrays.asList(arr_greater_thanS.split(";"));
            arr_greater_thanA = new ArrayList<>(arr_greater_thanAS);

            defaultValue = "";
            String arr_currencyS = sharedPref.getString("alerts_arr_currency", defaultValue);
            List<String> arr_currencyAS = Arrays.asList(arr_currencyS.split(";"));
            arr_currencyA = new ArrayList<>(arr_currencyAS);

            defaultValue = "";
            String arr_onS = sharedPref.getString("alerts_arr_on", defaultValue);
            List<String> arr_onAS = Arrays.asList(arr_onS.split(";"));
            arr_onA = new ArrayList<>(arr_onAS);

            defaultValue = "";
            String arr_originalIndexS = sharedPref.getString("alerts_arr_originalIndex", defaultValue);
            List<String> arr_originalIndexAS = Arrays.asList(arr_originalIndexS.split(";"));
            arr_originalIndexA = new ArrayList<>(arr_originalIndexAS);

            defaultValue = "";
            String arr_usernameS = sharedPref.getString("alerts_arr_username", defaultValue);
            List<String> arr_usernameAS = Arrays.asList(arr_usernameS.split(";"));
            arr_usernameA = new ArrayList<>(arr_usernameAS);
        }

    }

    /**
     * Joins each list with ";" over arr_coinA's size and writes all eight keys in one edit. For
     * two alerts with flags true and false, alerts_arr_on becomes "true;false" and
     * alerts_arr_originalIndex becomes "0;1". When the lists are empty, every key is written as
     * "".
     */
    private void refreshAlertsInPreferences() {
        SharedPreferences sharedPref = getSharedPreferences("CTALERTS", Context.MODE_PRIVATE);
        String arr_coinS = "";
        String arr_coin_imageS = "";
        String arr_priceS = "";
        String arr_greater_thanS = "";
        String arr_currencyS = "";
        String arr_onS = "";
        String arr_originalIndexS = "";

        String arr_usernameS = "";

        for (int i = 0; i < arr_coinA.size(); i++) {
            if (i == 0) {
                arr_coinS = arr_coinA.get(i);
                arr_coin_imageS = arr_coin_imageA.get(i);
                arr_priceS = arr_priceA.get(i);
                arr_greater_thanS = arr_greater_thanA.get(i);
                arr_currencyS = arr_currencyA.get(i);
                arr_onS = arr_onA.get(i);
                arr_originalIndexS = String.valueOf(i);

                arr_usernameS = arr_usernameA.get(i);
            } else {
                arr_coinS = arr_coinS.concat(";" + arr_coinA.get(i));
                arr_coin_imageS = arr_coin_imageS.concat(";" + arr_coin_imageA.get(i));
                arr_priceS = arr_priceS.concat(";" + arr_priceA.get(i));
                arr_greater_thanS = arr_greater_thanS.concat(";" + arr_greater_thanA.get(i));
                arr_currencyS = arr_currencyS.concat(";" + arr_currencyA.get(i));
                arr_onS = arr_onS.concat(";" + arr_onA.get(i));
                arr_originalIndexS = arr_originalIndexS.concat(";" + String.valueOf(i));

                arr_usernameS = arr_usernameS.concat(";" + arr_usernameA.get(i));
            }
        }

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("alerts_arr_coin", arr_coinS);
        editor.putString("alerts_arr_coin_image", arr_coin_imageS);
        editor.putString("alerts_arr_price", arr_priceS);
        editor.putString("alerts_arr_greater_than", arr_greater_thanS);
        editor.putString("alerts_arr_currency", arr_currencyS);
        editor.putString("alerts_arr_on", arr_onS);
        editor.putString("alerts_arr_originalIndex", arr_originalIndexS);

        editor.putString("alerts_arr_username", arr_usernameS);
        // commit writes synchronously, so the preferences are stored before onMessageReceived
        // sends its broadcast.
        editor.commit();
    }


}
