/*
 * Unit tests under Robolectric for Phaser's steps and single run, Delayer's thread choice, and
 * RequestQueue's one-at-a-time priority order against a local HttpServer. They also cover car ids
 * read from Offer, CarLocation and CarMarkersManager. Listeners run off the test thread, so
 * results go into synchronized lists or one-element arrays that are read through TestUtil.waitFor.
 */
package com.talritix.xtaxi;

import android.app.Activity;
import android.os.Looper;

import com.bravalin.httprequests.HttpRequest;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.talritix.xtaxi.api.RequestQueue;
import com.talritix.xtaxi.containers.CarMarkersManager;
import com.talritix.xtaxi.json_models.CarLocation;
import com.talritix.xtaxi.json_models.Offer;

import com.talritix.xtaxi.utils.Delayer;
import com.talritix.xtaxi.utils.Phaser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.osmdroid.views.MapView;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void phaserStepsFromZeroTowardOneOncePerStart() throws Exception {
        final List<Double> phases = Collections.synchronizedList(new ArrayList<Double>());
        final int[] ends = {0};
        // 20 iterations over 1000 ms; the test expects the phase to rise by 1/20 per step (0,
        // 0.05, ...) and never reach 1.
        Phaser phaser = new Phaser(20, 1000);
        phaser.setListener(new Phaser.IterationListener() {
            @Override
            public void onIteration(double phase, int iteration) {
                phases.add(phase);
            }

            @Override
            public void onPhasingEnd() {
                ends[0]++;
            }
        });
        phaser.startPhasing();
        phaser.startPhasing(); // ignored while phasing
        TestUtil.waitFor(() -> ends[0] == 1);
        // 20 or 21 calls are both accepted; either way the last phase must stay under 1.
        assertTrue(phases.toString(), phases.size() == 20 || phases.size() == 21);
        assertEquals(0.0, phases.get(0), 0);
        assertEquals(0.05, phases.get(1), 1e-9);
        assertTrue(phases.get(phases.size() - 1) < 1);
    }

    @Test
    public void delayerRunsInTheBackgroundOrOnTheMainThread() throws Exception {
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        long start = System.currentTimeMillis();
        // perform waits 100 ms off the main thread, and performInMain with no delay runs on the
        // main looper, so it comes first.
        Delayer.perform(100, args -> runs.add("perform main=" + (Looper.myLooper() == Looper.getMainLooper())));
        Delayer.performInMain(0, args -> runs.add("inMain main=" + (Looper.myLooper() == Looper.getMainLooper())));
        TestUtil.waitFor(() -> runs.size() == 2);
        assertEquals("[inMain main=true, perform main=false]", runs.toString());
        // At least 100 ms elapsed shows that perform waited its delay.
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    @Test
    public void requestQueueSendsOneAtATimeHighPriorityFirst() throws Exception {
        final List<String> served = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 takes a free port. The cached pool lets the server answer requests in parallel,
        // so the order seen reflects the queue alone.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.8", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            served.add(path);
            // /slow holds its answer 300 ms, and nothing else may arrive meanwhile if the queue
            // sends one request at a time.
            if (path.equals("/slow")) {
                try { Thread.sleep(300); } catch (InterruptedException ignored) { }
                served.add("/slow answered");
            }
            // Code 200 with length -1 means no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.8:" + server.getAddress().getPort();
            final int[] completed = {0};
            RequestQueue queue = new RequestQueue();
            for (String path : new String[]{"/slow", "/medium", "/high"}) {
                HttpRequest request = new HttpRequest().url(base + path).method(HttpRequest.Method.GET).complete(code -> completed[0]++);
                // /high is added last but with HIGH priority.
                queue.add(request, path.equals("/high") ? RequestQueue.Priority.HIGH : RequestQueue.Priority.MEDIUM);
            }
            TestUtil.waitFor(() -> completed[0] == 3);
            // /slow is already in flight when the others queue up; after its answer, /high must
            // precede /medium.
            assertEquals("[/slow, /slow answered, /high, /medium]", served.toString());
        } finally {
            // The server is stopped even when an assertion fails, freeing the port.
            server.stop(0);
        }
    }

    @Test
    public void offersAndCarMarkersGiveTheirCarsId() {
        // an offer pushed with its car's id alone
        assertEquals(3, new Gson().fromJson("{\"id\":5,\"car_id\":3}", Offer.class).getCarId());

        // The MapView needs a real activity context.
        CarMarkersManager markers = new CarMarkersManager(new MapView(Robolectric.buildActivity(Activity.class).setup().get(), 256), null);
        for (int car : new int[]{9, 7}) {
            markers.put(new Gson().fromJson("{\"car_id\":" + car + ",\"lat\":53.9,\"lng\":27.5,\"state\":\"Free\"}", CarLocation.class));
        }
        // Markers are kept in the sparse array by car id; the marker for 7 gives back 7, though 9
        // was put first.
        assertEquals(7, markers.getCarId(markers.getSparseArrayMarkers().get(7)));
    }
}
