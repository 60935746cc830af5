/*
 * Steps a phase value from 0 toward 1 on a background AsyncTask, reporting each step to a listener
 * and then reporting the end on the main thread. The constructor works out the step count, the
 * time per step and the phase increment. startPhasing runs one cycle at a time, guarded by
 * phasingNow.
 */
package com.talritix.xtaxi.utils;

import android.os.AsyncTask;

public class Phaser {

    public interface IterationListener {
        void onIteration(double phase, int iteration);
        void onPhasingEnd();
    }

    private int iterations;
    private double phaseIncValue;
    private long fullCycleTime;
    private long iterationTime;
    private int currentIteration;
    private double phase;
    private IterationListener listener;
    private boolean phasingNow = false;


    public Phaser(int iterationsPerSec, long fullCycleTime) {
        // Only whole seconds of the cycle count. For example, 30 per second with a 2500 ms cycle
        // gives 30 * 2 = 60 iterations, 2500 / 60 = 41 ms each, and a step of 1/60. A cycle under
        // 1000 ms or a zero iterationsPerSec gives 0 iterations, and the next line then throws
        // ArithmeticException.
        iterations = (int) (iterationsPerSec * (fullCycleTime/1000));
        this.fullCycleTime = fullCycleTime;
        iterationTime = fullCycleTime / iterations;
        phaseIncValue = 1 / (double) iterations;
    }

    public void setListener(IterationListener listener) {
        this.listener = listener;
    }

    /**
     * Calls made while a cycle is running are ignored. setListener must come first, since both
     * callbacks go to listener without a null check.
     */
    public synchronized void startPhasing() {
        if(!phasingNow) {
            phasingNow = true;
            currentIteration = 0;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    phase = 0;
                    while (phase < 1) {
                        currentIteration += 1;
                        // This runs on the pool thread, not the UI thread.
                        listener.onIteration(phase, currentIteration);
                        sleep(iterationTime);
                        phase += phaseIncValue;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // onPostExecute runs on the main thread, so the flag clears and onPhasingEnd
                    // fires there, which allows a new cycle to start.
                    phasingNow = false;
                    listener.onPhasingEnd();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private void sleep(long time) {
        try {
            Thread.sleep(time);
        }catch (InterruptedException e) {
            // An interrupt only shortens that one pause; the loop carries on.
            e.printStackTrace();
        }
    }


}
