/*
 * Keeps one FayeClient per channel name and wires each to a BaseFayeListener subclass that
 * forwards received JSON and subscription errors to the caller's callbacks. On a subscription
 * error the client is closed, dropped from the map and subscribed again for the same channel. On a
 * disconnect the same happens only while the map still points to that client, and unsubscribe
 * removes the entry before closing so no reconnect follows. All clients share one Handler bound to
 * the main looper.
 */
package com.talritix.xtaxi.faye_client;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talritix.xtaxi.callbacks.Callback;
import com.saulpower.fayeclient.fayeclient.FayeClient;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONObject;

public class FayeClientManager {
    public static final String TAG = "FayeClient";

    /**
     * Maps each channel name to its live client. containsKey on this map is the only guard against
     * a second connection for a channel, and the listeners compare against it to tell a current
     * client from a stale one.
     */
    private HashMap<String, FayeClient> subscribers;
    private String uriString;
    private Handler handler = new Handler(Looper.getMainLooper());

    public FayeClientManager(String fayeUrl){
        Log.i(TAG, "Faye Manager created. Url: " + fayeUrl);
        subscribers = new HashMap<>();
        this.uriString = fayeUrl;
    }

    public void subscribe(final String channel, final Callback performAfterReceived, final Callback error){
        // On API level FROYO and below the method returns without connecting or calling either
        // callback.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO)
            if(!subscribers.containsKey(channel)){
                Log.i(TAG, "Starting Web Socket");
                URI uri = URI.create(uriString);
                final FayeClient client = new FayeClient(handler, uri, channel);

                client.setFayeListener(new BaseFayeListener(channel){
                    @Override
                    public void messageReceived(JSONObject json) {
                        super.messageReceived(json);
                        if(performAfterReceived != null)
                            performAfterReceived.call(json);
                    }

                    @Override
                    public void subscriptionFailedWithError(String errMsg) {
                        super.subscriptionFailedWithError(errMsg);
                        if(error != null)
                            error.call(errMsg);
                        // Close and drop the failed client and subscribe again
                        client.disconnectFromServer();
                        subscribers.remove(channel);
                        subscribe(channel, performAfterReceived, error);
                        Log.i(TAG, "Subscription Failed With Error: " + errMsg);
                    }

                    @Override
                    public void disconnectedFromServer() {
                        super.disconnectedFromServer();
                        // Reconnect only if this client still serves the channel: it was neither
                        // unsubscribed on purpose nor replaced by a newer client
                        if(subscribers.get(channel) == client){
                            subscribers.remove(channel);
                            subscribe(channel, performAfterReceived, error);
                        }
                    }
                });

                // The client enters the map only after connectToServer is called. From then on, a
                // second subscribe for this channel is ignored until the entry is removed.
                client.connectToServer(null);
                subscribers.put(channel, client);
            }
    }

    /**
     * Passes no error callback, so failures still trigger the retry but nothing is notified.
     */
    public void subscribe(final String channel, final Callback performAfterReceived){
        subscribe(channel, performAfterReceived, null);
    }

    public void unsubscribe(String channel){
        FayeClient client = subscribers.get(channel);
        // Removing first means the disconnectedFromServer handler finds no entry for this client
        // and does not resubscribe. For an unknown channel the map stays unchanged and nothing
        // else happens.
        subscribers.remove(channel);
        if(client != null) {
            client.unsubscribe();
            client.disconnectFromServer();
            Log.i(TAG, "Unsubscribed from " + channel + " channel");
        }
    }


}
