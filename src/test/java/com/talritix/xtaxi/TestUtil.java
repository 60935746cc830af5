/*
 * Static helpers every server test uses. startServer and stopServer bracket StubServer, and
 * waitFor polls a condition while running the main looper so the app's callbacks proceed. http and
 * signIn share send, which talks to the server through a client of its own, apart from the app's
 * connection and cookies.
 */
package com.talritix.xtaxi;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Shared test helpers: the server stand-in, waiting for the app's real HTTP calls, and plain calls
 * to the stand-in as a tester (the drivers' side) or another device of a customer would make them.
 */
public class TestUtil {

    /**
     * One client for all calls; it has no cookie handler, so a session goes only in the header
     * send sets.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Starts the server stand-in (once) and empties its orders, offers, reviews and sessions; call from @Before. */
    public static void startServer() throws IOException {
        StubServer.start();
        StubServer.reset();
    }

    /** Frees the ports again, as other test classes expect no server; call from @AfterClass. */
    public static void stopServer() {
        StubServer.stopAll();
    }

    /** Idles the main looper with short sleeps until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks at once, then every 20 ms. Idling the main looper each round runs the app's
        // posted callbacks; without it, a condition set from there could never hold.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** Waits for the next activity the app starts and returns (and consumes) its intent. */
    public static Intent waitForStartedActivity() throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // peek waits without consuming; getNext then removes the intent, so the next call sees the
        // following start.
        waitFor(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /**
     * POSTs body (GETs when null) to path on the stand-in with the given session cookie (or none),
     * apart from the app's cookies; returns the answer's body, fails on a code other than 2xx.
     * E.g. http("/driver/offer?order=1&car=1&minutes=5", "", null).
     */
    public static String http(String path, String body, String cookie) throws Exception {
        return send(path, body, cookie).body();
    }

    /** Signs phone in as its other device would and returns the session cookie. */
    public static String signIn(String phone) throws Exception {
        // Keeps the first Set-Cookie up to its first semicolon, the name=value pair; if there is
        // no Set-Cookie, get() throws.
        return send("/api/v2/auth", "{\"phone\":\"" + phone + "\"}", null).headers().firstValue("Set-Cookie").get().split(";")[0];
    }

    private static HttpResponse<String> send(String path, String body, String cookie) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + StubServer.HOST + path));
        if (cookie != null) b.header("Cookie", cookie);
        // A null body gives a GET with no body, while an empty string still POSTs.
        b.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division by 100 maps any 2xx to 2; any other code fails the test with the path,
        // code and body.
        if (r.statusCode() / 100 != 2) throw new AssertionError(path + ": HTTP " + r.statusCode() + " " + r.body());
        return r;
    }
}
