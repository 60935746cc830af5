/*
 * Wraps an API error callback so that authorization failures lead to logging in again, and passes
 * every other error to the wrapped callback. When the response code in args[1] is 401 or
 * HttpRequest.RESPONSE_CODE_NO_AUTH_CHALLENGE, it opens AuthActivity if no phone is stored, or
 * otherwise re-authenticates with the stored phone and token.
 */
package com.talritix.xtaxi.callbacks.wrappers;

import com.bravalin.httprequests.HttpRequest;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.data_holders.UserDataHolder;
import com.talritix.xtaxi.json_models.AuthData;
import com.talritix.xtaxi.loggers.Logger;
import com.talritix.xtaxi.views.auth.AuthActivity;

import java.net.HttpURLConnection;
import java.util.Arrays;

public class AutoLoginWrapper implements Callback
{
    private Callback callback;
    private Logger log = new Logger(BaseApp.api.getClass());
    private UserDataHolder holder;

    public AutoLoginWrapper(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    public final void call(Object... args)
    {
        // The holder is fetched on each call, so a phone removed by an earlier failed re-login is
        // seen here.
        holder = BaseApp.getUserDataHolder();
        log.e("Error args: " + Arrays.toString(args));
        if ((int) args[1] == HttpURLConnection.HTTP_UNAUTHORIZED || (int) args[1] == HttpRequest.RESPONSE_CODE_NO_AUTH_CHALLENGE)
        {
            if(holder.getUserPhone() == null)
            {
                BaseActivity.getCurrentActivity().runActivity(AuthActivity.class);
            }
            else
            {
                // Runs before the auth call, so the queue is told to repeat its current request
                // once.
                BaseApp.api.getQueue().repeatCurrentOneTime();
                BaseApp.api.auth(new AuthData(holder.getUserPhone(), holder.getToken()), null, new Callback()
                {
                    @Override
                    public void call(Object... args)
                    {
                        // A second authorization failure means the stored credentials were
                        // rejected, so the phone is dropped and the next failure goes straight to
                        // AuthActivity.
                        if ((int) args[1] == HttpURLConnection.HTTP_UNAUTHORIZED || (int) args[1] == HttpRequest.RESPONSE_CODE_NO_AUTH_CHALLENGE)
                        {
                            holder.removeUserPhone();
                            BaseActivity.getCurrentActivity().runActivity(AuthActivity.class);
                        }
                    }
                }, null);

            }
        }
        else if (callback != null)
            callback.call(args);
    }
}
