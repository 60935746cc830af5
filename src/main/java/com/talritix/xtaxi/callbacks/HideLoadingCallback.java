/*
 * A Callback that ignores its arguments and calls hideLoadingDialog on the BaseActivity it was
 * built with.
 */
package com.talritix.xtaxi.callbacks;

import com.talritix.xtaxi.base.BaseActivity;

/**
 * Hides the loading dialog of the given activity.
 */
public class HideLoadingCallback implements Callback
{
    private BaseActivity activity;

    public HideLoadingCallback(BaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void call(Object... args)
    {
        activity.hideLoadingDialog();
    }
}
