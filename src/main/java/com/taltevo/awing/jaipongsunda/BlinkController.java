package com.taltevo.awing.jaipongsunda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the main thread, since the action toggles a view. start()
 * may be called again while running: the screens start it from several callbacks.
 */
final class BlinkController {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    /** Leaves the view as the last tick left it; callers restore its visibility. */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
