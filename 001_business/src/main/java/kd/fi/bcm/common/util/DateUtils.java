package kd.fi.bcm.common.util;

import java.util.Calendar;

public class DateUtils {
    private DateUtils() {
    }

    /** Today, as a calendar. */
    public static Calendar getCurrentData() {
        return Calendar.getInstance();
    }
}
