/*
 * Builds numbers from the current day as yyyyMMdd followed by a six-digit counter. createNewNumber
 * is synchronized, so concurrent callers on one instance share the counter. On the first call of
 * each day, it queries the entity's rows created since local midnight and continues after the
 * highest numeric suffix among numbers that carry today's prefix.
 */
package kd.fi.bcm.business.adjust.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Hands out document numbers for an entity: the date and a running sequence, continuing after the
 * numbers of the rows stored since the start of that day ("yyyyMMdd" + six digits).
 */
public class GlobalNumberDistributer {

    private final String entity;
    private final String dateField;
    /**
     * The day the counter belongs to; it is null before the first call, so the first call always
     * reseeds.
     */
    private String day;
    private final AtomicLong seq = new AtomicLong();

    public GlobalNumberDistributer(String entity, String dateField) {
        this.entity = entity;
        this.dateField = dateField;
    }

    public synchronized String createNewNumber() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (!today.equals(day)) {
            day = today;
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            // Suffixes that are not all digits are ignored, and with no match the counter restarts
            // at 0. A stored number of today's prefix plus 000007 makes the next call return the
            // prefix plus 000008.
            seq.set(QueryServiceHelper.query(entity, "number", new QFilter[]{new QFilter(dateField, ">=", start.getTime())}).stream()
                    .map(d -> d.getString("number")).filter(n -> n != null && n.startsWith(today))
                    .map(n -> n.substring(today.length()))
                    .filter(s -> s.matches("\\d+")).mapToLong(Long::parseLong).max().orElse(0L));
        }
        // %06d pads the counter to six digits; past 999999 the number just grows longer.
        return day + String.format("%06d", seq.incrementAndGet());
    }
}
