/*
 * Date helpers: strict parsing of a few fixed text patterns, and turning ISO instant text into
 * local time text. It also formats dates, compares them by day after dropping the time, and
 * converts them to OLE automation day numbers. Local values use the JVM default time zone.
 */
package kd.fi.bcm.spread.common.util;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateTimeUtils {

    /**
     * parseDateStrictly tries these patterns in order. Strict means an out-of-range field, such as
     * month 13, is rejected, not rolled over.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"};
    /** Day 0 of OLE automation dates: 1899-12-30. */
    private static final LocalDateTime OA_EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);

    public static Date parseDate(String str) throws ParseException {
        // Null is reported as a ParseException at offset 0; other text is trimmed before it is
        // matched.
        if (str == null) {
            throw new ParseException("null", 0);
        }
        return DateUtils.parseDateStrictly(str.trim(), PATTERNS);
    }

    public static Date parseDate(String str, String pattern) throws ParseException {
        if (str == null) {
            throw new ParseException("null", 0);
        }
        return DateUtils.parseDateStrictly(str.trim(), pattern);
    }

    /** Parses date text as stored or typed: yyyy-MM-dd with optional time, or an ISO text with "T". */
    public static Date parseStrDate(String str) throws ParseException {
        // Text that contains T is first rewritten by parseUTC into local text, which then matches
        // the first pattern.
        return parseDate(str != null && str.contains("T") ? parseUTC(str) : str);
    }

    /** Turns an ISO instant text (2023-05-01T16:00:00.000Z) into local yyyy-MM-dd HH:mm:ss text. */
    public static String parseUTC(String str) {
        LocalDateTime local;
        try {
            // Text with an offset or Z is shifted to the default zone: in a UTC+8 zone,
            // 2023-05-01T16:00:00.000Z becomes 2023-05-02 00:00:00.
            local = OffsetDateTime.parse(str.trim()).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException e) {
            // Text without an offset is read as UTC. If it is not a valid ISO local date-time
            // either, the parse exception is thrown to the caller.
            local = LocalDateTime.parse(str.trim()).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
                    .toLocalDateTime();
        }
        return local.format(DateTimeFormatter.ofPattern(PATTERNS[0]));
    }

    public static String format(Date date, String pattern) {
        return DateFormatUtils.format(date, pattern);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static double convertToOADate(Date date) {
        LocalDateTime t = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        // Gives fractional days since midnight of 1899-12-30: 1900-01-01 12:00 local gives 2.5,
        // since it is two days and twelve hours later.
        return java.time.Duration.between(OA_EPOCH, t).toMillis() / 86400000d;
    }

    public static Date truncateDate(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    /**
     * Both times of day are dropped first, so 23:59 and 00:01 of the same day are neither after
     * nor before each other.
     */
    public static boolean dayAfter(Date a, Date b) {
        return truncateDate(a).after(truncateDate(b));
    }

    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    public static boolean dayEquals(Date a, Date b) {
        return DateUtils.isSameDay(a, b);
    }

    public static Date getDayAround(Date date, int days) {
        return DateUtils.addDays(truncateDate(date), days);
    }

    public static Date getDayBefore(Date date) {
        return getDayAround(date, -1);
    }
}
