/*
 * One loop drives the app in real time until the deadline passes or no activity is left. Every 50
 * ms it hands the top activity and the latest showing dialog to two Watch objects. It then
 * advances the main looper by the wall-clock time that has passed and sends a location fix every
 * five seconds. Finally it starts every queued service, pushes at most one newly started activity,
 * and pops finishing ones. The stack, the screen counter and the two watchers are shared by the
 * loop and the helpers below.
 */
package com.talritix.xtaxi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talritix.xtaxi.views.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test (its name keeps it out of the normal test run): starts the
 * server stand-in and does the host's part for the app under Robolectric. Robolectric builds the
 * manifest's application; this gives the device a GPS fix (-Dlauncher.lat, -Dlauncher.lon), starts
 * StartActivity, runs the main looper in real time for -Dlauncher.seconds, brings up the activities
 * and services the app starts, and prints each new screen or dialog with its visible texts and a PNG
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * The last controller is the foreground activity; the ones below it are kept stopped.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final File screens = new File("target/screens");
    /**
     * The counter numbers the PNG files in the order they are written.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        screens.mkdirs();

        stack.add(Robolectric.buildActivity(StartActivity.class).setup());
        // Starting lastFix at 0 makes the very first pass send a fix, since now − 0 is far above
        // 5000.
        long end = System.currentTimeMillis() + Long.getLong("launcher.seconds", 60) * 1000, last = System.currentTimeMillis(), lastFix = 0;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            Activity top = stack.get(stack.size() - 1).get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            screen.watch(top.getClass().getSimpleName(), top, top.getWindow().getDecorView());
            if (dialog != null && dialog.isShowing())
                this.dialog.watch(top.getClass().getSimpleName() + "-dialog", dialog, dialog.getWindow().getDecorView());
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Robolectric's main looper does not advance on its own; idling it by the real gap
            // since the last pass (about 50 ms plus the loop's work) keeps the app's timers in
            // step with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now - lastFix > 5000) {
                lastFix = now;
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                    gps.simulateLocation(fix(provider));
            }
            Intent service;
            // The queue is drained completely, so several services started in one step are all
            // brought up before the next pass.
            while ((service = host.getNextStartedService()) != null)
                startService(service);
            // Only one started activity is taken per pass; any others wait in the queue for later
            // passes.
            Intent next = host.getNextStartedActivity();
            if (next != null) {
                // Flushing first shows the current screen once even if it changed less than 700 ms
                // ago, so no screen is lost when a new activity takes over.
                screen.flush(false);
                if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
                // The intent is passed on, so the new activity sees the extras it was started
                // with.
                stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            }
            // Activities below the top are stopped; a finishing one is destroyed, and the one under
            // a finishing top comes back.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().isFinishing()) continue;
                boolean atTop = i == stack.size() - 1;
                if (atTop) stack.get(i).pause().stop();
                stack.remove(i).destroy();
                // Only when the removed activity was on top does the one beneath it come back
                // through restart and resume.
                if (atTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }
        // The forced flush prints the final screen even if it was already shown.
        screen.flush(true);
        StubServer.stopAll();
    }

    private static Location fix(String provider) {
        Location l = new Location(provider);
        // Coordinates come from system properties, with built-in defaults when they are not set.
        l.setLatitude(Double.parseDouble(System.getProperty("launcher.lat", "53.9023")));
        l.setLongitude(Double.parseDouble(System.getProperty("launcher.lon", "27.5619")));
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so each fix is
        // as new as the moment it is sent.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Each service is created and given one start command with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Shows a window once it is new or its texts changed and then stayed the same for 700 ms, or
     * when it is left before that.
     */
    private class Watch {
        private String key, shownKey, name;
        private View root;
        private List<String> texts;
        private long since;

        /**
         * The key joins the window's identity hash with its visible texts, so a new window or a
         * change of text restarts the 700 ms timer. Once the same key is seen more than 700 ms
         * later, it is shown. For example, texts that change at 0 ms and are still the same at 750
         * ms are printed once.
         */
        void watch(String name, Object window, View root) throws Exception {
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            String k = System.identityHashCode(window) + " " + texts;
            if (!k.equals(key)) {
                key = k;
                since = System.currentTimeMillis();
                this.name = name;
                this.root = root;
                this.texts = texts;
            } else if (System.currentTimeMillis() - since > 700) {
                flush(false);
            }
        }

        void flush(boolean always) throws Exception {
            // Without always, a key that has already been shown is skipped, so a stable screen is
            // printed only once however long it stays.
            if (key != null && (always || !key.equals(shownKey))) {
                shownKey = key;
                show(name, root, texts);
            }
        }
    }

    private final Watch screen = new Watch(), dialog = new Watch();

    private void show(String name, View root, List<String> texts) throws Exception {
        System.out.println("=== SCREEN " + name + ": " + texts);
        // A view that has not been laid out still gets its texts printed, but no PNG is written
        // and the counter is not advanced.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are named like "01-StartActivity.png", with the counter first so they sort in
        // order.
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    saved " + file);
    }

    private static void collectTexts(View v, List<String> out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty EditText is listed as its hint in brackets; an empty plain TextView gives
            // nothing and is left out.
            CharSequence s = t.getText().length() == 0 && t instanceof EditText ? "[" + t.getHint() + "]" : t.getText();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
