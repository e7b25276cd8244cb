/*
 * Gathers QFilter conditions that are and-joined when handed out. The or methods fold everything
 * gathered so far into one filter and or it with the new condition, and later conditions are
 * and-joined to that result. For example, add(a).or(b).add(c) yields (a or b) and c.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Collects filters that all have to hold (and) and hands them out as the array the queries take. */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFBuilder add(Collection<QFilter> filters) {
        this.filters.addAll(filters);
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    /**
     * Copies the other builder's filters into this one and leaves the other builder unchanged.
     */
    public QFBuilder and(QFBuilder other) {
        filters.addAll(other.filters);
        return this;
    }

    /** This builder's filters taken together, or the given condition. */
    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFBuilder or(QFBuilder other) {
        // An empty other builder gives no filter, so the call leaves this builder as it is.
        QFilter combined = other.toQFilter();
        return combined == null ? this : or(combined);
    }

    public QFBuilder or(QFilter filter) {
        // Collapses the list into a single filter, (current filters and-joined) or filter. If
        // nothing has been gathered yet, only the filter is kept. Example: a and b, then or(c),
        // leave (a and b) or c.
        QFilter mine = toQFilter();
        filters.clear();
        filters.add(mine == null ? filter : mine.or(filter));
        return this;
    }

    /**
     * And-joins the filters in list order and returns null for an empty list.
     */
    private QFilter toQFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }
}
