/*
 * Shows the delivery time of a scheduled order and lets the user cancel that order after
 * confirming in a dialog. A confirmed cancel shows the loading dialog and sends the order id to
 * the API. On success it goes to MainActivity, and on failure it shows an error message through a
 * callback wrapped in AutoLoginWrapper. The loading dialog's HideLoadingCallback is passed as the
 * last argument.
 */
package com.talritix.xtaxi.views.scheduled;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.HideLoadingCallback;
import com.talritix.xtaxi.callbacks.wrappers.AutoLoginWrapper;
import com.talritix.xtaxi.json_models.Order;
import com.talritix.xtaxi.utils.TimeConverter;
import com.talritix.xtaxi.views.main.MainActivity;

public class ScheduledActivity extends BaseActivity {

    private Order order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduled);

        // onCreate and cancelOrder both use this order without a null check, so the activity must
        // be started with an order in its intent.
        order = getIntentOrder();

        ((TextView) findViewById(R.id.deliveryAt)).setText(
                getString(R.string.scheduled_order_time) + " " +
                TimeConverter.toDateTime(order.getDeliveryAt().getTime())
        );

        // Nothing here loads asynchronously, so the view is marked loaded as soon as the time text
        // is set.
        viewIsLoaded();
    }

    public void onCancel(View ignored) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning_header)
                .setMessage(R.string.warning_cancel_are_you_sure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms with OK.
                        cancelOrder();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog, and the order is left as it is.
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

    private void cancelOrder() {
        showLoadingDialog();
        BaseApp.api.cancelOrder(
                order.getId(),
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        // After a successful cancel the app returns to the main screen.
                        runActivity(MainActivity.class);
                    }
                },
                new AutoLoginWrapper(
                        new Callback() {
                            @Override
                            public void call(Object... args) {
                                showErrorMessage(R.string.error_cancel_order);
                            }
                        }
                ),
                new HideLoadingCallback(this)
        );
    }
}
