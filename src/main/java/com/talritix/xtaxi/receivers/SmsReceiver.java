/*
 * For each message part in an SMS broadcast, forwards the body to the current AuthActivity when
 * one exists and the sender matches BaseApp's SMS address.
 */
package com.talritix.xtaxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.views.auth.AuthActivity;

/**
 * Hands the body of an incoming SMS from the app's SMS sender to the open AuthActivity, which
 * fills in and submits the code. Other messages, or no open AuthActivity, are ignored.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AuthActivity auth = AuthActivity.getCurrent();
        // A long text arrives as several SmsMessage parts, and each part is forwarded on its own.
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent))
            if (auth != null && BaseApp.getSmsDisplayAddress().equals(sms.getOriginatingAddress()))
                auth.onSmsReceived(sms.getMessageBody());
    }
}
