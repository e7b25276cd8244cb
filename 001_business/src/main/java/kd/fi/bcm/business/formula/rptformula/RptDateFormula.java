package kd.fi.bcm.business.formula.rptformula;

import java.util.Calendar;

/**
 * Report date helpers.
 */
public class RptDateFormula {

    /** The given day capped at the month's last day (month from 0): (2024, 1, 31) gives 29. */
    public static Integer getLastDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields, so only the given year and month count.
        c.clear();
        // Day 1 keeps the calendar from rolling into the next month before the maximum is read.
        c.set(year, month, 1);
        return Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
