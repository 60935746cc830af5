/*
 * After the phone reboots, reads any pending review from the user data holder and schedules its
 * sending again; when no review is stored, it does nothing.
 */
package com.talritix.xtaxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.data_holders.PendingReview;
import com.talritix.xtaxi.data_holders.UserDataHolder;

/**
 * Receives broadcast message after reboot phone.
 * Used to reactivate previous scheduled tasks.
 */
public class TaxiUzRebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserDataHolder data = BaseApp.getUserDataHolder();
        PendingReview review = data.getPendingReview();

        if (review != null) {
            review.scheduleSending(context);
        }
    }
}
