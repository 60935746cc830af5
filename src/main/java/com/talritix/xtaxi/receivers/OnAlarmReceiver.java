/*
 * Handles alarm broadcasts whose task extra picks one of two jobs: raising a notification that
 * opens MainActivity for a stored order, or sending a pending review to the server. A missing or
 * unknown task is ignored. A successful send removes the review from the user data holder, while a
 * failed one schedules sending again through PendingReview.scheduleSending, so the review stays
 * stored for a later attempt.
 */
package com.talritix.xtaxi.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.data_holders.LastOrderInfo;
import com.talritix.xtaxi.data_holders.PendingReview;
import com.talritix.xtaxi.loggers.Logger;
import com.talritix.xtaxi.views.main.MainActivity;

public class OnAlarmReceiver extends BroadcastReceiver {

    /**
     * Extra key for the task name; its value must equal one of the two TASK_ constants below, or
     * onReceive does nothing.
     */
    public static final String TASK = "task";
    public static final String TASK_RAISE_NOTIFICATION = "raise_notification";
    public static final String TASK_SEND_REVIEW = "send_review";
    public static final String ORDER_INFO_KEY = "order_info";
    public static final String REVIEW_KEY = "review";

    private Logger log = new Logger(this.getClass().getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        String task = intent.getStringExtra(TASK);
        if (task != null) {
            if (task.equals(TASK_RAISE_NOTIFICATION)) {
                log.d("Task: " + TASK_RAISE_NOTIFICATION);
                notificationTask(context, intent);
            } else if (task.equals(TASK_SEND_REVIEW)) {
                log.d("Task: " + TASK_SEND_REVIEW);
                taskSendReview(context, intent);
            }
        }
    }

    private void notificationTask(Context context, Intent intent) {
        // A missing extra gives null and results only in a verbose log line, with no notification.
        LastOrderInfo info = (LastOrderInfo) intent.getSerializableExtra(ORDER_INFO_KEY);

        if (info == null) {
            log.v("Nothing received.");
        } else {
            log.d("Received: " + info.toString());

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // MainActivity reads the order id from the ORDER_INFO extra when the notification
            // is tapped and loads the stored order info.
            notificationIntent.putExtra(MainActivity.ORDER_INFO, info.getId());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a later alarm
            // replaces the order id carried by an earlier notification that has not been opened
            // yet.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.notification_tittle))
                    .setContentText(context.getString(R.string.notification_send_review))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 means a new notification replaces any notification with id 0 that is still
            // shown.
            notificationManager.notify(0, builder.build());
        }
    }

    private void taskSendReview(final Context context, Intent intent) {
        final PendingReview review = (PendingReview) intent.getSerializableExtra(REVIEW_KEY);

        if (review == null) {
            log.v("Nothing received.");
        } else {
            log.d("Received: " + review.toString());

            // The first callback clears the stored review; the second reschedules the same review
            // with the captured context, so the review is never dropped after a failure.
            BaseApp.api.createUpdateReview(review.getOrderId(), review.getReview(), new Callback() {
                @Override
                public void call(Object... args) {
                    BaseApp.getUserDataHolder().removePendingReview();
                }
            }, new Callback() {
                @Override
                public void call(Object... args) {
                    review.scheduleSending(context);
                }
            }, null);
        }
    }
}
