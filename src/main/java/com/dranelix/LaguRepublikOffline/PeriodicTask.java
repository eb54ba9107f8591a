package com.dranelix.LaguRepublikOffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running. Start it by posting
 * runnable on handler and setting running.
 */
public class PeriodicTask {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long intervalMillis = 500;

    public PeriodicTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts only if running is still true when the run ends, so calling stop()
                // inside the task ends the chain. intervalMillis is read again before each repost.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
