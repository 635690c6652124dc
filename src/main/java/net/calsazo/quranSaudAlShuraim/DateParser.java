/*
 * Tries fixed RFC 822 patterns in order with US-English day and month names, and returns the first
 * date that parses, or null.
 */
package net.calsazo.quranSaudAlShuraim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an RSS pubDate (RFC 822, with or without the day name and seconds).
 */
final class DateParser {
    /**
     * Order matters because SimpleDateFormat.parse(String) accepts text with extra characters
     * after the match, so the date-only pattern comes last; earlier, it would match a full
     * timestamp and drop the time. For example, 3 Jun 2008 11:05:30 +0000 fails the three day-name
     * patterns and parses with the fourth.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy",
    };

    private DateParser() { }

    /** @return the date, or null when the text fits none of the patterns */
    static Date parse(String text) {
        if (text == null) { return null; }
        for (String pattern : PATTERNS) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat is not
                // thread-safe; trimming keeps leading whitespace from failing every pattern.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
