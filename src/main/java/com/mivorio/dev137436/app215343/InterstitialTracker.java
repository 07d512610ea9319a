/*
 * Keeps one process-wide timestamp of the most recent interstitial event, held only in memory, so
 * it starts again at 0 in a new process.
 */
package com.mivorio.dev137436.app215343;

/**
 * Records when an interstitial last ran: InterstitialHelperBase calls update() whenever its action
 * has run or the ad has closed or failed.
 */
public final class InterstitialTracker {

    /** System.currentTimeMillis() of the last update(), 0 before the first. */
    static long lastUpdateTime;

    private InterstitialTracker() {
    }

    public static void update() {
        lastUpdateTime = System.currentTimeMillis();
    }
}
