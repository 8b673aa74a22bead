package com.dormeren.ansheedmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the date strings of feeds: RSS pubDate (RFC 822), ISO 8601 and bare years.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss", "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    /** The date, or null for null, empty or unreadable text. */
    public static Date parse(final String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        // The weekday adds nothing and is often wrong; ISO offsets lose their colon, "Z" means UTC.
        final String text = s.trim().replaceFirst("^[A-Za-z]+,\\s*", "")
                .replaceFirst("(T[\\d:.]+)Z$", "$1+0000").replaceFirst("(T[\\d:.]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (final String pattern : PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
