/*
 * Stand-in for the FayeClient library (com.saulpower.fayeclient), which is not served: a small Bayeux
 * client for one channel over HTTP long-polling, written from the app's callers (FayeClientManager,
 * BaseFayeListener). Every request is a POST of a JSON array of Bayeux messages to the given URI;
 * every listener call is posted to the given Handler.
 */
package com.saulpower.fayeclient.fayeclient;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public class FayeClient {

    public interface FayeListener {
        void connectedToServer();
        void disconnectedFromServer();
        void subscribedToChannel(String subscription);
        void subscriptionFailedWithError(String error);
        void messageReceived(JSONObject json);
    }

    private static final long RETRY_DELAY_MS = 2000;

    private final Handler handler;
    private final URI uri;
    private final String channel;
    private volatile FayeListener listener;
    private volatile String clientId;
    private volatile boolean stopped;
    private boolean disconnectSent;
    private int nextId = 1;

    public FayeClient(Handler handler, URI uri, String channel) {
        this.handler = handler;
        this.uri = uri;
        this.channel = channel;
    }

    public void setFayeListener(FayeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the background thread: handshake, subscribe, then /meta/connect long-polls until
     * disconnectFromServer(). Network errors are retried after a short delay with a new handshake.
     * @param extension sent as "ext" of the handshake when not null
     */
    public void connectToServer(final JSONObject extension) {
        // Context is ignored in this stub; the SDK's init keeps it for its own session and shows
        // its own in-app post-idea screen.
        start(() -> {
            while (!stopped) {
                try {
                    if (clientId == null && (!handshake(extension) || !subscribe()))
                        break;
                    connect();
                } catch (IOException | JSONException e) {
                    clientId = null;
                    sleep();
                }
            }
            sendDisconnect();
        });
    }

    /** Unsubscribes from the channel; the connection stays open until disconnectFromServer(). */
    public void unsubscribe() {
        final String id = clientId;
        if (id == null) return;
        start(() -> {
            try {
                send(message("/meta/unsubscribe").put("clientId", id).put("subscription", channel));
            } catch (IOException | JSONException ignored) {}
        });
    }

    /** Stops long-polling and disconnects; disconnectedFromServer follows. */
    public void disconnectFromServer() {
        stopped = true;
        start(() -> {
            sendDisconnect();
            handler.post(() -> {
                FayeListener l = listener;
                if (l != null) l.disconnectedFromServer();
            });
        });
    }

    private boolean handshake(JSONObject extension) throws IOException, JSONException {
        JSONObject msg = message("/meta/handshake")
                .put("version", "1.0")
                .put("minimumVersion", "1.0")
                .put("supportedConnectionTypes", new JSONArray().put("long-polling"));
        if (extension != null) msg.put("ext", extension);
        JSONObject reply = send(msg);
        if (!reply.optBoolean("successful") || reply.optString("clientId", "").isEmpty())
            throw new IOException("Handshake failed: " + reply.optString("error"));
        clientId = reply.getString("clientId");
        if (stopped) return false;
        handler.post(() -> {
            FayeListener l = listener;
            if (l != null) l.connectedToServer();
        });
        return true;
    }

    /** Returns false, after reporting the error, when the server refuses the subscription. */
    private boolean subscribe() throws IOException, JSONException {
        final JSONObject reply = send(message("/meta/subscribe").put("clientId", clientId).put("subscription", channel));
        final boolean ok = reply.optBoolean("successful");
        if (!ok) stopped = true;
        handler.post(() -> {
            FayeListener l = listener;
            if (l == null) return;
            if (ok) l.subscribedToChannel(reply.optString("subscription", channel));
            else l.subscriptionFailedWithError(reply.optString("error", "subscription refused"));
        });
        return ok;
    }

    private void connect() throws IOException, JSONException {
        JSONObject reply = send(message("/meta/connect").put("clientId", clientId).put("connectionType", "long-polling"));
        if (!reply.optBoolean("successful")) {
            JSONObject advice = reply.optJSONObject("advice");
            if (advice != null && "none".equals(advice.optString("reconnect"))) {
                disconnectFromServer();
                return;
            }
            // Unknown client or other refusal: handshake and subscribe again after a pause.
            clientId = null;
            sleep();
        }
    }

    private synchronized void sendDisconnect() {
        if (disconnectSent || clientId == null) return;
        disconnectSent = true;
        try {
            send(message("/meta/disconnect").put("clientId", clientId));
        } catch (IOException | JSONException ignored) {}
    }

    private synchronized JSONObject message(String metaChannel) throws JSONException {
        return new JSONObject().put("channel", metaChannel).put("id", String.valueOf(nextId++));
    }

    /**
     * POSTs [msg] and returns the reply on msg's channel; data messages on this client's channel
     * found in the response are delivered to the listener.
     */
    private JSONObject send(JSONObject msg) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(90000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(new JSONArray().put(msg).toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            in.close();
            JSONArray messages = new JSONArray(body.toString("UTF-8"));
            JSONObject reply = null;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                String ch = m.optString("channel");
                if (ch.equals(msg.getString("channel")) && reply == null) reply = m;
                else if (ch.equals(channel)) deliver(m.optJSONObject("data"));
            }
            if (reply == null) throw new IOException("No reply on " + msg.getString("channel"));
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    private void deliver(final JSONObject data) {
        if (data == null) return;
        handler.post(() -> {
            FayeListener l = listener;
            if (l != null && !stopped) l.messageReceived(data);
        });
    }

    /** Daemon threads, so a pending long-poll never keeps the process alive. */
    private void start(Runnable r) {
        Thread t = new Thread(r, "FayeClient " + channel);
        t.setDaemon(true);
        t.start();
    }

    private void sleep() {
        try {
            Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            stopped = true;
        }
    }
}
