/*
 * Stand-in for the BugSense crash reporting library (com.bugsense.trace), which is not rebuilt:
 * sessions and breadcrumbs are only logged; nothing is sent anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "Session started for " + context.getClass().getSimpleName());
    }

    /**
     * Drops the callback; real BugSense keeps it and calls lastBreath on a crash.
     */
    public static void setExceptionCallback(ExceptionCallback callback) {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, breadcrumb);
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "Session closed for " + context.getClass().getSimpleName());
    }
}
