/*
 * Stand-in for Google Cloud Messaging of Google Play Services (com.google.android.gms.gcm), which is
 * not rebuilt: registration answers an id made from the app's package and the sender id, without any
 * network; push messages are intents whose "message_type" extra gives their type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging(context.getApplicationContext());
        return instance;
    }

    public String register(String senderId) throws IOException {
        // Never throws the IOException it declares, unlike the real call when the network fails.
        return "regid-" + context.getPackageName() + "-" + senderId;
    }

    /** The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
