/*
 * Stand-in for Google Play Services (com.google.android.gms.common), which is not rebuilt: Play
 * Services always count as available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike Play Services, which checks the device.
        return ConnectionResult.SUCCESS;
    }

    /** No error code other than SUCCESS is ever answered, so none is recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
