/*
 * Formats and parses timestamps in one fixed UTC, US-locale pattern; each call builds its own
 * SimpleDateFormat, because that class keeps mutable state and can't be shared between threads.
 */
package com.mivorio.dev137436.app215343;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the YouTube tables store them: "yyyy-MM-dd HH:mm:ss" in UTC, so stored dates sort as
 * text in time order.
 */
public final class DateUtils {

    private DateUtils() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Locale.US keeps the digits Western whatever the device language, and UTC makes the text
        // independent of the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The current time in the stored format. */
    public static String now() {
        return format().format(new Date());
    }

    /** A date in the stored format, or null when text is not one. */
    public static Date parse(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
