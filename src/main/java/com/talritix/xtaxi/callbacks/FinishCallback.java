/*
 * A Callback that finishes the activity it was built with, ignoring any arguments it is called
 * with.
 */
package com.talritix.xtaxi.callbacks;

import android.app.Activity;

/**
 * Finishes the given activity.
 */
public class FinishCallback implements Callback
{
    private Activity activity;

    public FinishCallback(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void call(Object... args)
    {
        activity.finish();
    }
}
