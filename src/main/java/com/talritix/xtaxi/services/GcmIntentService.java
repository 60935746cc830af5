/*
 * Handles incoming GCM intents on a worker thread and turns data messages into notifications that
 * open StartActivity. A message with no type gets a notification under an id taken from the user
 * data holder. A total_cost message carries the order id from its JSON value and gets an ongoing
 * notification under such an id. An order_accepted message notifies under the fixed id, and any
 * other type notifies only when no activity is showing. Every intent ends with
 * GcmBroadcastReceiver.completeWakefulIntent, including the ones that are skipped.
 */
package com.talritix.xtaxi.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.receivers.GcmBroadcastReceiver;
import com.talritix.xtaxi.views.main.MainActivity;
import com.talritix.xtaxi.views.start.StartActivity;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    public static final String MESSAGE_KEY = "message";
    public static final String TYPE_KEY = "type";
    public static final String VALUE_KEY = "value";

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only plain data messages that carry extras are processed; send errors and
        // deleted-message notices fall through to completion.
        if (!extras.isEmpty()
                && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            processMessage(extras);
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void processMessage(Bundle extras) {
        String message = extras.getString(MESSAGE_KEY);
        String type = extras.getString(TYPE_KEY);

        BaseApp.log("RECEIVE: " + extras.toString());

        if (type == null) {
            sendNotification(message, null, true, false);
        } else if (type.equals("total_cost")) {
            onTotalCost(extras);
        } else if (type.equals("order_accepted")) {
            sendNotification(message, null, false, false);
        } else {
            // A notification is raised only when no activity is current, or the current one
            // reports that it is not showing.
            if (BaseActivity.getCurrentActivity() == null || (!BaseActivity.getCurrentActivity().isShowing())) {
                sendNotification(message, null, false, false);
            }
        }
    }

    private void onTotalCost(Bundle extras) {
        try {
            // The value extra is a JSON string; a missing value, malformed JSON or a missing
            // order_id lands in the catch, and no notification is sent.
            JSONObject value = new JSONObject(extras.getString(VALUE_KEY));
            int orderId = value.getInt("order_id");
            Bundle args = new Bundle();
            // The order id goes to StartActivity under MainActivity.ORDER_INFO.
            args.putInt(MainActivity.ORDER_INFO, orderId);
            sendNotification(extras.getString(MESSAGE_KEY), args, true, true);
        } catch (Exception e) {
            BaseApp.log("Error " + e);
            e.printStackTrace();
        }
    }

    private void sendNotification(String msg, Bundle extras, boolean unique, boolean ongoing) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (extras == null) extras = new Bundle();
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this service share
        // one pending intent, so tapping any of them delivers the extras of the latest one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, StartActivity.class).putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setOngoing(ongoing)
                        .setAutoCancel(true);


        builder.setContentIntent(contentIntent);
        // When unique is true, the id comes from the user data holder, narrowed to int; otherwise
        // the fixed id 1 makes each new notification replace the previous one.
        mNotificationManager.notify(unique ? (int) BaseApp.getUserDataHolder().getNotificationId() : NOTIFICATION_ID, builder.build());
    }
}
