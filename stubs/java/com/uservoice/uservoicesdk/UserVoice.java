/*
 * Stand-in for the UserVoice feedback SDK (com.uservoice.uservoicesdk), which is not rebuilt:
 * "post idea" opens the configured feedback address in a browser.
 */
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class UserVoice {
    private static Config config;

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    /** Does nothing before init. */
    public static void launchPostIdea(Context context) {
        if (config == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("UserVoice", "No app opens " + config.url);
        }
    }
}
