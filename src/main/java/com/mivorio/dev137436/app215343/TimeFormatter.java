/*
 * Turns a millisecond position into m:ss text. Locale.US keeps ASCII digits, and integer division
 * truncates, so 1999 gives 0:01.
 */
package com.mivorio.dev137436.app215343;

import java.util.Locale;

/**
 * Formats a playback position for the control bar.
 */
public class TimeFormatter {

    /**
     * Milliseconds as minutes and two-digit seconds, "m:ss": 65000 gives "1:05"; minutes are not
     * wrapped into hours.
     */
    public static String format(long milliSeconds) {
        long seconds = milliSeconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
