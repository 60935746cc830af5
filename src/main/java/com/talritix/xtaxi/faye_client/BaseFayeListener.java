/*
 * Implements every FayeClient listener callback by writing an info line to the Android log under
 * the FayeClient tag. Subclasses can then override only the events they act on and call super to
 * keep the logging.
 */
package com.talritix.xtaxi.faye_client;

import android.util.Log;

import com.saulpower.fayeclient.fayeclient.FayeClient;

import org.json.JSONObject;

public class BaseFayeListener implements FayeClient.FayeListener {
    public static final String TAG = "FayeClient";
    /**
     * Used only to name the channel in the received-message log line; the subscribedToChannel text
     * takes the name from the library's argument instead.
     */
    public String channel;

    public BaseFayeListener(String channel){
        this.channel = channel;
    }
    @Override
    public void connectedToServer() {
        Log.i(TAG, "Connected to Server");
    }

    @Override
    public void disconnectedFromServer() {
        Log.i(TAG, "Disonnected to Server");
    }

    @Override
    public void subscribedToChannel(String subscription) {
        Log.i(TAG, String.format("Subscribed to channel %s on Faye", subscription));
    }

    @Override
    public void subscriptionFailedWithError(String error) {
        Log.i(TAG, String.format("Subscription failed with error: %s", error));
    }

    @Override
    public void messageReceived(JSONObject json) {
        Log.i(TAG, String.format("Received message on chanel %s:\n%s ", channel, json.toString()));
    }
}
