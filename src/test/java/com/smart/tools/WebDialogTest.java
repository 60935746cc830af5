/*
 * Tests SmartWebView's dialog against a local HTTP server that answers every path with a page
 * titled "Page " plus the path. The ServedWebView shadow stands in for the browser engine: loads
 * record history and fire the client's page events, back and forward replay those events, and
 * getTitle fetches the served page over HTTP. The test opens page A, follows a link to B, walks
 * the history with the buttons and the Back key, checks that other keys pass through, and closes
 * the dialog. The flow checks the title text and the enabled state of the back and forward buttons
 * after each step.
 */
package com.smart.tools;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.smart.tools.webview.SmartWebView;
import com.sun.net.httpserver.HttpServer;
import com.talritix.xtaxi.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebDialogTest.ServedWebView.class)
public class WebDialogTest {

    /** The browser engine's part: loads go into the history and fire the page events; the title is read from the served page. */
    @Implements(WebView.class)
    public static class ServedWebView extends ShadowWebView {
        /**
         * The real WebView is needed because WebViewClient callbacks take the view as their first
         * argument.
         */
        @RealObject
        private WebView real;

        @Implementation
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
            // The history entry makes the next page visible to back and forward, which drive the
            // enabled state of the dialog's buttons.
            pushEntryToHistory(url);
        }

        @Implementation
        protected void goBack() {
            super.goBack();
            // After the history moves, page start and finish are fired with the URL it now points
            // at, so the dialog refreshes its title and buttons as it would after a load.
            getWebViewClient().onPageStarted(real, getUrl(), null);
            getWebViewClient().onPageFinished(real, getUrl());
        }

        @Implementation
        protected void goForward() {
            super.goForward();
            getWebViewClient().onPageStarted(real, getUrl(), null);
            getWebViewClient().onPageFinished(real, getUrl());
        }

        @Implementation
        protected String getTitle() {
            // The "\\A" delimiter makes next() return the whole response as one token. A page
            // without a title element falls back to its URL, and any I/O failure is rethrown
            // unchecked.
            try (Scanner page = new Scanner(new URL(getUrl()).openStream(), "UTF-8")) {
                Matcher m = Pattern.compile("<title>(.*)</title>").matcher(page.useDelimiter("\\A").next());
                return m.find() ? m.group(1) : getUrl();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void opensThePageFollowsTheHistoryAndCloses() throws Exception {
        // Port 0 lets the system choose a free port; the actual port is read back when building
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.8", 0), 0);
        server.createContext("/", ex -> {
            // For "/A", substring(1) drops the leading slash, so the page is titled "Page A".
            byte[] body = ("<html><head><title>Page " + ex.getRequestURI().getPath().substring(1) + "</title></head></html>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.8:" + server.getAddress().getPort() + "/";
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            new SmartWebView(activity, base + "A");
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(R.id.webview_title);
            View back = dialog.findViewById(R.id.btn_back);
            View forward = dialog.findViewById(R.id.btn_forward);
            // The title is polled rather than asserted at once, since it is set only after the
            // page has loaded.
            TestUtil.waitFor(() -> title.getText().toString().equals("Page A"));
            assertTrue(dialog.isShowing());
            assertEquals(View.GONE, dialog.findViewById(R.id.dragable_icon).getVisibility()); // a phone: full size
            // The first page has no history behind it, so back starts disabled.
            assertFalse(back.isEnabled());

            ((WebView) dialog.findViewById(R.id.webview)).loadUrl(base + "B"); // a followed link
            TestUtil.waitFor(() -> title.getText().toString().equals("Page B"));
            assertTrue(back.isEnabled());
            assertFalse(forward.isEnabled());
            back.performClick();
            // The title is asserted straight after the click with no waiting, so the back path
            // must update it synchronously.
            assertEquals("Page A", title.getText().toString());
            assertTrue(forward.isEnabled());
            forward.performClick();
            assertEquals("Page B", title.getText().toString());
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // Back steps back first
            assertEquals("Page A", title.getText().toString());
            assertTrue(dialog.isShowing());
            // other keys are left to the page, e.g. typing in a form: the dialog does not swallow them
            assertFalse(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));

            dialog.findViewById(R.id.btn_close).performClick();
            // Closing does not finish at once; two seconds of main-looper time are run before
            // checking that the dialog is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(dialog.isShowing());
        } finally {
            server.stop(0);
        }
    }
}
