package com.dormeren.ansheedmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times, durations and download byte counts for display.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time is "0:00". */
    public static String formatTime(long millis) {
        return formatSeconds(millis / 1000);
    }

    /** A duration in seconds, in the format of {@link #formatTime(long)}. */
    public static String formatSeconds(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** The format (two %s: bytes so far, total) filled with the two sizes as short file sizes. */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(Locale.US, format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /** The format (one %s: bytes so far) filled with the size as a short file size. */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(Locale.US, format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes as whole kilobytes, within 0 and Integer.MAX_VALUE (a ProgressBar value). */
    public static int toKilobytes(long bytes) {
        long kilobytes = bytes / 1024;
        if (kilobytes < 0) {
            return 0;
        }
        return kilobytes > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) kilobytes;
    }
}
