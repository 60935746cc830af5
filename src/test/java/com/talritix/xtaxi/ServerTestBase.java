/*
 * JUnit runs these superclass @Before and @After methods around each subclass's own. So StubServer
 * is reset before a subclass's setUp, the app's calls are drained after each test, and the server
 * stops once when the class ends.
 */
package com.talritix.xtaxi;

import android.os.AsyncTask;

import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.views.main.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the tests that run the app against the server stand-in: a fresh server state for each test,
 * the app's HTTP calls still in flight finished within the test that made them (so no answer lands in the
 * next test's app), and the ports freed after the class.
 */
public abstract class ServerTestBase {

    @Before
    public void startStubServer() throws Exception {
        TestUtil.startServer();
    }

    @After
    public void finishAppCalls() throws Exception {
        // MainActivity looks up the user's city after a 1 s timer: let it fire within this test.
        if (BaseApp.runActivities.containsKey(MainActivity.class)) {
            // 1.1 s outlasts the 1 s timer, and idling then runs the work it posted.
            Thread.sleep(1100);
            ShadowLooper.idleMainLooper();
        }
        // The app's HTTP calls run on AsyncTask's pool. This waits at most 5 s while any call is
        // active, then idles so their answers reach the app now.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 5000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @AfterClass
    public static void stopStubServer() {
        TestUtil.stopServer();
    }
}
