package kd.fi.bcm.business.extdata.sql;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.fi.bcm.business.extdata.ExtDataQueryService;

/**
 * Extended data read for a query: the columns (selected dimensions, then extended fields) and the
 * rows.
 */
public class EDResultSet implements AutoCloseable {

    private EDResultSetMetaData metaData;
    /**
     * Starts empty, so iterating before populate visits nothing.
     */
    private EDRow[] rows = new EDRow[0];

    /** Runs the query. */
    public void populate(EdQueryComInfo info) {
        // Metadata is built before the rows, so rows look up columns in this order: dimensions,
        // then extended fields.
        metaData = new EDResultSetMetaData(info.getDimselects(), info.getExtselects());
        rows = new ExtDataQueryService().populate(metaData, info);
    }

    /** Takes rows already read. */
    public void populate(List<Row> dbRows, EdQueryComInfo info) {
        metaData = new EDResultSetMetaData(info.getDimselects(), info.getExtselects());
        ExtDataQueryService service = new ExtDataQueryService();
        // Gives the service this same metadata before it fills the rows.
        service.setMetaData(metaData);
        rows = service.fillRows(dbRows, info);
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    public EDRow[] getRows() {
        return rows;
    }

    public void setRows(EDRow[] rows) {
        this.rows = rows;
    }

    public void iteratorRows(Consumer<EDRow> consumer) {
        for (EDRow row : rows) {
            consumer.accept(row);
        }
    }

    /** Rows are held in memory; closing releases them. */
    @Override
    public void close() {
        // Set to an empty array rather than null, so getRows and iteratorRows still work after
        // close.
        rows = new EDRow[0];
    }
}
