/*
 * Wraps an OLAP reader as a forward-only cursor. The constructor builds column metadata from the
 * reader and records single-value filters in the data checker. Each next() then pulls reader rows
 * until one passes all three tests. Call setIncludeNull and setLazyFilters before the first
 * next(), since skipped rows are not revisited.
 */
package kd.fi.bcm.business.sql;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;

/**
 * Reads the rows of an OLAP select, skipping empty rows (unless null rows are included), rows a
 * lazy filter refuses and rows the data check rejects. Closing it closes the reader and the
 * connection.
 */
public class CellSetResultSet implements IMDResultSet {

    private final String cube;
    private final OlapDataReader reader;
    private final OlapConnection conn;
    private final MDResultSetMetaData metaData;
    private final MDDataChecker dataChecker = new MDDataChecker();
    private boolean includeNull;
    private Map<String, Set<ISqlLazyFilter>> lazyFilters = Collections.emptyMap();
    private Row row;

    public CellSetResultSet(String cube, OlapDataReader reader, SelectCommandInfo info, OlapConnection conn) {
        this.cube = cube;
        this.reader = reader;
        this.conn = conn;
        this.metaData = new MDResultSetMetaData(reader.getDimensions(), reader.getMeasures());
        // Only a filter with exactly one value fixes a member; a filter on several members leaves
        // getOrDefault to fall back to the row's own member.
        if (info.getFilter() != null) {
            for (DimensionFilterItem f : info.getFilter()) {
                if (f.getValues().size() == 1) {
                    dataChecker.putFixedMember(f.getName(), f.getValues().get(0));
                }
            }
        }
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
        this.lazyFilters = lazyFilters == null ? Collections.emptyMap() : lazyFilters;
    }

    public MDDataChecker getDataChecker() {
        return dataChecker;
    }

    @Override
    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean next() {
        while (reader.next()) {
            int dims = metaData.getDimCount();
            Object[] values = new Object[metaData.getColumnCount()];
            boolean empty = true;
            for (int i = 0; i < values.length; i++) {
                values[i] = i < dims ? reader.getMember(i) : reader.getValue(i - dims);
                // A row is empty only when every measure is null, since dimension columns never
                // clear the flag; with 2 dims and measures (null, 5) the flag ends false.
                empty &= i < dims || values[i] == null;
            }
            Row candidate = new Row(metaData, values);
            // The tests short-circuit, so lazy filters and the merge-control check run only on
            // rows that are non-empty or allowed as null.
            if ((!empty || includeNull) && acceptLazy(candidate) && MergeControlHelper.isValidateMDData(cube, candidate, dataChecker)) {
                row = candidate;
                return true;
            }
        }
        // Clearing the row makes getRow return null once the reader is exhausted.
        row = null;
        return false;
    }

    private boolean acceptLazy(Row candidate) {
        for (Map.Entry<String, Set<ISqlLazyFilter>> e : lazyFilters.entrySet()) {
            // A key that is not a column gives a null member, which every filter of that key must
            // then accept.
            String member = candidate.getString(e.getKey());
            for (ISqlLazyFilter f : e.getValue()) {
                if (!f.accept(member)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Row getRow() {
        return row;
    }

    @Override
    public void close() {
        reader.close();
        conn.close();
    }
}
