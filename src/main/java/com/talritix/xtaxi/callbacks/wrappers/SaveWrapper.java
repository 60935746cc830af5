/*
 * Runs a wrapped callback and swallows any Exception it throws, printing the stack trace instead;
 * a null wrapped callback fails and is caught the same way.
 */
package com.talritix.xtaxi.callbacks.wrappers;

import com.talritix.xtaxi.callbacks.Callback;

public class SaveWrapper implements Callback
{
    Callback callback;

    public SaveWrapper(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    public final void call(Object... args)
    {
        try
        {
            callback.call(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
