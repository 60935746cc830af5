/*
 * Runs a Callback after a delay in milliseconds, either on a Timer's background thread or, through
 * performInMain, on the Android main thread by way of a Handler.
 */
package com.talritix.xtaxi.utils;

import android.os.Handler;
import android.os.Looper;

import com.talritix.xtaxi.callbacks.Callback;

import java.util.Timer;
import java.util.TimerTask;

public class Delayer {

    public static void perform(final long delay, final Callback task) {

        // Each call makes its own Timer, so the task runs on that timer's thread. The added 1 ms
        // means a delay of 0 waits 1 ms.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                task.call();
            }
        }, 1 + delay);
    }

    public static void performInMain(final long delay, final Callback task) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable post = new Runnable() {
            @Override
            public void run() {
                task.call();
            }
        };

        perform(delay, new Callback() {
            @Override
            public void call(Object... args) {
                // The timer thread only posts the Runnable, so task.call runs on the main looper.
                handler.post(post);
            }
        });
    }

}
