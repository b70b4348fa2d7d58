package com.jalsaro.sholawatwafiqazizahoffline;

import android.os.Handler;

/**
 * Runs a task again and again, every delay milliseconds, while running is set.
 * The owner posts runnable through handler to start and removes it to stop.
 */
public class BlinkHelper {
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public boolean running = false;
    public long delay = 500;

    public BlinkHelper(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task runs, so clearing running still lets one more run happen;
                // removing runnable from the handler stops it at once.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
