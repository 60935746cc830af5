/*
 * Runs StartActivity with no server, since the class does not extend ServerTestBase. The
 * server-time request fails, an alert with error_get_server_time appears, and its positive button
 * finishes the activity.
 */
package com.talritix.xtaxi;

import android.app.AlertDialog;
import android.widget.TextView;

import com.talritix.xtaxi.views.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @Test
    public void serverTimeFailureShowsErrorAndFinishes() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_get_server_time), message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work the click posts run before checking that the activity finishes.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
