/*
 * Runs a given toggle on the main thread every 500 ms: start() schedules tick, and each tick runs
 * the toggle and schedules the next one until stop() removes it.
 */
package net.calsazo.quranSaudAlShuraim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second between start() and stop().
 */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable toggle) { this.toggle = toggle; }

    void start() {
        // Removing first keeps a single chain when start is called twice; the first toggle comes
        // after one interval, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() { handler.removeCallbacks(tick); }
}
