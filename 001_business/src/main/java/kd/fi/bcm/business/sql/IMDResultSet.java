package kd.fi.bcm.business.sql;

import java.math.BigDecimal;

/**
 * Rows of a multi-dimensional query, read with a cursor.
 */
public interface IMDResultSet extends AutoCloseable {

    boolean next();

    Row getRow();

    MDResultSetMetaData getMetaData();

    /**
     * These defaults read the current row, so they need a prior next() that returned true.
     */
    default String getString(String column) {
        return getRow().getString(column);
    }

    default Object getOriginalValue(String column) {
        return getRow().getOriginalValue(column);
    }

    /**
     * A missing column or null value gives ZERO, the same as a stored 0. Text that is not a number
     * throws NumberFormatException.
     */
    default BigDecimal getBigDecimal(String column) {
        Object v = getOriginalValue(column);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** Rows in the set; 0 for a set that is read as it streams. */
    default int getFetchSize() {
        return 0;
    }

    /** Moves before the first row, for sets that can be read again. */
    default void beforeFirst() {
        throw new UnsupportedOperationException("a streamed result set cannot be read again");
    }

    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
