/*
 * Runs as a started service that watches for the car reaching the customer. A run task marks the
 * user as waiting for a car, authenticates with the stored phone and token, and then asks for the
 * current order. If the car has already arrived, it notifies at once; otherwise it subscribes, on
 * a background thread, to the customer's Faye info channel. A car_arrived message then raises the
 * notification, clears the waiting flag, unsubscribes and stops the service.
 */
package com.talritix.xtaxi.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.data_holders.UserDataHolder;
import com.talritix.xtaxi.faye_client.FayeClientManager;
import com.talritix.xtaxi.json_models.AuthData;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.loggers.Logger;
import com.talritix.xtaxi.views.start.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service connects to Faye channel and receives information about taxi order
 * until taxi arrive to customer
 */
public class FayeInfoMonitor extends Service {

    public static final String TASK = "task";
    public static final int TASK_RUN = 0;
    public static final int TASK_STOP = 1;

    public static final String CUSTOMER = "customer";
    private Logger log = new Logger(this.getClass().getSimpleName());

    /**
     * The Faye endpoint is the server URL on port 8000 with the path /taxi; the same manager
     * instance handles both subscribing and unsubscribing.
     */
    private FayeClientManager manager = new FayeClientManager(BaseApp.SERVER_URL + ":8000/taxi");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.v("onStartCommand");
        int task;
        // A null intent comes from the system restarting this sticky service; monitoring resumes
        // only if the stored flag says a car is still awaited.
        if (intent == null) {
            if (BaseApp.getUserDataHolder().isWaitingForCar()) {
                task = TASK_RUN;
            } else {
                return START_STICKY;
            }
        } else {
            // A missing TASK extra gives -1, which matches neither case, so the service keeps
            // running without doing anything.
            task = intent.getIntExtra(TASK, -1);
        }

        log.d("Perform task number " + task);
        switch (task) {
            case TASK_RUN:
                runMonitoring(intent);
                break;
            case TASK_STOP:
                stopMonitoring();
                break;
        }

        return START_STICKY;
    }

    private void stopMonitoring() {
        log.d("Stop monitoring.");
        BaseApp.getUserDataHolder().setWaitingForCar(false);
        // The unsubscribe path is built the same way as in subscribeToFaye; when no phone is
        // stored, there is no channel to leave.
        String customer = BaseApp.getUserDataHolder().getUserPhone();

        if (customer != null) {
            manager.unsubscribe("/" + customer + "/info");
        }

        stopSelf();
    }

    private void runMonitoring(Intent intent) {
        BaseApp.getUserDataHolder().setWaitingForCar(true);
        auth();
    }

    private void checkCurrentOrder() {
        log.d("Check current order");
        // Subscribes when the order lookup fails or finds the car not yet arrived. The lookup only
        // catches a car that arrived before the subscription existed, and then monitoring stops.
        BaseApp.api.getCurrentOrder(new Callback() {
            @Override
            public void call(Object... args) {
                // The cast requires the success callback to pass an Order as its first argument.
                Order order = (Order) args[0];
                if (order.getStatus() == Order.StatusValues.CarArrived) {
                    onCarArrived();
                } else {
                    subscribeToFaye();
                }
            }
        }, new Callback() {
            @Override
            public void call(Object... args) {
                subscribeToFaye();
            }
        }, null);
    }

    private void subscribeToFaye() {
        final String customer = BaseApp.getUserDataHolder().getUserPhone();

        if (customer == null) {
            log.e("Customer is null! Abort.");
        } else {
            log.d("Run monitoring. Customer: " + customer);
            // The subscribe call runs off the calling thread, and that thread is marked as a
            // daemon.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.subscribe("/" + customer + "/info", new OnInfoReceived());
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Builds credentials from the stored phone and token, with no extra task. Only a successful
     * login continues to the order check; no failure callback is given, so a failed login leaves
     * the waiting flag set with nothing subscribed.
     */
    private void auth() {
        try {
            AuthData data = new AuthData();
            UserDataHolder holder = BaseApp.getUserDataHolder();
            data.setPhone(holder.getUserPhone());
            data.setTask(AuthData.Task.none);
            data.setToken(holder.getToken());

            BaseApp.api.auth(data, new Callback() {
                @Override
                public void call(Object... args) {
                    checkCurrentOrder();
                }
            }, null, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
            log.e("Error on auth: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onCarArrived() {
        log.d("Raising notification");
        raiseNotification();
        stopMonitoring();
    }

    private void raiseNotification() {
        Context context = getApplicationContext();

        Intent intent = new Intent(BaseApp.context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.notification_tittle))
                .setContentText(context.getString(R.string.notification_car_arrived))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 equals GcmIntentService.NOTIFICATION_ID, so notifications from the two services
        // replace each other.
        notificationManager.notify(1, builder.build());
    }

    private class OnInfoReceived implements Callback {
        @Override
        public void call(Object... args) {
            // A message of any type other than car_arrived is only logged; a missing type field
            // throws JSONException, which is logged and swallowed.
            String message = args[0].toString();
            try {
                JSONObject jMessage = new JSONObject(message);
                log.d("Received info message: " + jMessage);

                if (jMessage.getString("type").equals("car_arrived")) {
                    onCarArrived();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                log.e("Error on parse message: " + e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                log.e("Error on process message: " + e);
            }
        }
    }
}
