package kd.fi.bcm.business.sql;

/**
 * Streams the rows of a query instead of holding them; closing it closes the query.
 */
public class MDResultSetReader implements IMDResultSet {

    private IMDResultSet set;

    /**
     * Call this before getRow or getMetaData. next is the only method that tolerates an empty
     * reader.
     */
    public void populate(IMDResultSet set) {
        this.set = set;
    }

    @Override
    public boolean next() {
        return set != null && set.next();
    }

    @Override
    public Row getRow() {
        return set.getRow();
    }

    @Override
    public MDResultSetMetaData getMetaData() {
        return set.getMetaData();
    }

    @Override
    public void close() {
        if (set != null) {
            set.close();
        }
    }
}
