package com.solbevio.dj.ramadhantiba;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval from start() until stop().
 */
public class BlinkRunner implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkRunner(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a call while already running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    /**
     * Cancels the pending tick.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
