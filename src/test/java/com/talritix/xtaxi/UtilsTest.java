package com.talritix.xtaxi;

import android.os.Looper;

import com.talritix.xtaxi.utils.Delayer;
import com.talritix.xtaxi.utils.Phaser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(phases.toString(), phases.size() == 20 || phases.size() == 21);
        assertEquals(0.0, phases.get(0), 0);
        assertEquals(0.05, phases.get(1), 1e-9);
        assertTrue(phases.get(phases.size() - 1) < 1);
    }

    @Test
    public void delayerRunsInTheBackgroundOrOnTheMainThread() throws Exception {
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        long start = System.currentTimeMillis();
        Delayer.perform(100, args -> runs.add("perform main=" + (Looper.myLooper() == Looper.getMainLooper())));
        Delayer.performInMain(0, args -> runs.add("inMain main=" + (Looper.myLooper() == Looper.getMainLooper())));
        TestUtil.waitFor(() -> runs.size() == 2);
        assertEquals("[inMain main=true, perform main=false]", runs.toString());
        assertTrue(System.currentTimeMillis() - start >= 100);
    }
}
