/*
 * On each connectivity broadcast, reads the active network and passes whether it is connected to
 * the activity BaseActivity reports as current.
 */
package com.talritix.xtaxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talritix.xtaxi.base.BaseActivity;

/**
 * Registered by BaseApp for connectivity changes: hands the current state to the current activity,
 * which shows or hides its no-internet dialog.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        BaseActivity activity = BaseActivity.getCurrentActivity();
        // No active network counts as disconnected; with no current activity the change is dropped
        // and not kept for later.
        if (activity != null) activity.onConnectivityChange(network != null && network.isConnected());
    }
}
