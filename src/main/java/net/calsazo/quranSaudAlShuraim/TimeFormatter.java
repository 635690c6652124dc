/*
 * Builds display strings for the player and the download status: play times from seconds or
 * milliseconds, and byte counts through the platform's file-size formatter.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as m:ss or h:mm:ss, and byte counts for the download status.
 */
final class TimeFormatter {
    private TimeFormatter() { }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        // Example: 3725 seconds gives hours 1, minutes 62 % 60 = 2 and seconds 5, so "1:02:05";
        // 125 seconds gives "2:05". Locale.US keeps ASCII digits in every locale.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Integer division drops the remainder, so 1999 ms shows as 0:01.
     */
    static String formatMillis(int millis) { return formatSeconds(millis / 1000); }

    /** @param format a format with one %s for the size */
    static String formatBytes(Context context, long bytes, String format) {
        // The format string itself is applied with the default locale; only the size text comes
        // from formatFileSize.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** @param format a format with two %s: the bytes so far and the total */
    static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    /** Byte counts in KiB, so that they fit a ProgressBar's int. */
    static int toProgressUnits(long bytes) { return (int) (bytes / 1024); }
}
