/*
 * Repeats a toggle on the main thread at a fixed interval, with blinkRunnable re-posting itself
 * through blinkHandler for as long as the blinking flag stays set.
 */
package com.mivorio.dev137436.app215343;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every delayMilliSeconds while blinking is set. The owner starts it by posting
 * blinkRunnable on blinkHandler and setting blinking, and stops it by removing blinkRunnable and
 * clearing blinking; blinkRunnable re-posts itself after each run until then.
 */
public class BlinkTimer {
    public boolean blinking;
    public final Handler blinkHandler = new Handler(Looper.getMainLooper());
    public long delayMilliSeconds = 500;
    public final Runnable blinkRunnable;

    public BlinkTimer(final Runnable toggle) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // Checked after the toggle, so clearing blinking still lets one last toggle run
                // but stops further posts; delayMilliSeconds is read on each run, so a change
                // applies to the next post.
                if (blinking) {
                    blinkHandler.postDelayed(this, delayMilliSeconds);
                }
            }
        };
    }
}
