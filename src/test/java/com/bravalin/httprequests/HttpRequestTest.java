/*
 * Checks HttpRequest end to end against local HttpServer instances under Robolectric. Every test
 * sends one request whose callbacks append to a shared list, waits until a complete entry appears,
 * then compares the joined list. This pins both which callbacks ran and their order. A fresh
 * server with echo, 404 and slow paths runs for each test.
 */
package com.bravalin.httprequests;

import android.os.Looper;

import com.bravalin.httprequests.user_interfaces.SimpleCallback;
import com.bravalin.httprequests.user_interfaces.StreamCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talritix.xtaxi.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private HttpServer server;
    private String base;
    /**
     * Synchronized because callbacks append from request threads while the test thread reads and
     * clears it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.8", 0), 0);
        // Echoes "method content-type body", so a GET without body or type yields "GET null " with
        // a trailing space.
        server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " "
                + ex.getRequestHeaders().getFirst("Content-Type") + " " + read(ex.getRequestBody())));
        server.createContext("/missing", ex -> reply(ex, 404, "no such order"));
        server.createContext("/slow", ex -> {
            // Sleeps 1500 ms, far past the 300 ms timeout used in failuresGetNegativeCodes.
            try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
            reply(ex, 200, "late");
        });
        server.start();
        base = "http://127.0.0.8:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postsJsonAndGetsTheBody() throws Exception {
        HttpRequest request = new HttpRequest().url(base + "/echo").method(HttpRequest.Method.POST)
                .data(Collections.singletonMap("city", "Minsk"));
        assertEquals("success 200 POST application/json {\"city\":\"Minsk\"}, complete 200", run(request));
    }

    @Test
    public void streamSuccessReadsInTheBackgroundThenCalls() throws Exception {
        HttpRequest request = new HttpRequest().url(base + "/echo").method(HttpRequest.Method.GET).success(new StreamCallback() {
            @Override
            public void callInBackground(InputStream is, int code) {
                calls.add("stream " + code + " " + read(is) + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void call(int code) {
                calls.add("call " + code);
            }
        });
        // "GET null  main=false" means no Content-Type was sent, the empty body left two spaces,
        // and the stream was read off the main looper before call ran.
        assertEquals("stream 200 GET null  main=false, call 200, complete 200", run(request));
    }

    @Test
    public void errorGetsTheErrorBody() throws Exception {
        // No success runs for a 404; error gets the error body and complete still follows with the
        // same code.
        assertEquals("error 404 no such order, complete 404", run(new HttpRequest().url(base + "/missing").method(HttpRequest.Method.GET)));
    }

    @Test
    public void failuresGetNegativeCodes() throws Exception {
        // A 300 ms timeout against the 1500 ms path gives -2.
        assertFailure(-2, new HttpRequest().url(base + "/slow").timeout(300));
        // The .invalid domain never resolves, giving -3 for an unknown host.
        assertFailure(-3, new HttpRequest().url("http://nowhere.invalid/"));
        // Binding then closing a socket leaves a port with nothing listening, so the connection is
        // refused and reported as -1.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.8"));
        closed.close();
        assertFailure(-1, new HttpRequest().url("http://127.0.0.8:" + closed.getLocalPort() + "/"));

        // A redirect to another host (a captive portal's login page) is not the asked server's answer.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.9", 0), 0);
        portal.createContext("/", ex -> reply(ex, 200, "portal login"));
        portal.start();
        server.createContext("/away", ex -> {
            // Answers 302 with a Location on the portal's host, so following it leaves the asked
            // server.
            ex.getResponseHeaders().set("Location", "http://127.0.0.9:" + portal.getAddress().getPort() + "/");
            reply(ex, 302, "");
        });
        try {
            calls.clear();
            assertFailure(-1, new HttpRequest().url(base + "/away"));
            assertTrue(calls.get(0), calls.get(0).contains("NetworkAuthException"));
        } finally {
            portal.stop(0);
        }
    }

    private void assertFailure(int code, HttpRequest request) throws Exception {
        // Cleared first because one test runs several failures and run returns the whole list.
        calls.clear();
        String result = run(request.method(HttpRequest.Method.GET));
        // A failure's message starts with "Instance: " and complete carries the same negative
        // code.
        assertTrue(result, result.startsWith("error " + code + " Instance: ") && result.endsWith("complete " + code));
    }

    /** Sends with logging callbacks (a simple success unless one is set) and returns what was called, in order. */
    private String run(HttpRequest request) throws Exception {
        // A stream success set by the test is kept; otherwise a logging simple success is added.
        if (request.getStreamSuccess() == null) {
            request.success(log("success"));
        }
        request.error(log("error")).complete(code -> calls.add("complete " + code)).send();
        // complete ends every expected sequence, so once it is logged the list is final.
        TestUtil.waitFor(() -> String.join(", ", calls).contains("complete"));
        return String.join(", ", calls);
    }

    private SimpleCallback log(final String name) {
        return new SimpleCallback() {
            @Override
            public void call(String response, int code) {
                // trim drops trailing line breaks from bodies; a null response would throw here.
                calls.add(name + " " + code + " " + response.trim());
            }
        };
    }

    private static String read(InputStream is) {
        // \A matches only at the input's start, so the whole stream is one token; an empty stream
        // has none and gives "".
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // A length of 0, as in the 302 reply, makes HttpServer use chunked encoding, which here
        // sends an empty body.
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
