/*
 * Wraps android.util.Log so that each instance writes under one tag, taken either from a class's
 * simple name or given directly. A message is written only when both the per-instance flag and the
 * static flag shared by every Logger are true, and both start out true.
 */
package com.talritix.xtaxi.loggers;

import android.util.Log;

public class Logger {

    private static boolean allLogsOn = true;

    private String tag;
    private boolean logs = true;

    public Logger(Class clazz) {
        tag = clazz.getSimpleName();
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void setAllLogsOn(boolean b) {
        allLogsOn = b;
    }

    public boolean isLogs() {
        return logs;
    }

    public void setLogs(boolean logs) {
        this.logs = logs;
    }

    public void d(String msg) {
        if (isLogs() && allLogsOn) {
            Log.d(tag, msg);
        }
    }

    public void e(String msg) {
        if (isLogs() && allLogsOn) {
            Log.e(tag, msg);
        }
    }

    public void i(String msg) {
        if (isLogs() && allLogsOn) {
            Log.i(tag, msg);
        }
    }

    public void v(String msg) {
        if (isLogs() && allLogsOn) {
            Log.v(tag, msg);
        }
    }
}
