package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * The rows of a multi-dimensional query held in memory, read with a cursor that can be rewound.
 */
public class MDResultSet implements IMDResultSet {

    private MDResultSetMetaData metaData;
    private final List<Row> rows = new ArrayList<>(16);
    private int cursor = -1;

    /** Takes the rows of the set with their first measure. */
    public void populate(IMDResultSet set) {
        MDResultSetMetaData src = set.getMetaData();
        // A source without measures yields only dimension columns.
        List<String> measures = src.getMeasures().isEmpty() ? Collections.emptyList() : src.getMeasures().subList(0, 1);
        metaData = new MDResultSetMetaData(new ArrayList<>(src.getDimensions()), new ArrayList<>(measures));
        while (set.next()) {
            Object[] values = new Object[metaData.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                // Copies by index. This works because the new columns are a prefix of the source
                // columns: the dimensions, then the first measure.
                values[i] = set.getRow().getOriginalValue(i);
            }
            rows.add(new Row(metaData, values));
        }
        // The source is closed here, so the caller must not read it again.
        set.close();
    }

    /** Takes the rows of the set with all their measures. */
    public void populates(IMDResultSet set) {
        // Shares the source metadata and Row objects; nothing is copied.
        metaData = set.getMetaData();
        while (set.next()) {
            rows.add(set.getRow());
        }
        set.close();
    }

    /**
     * Builds empty rows without querying: every combination of the filter members of the given
     * dimensions, the other selected dimensions on their first filter member.
     */
    public void makeup(SQLBuilder sql, List<String> carsdims) {
        List<String> dims = Arrays.asList(sql.getSelectField());
        metaData = new MDResultSetMetaData(dims, Arrays.asList(sql.getMeasures()));
        List<Object[]> combos = new ArrayList<>();
        // Starts from one all-null row, so with no filters one empty row results.
        combos.add(new Object[metaData.getColumnCount()]);
        for (int i = 0; i < dims.size(); i++) {
            Pair<String, String[]> filter = sql.getFilter(dims.get(i));
            String[] members = filter == null ? new String[0] : filter.p2;
            // A dimension without filter members stays null in every row. Measure columns are
            // always null.
            if (members.length == 0) {
                continue;
            }
            // Example: dims [Entity, Account], carsdims [Entity], Entity {E1, E2}, Account {A1,
            // A2} give (E1, A1) and (E2, A1).
            List<String> choices = carsdims.contains(dims.get(i)) ? Arrays.asList(members) : Collections.singletonList(members[0]);
            List<Object[]> next = new ArrayList<>(combos.size() * choices.size());
            for (Object[] combo : combos) {
                for (String m : choices) {
                    Object[] copy = combo.clone();
                    copy[i] = m;
                    next.add(copy);
                }
            }
            combos = next;
        }
        combos.forEach(c -> rows.add(new Row(metaData, c)));
    }

    public int getCount() {
        return rows.size();
    }

    @Override
    public int getFetchSize() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void beforeFirst() {
        cursor = -1;
    }

    @Override
    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        // Stays past the end after exhaustion, so getRow gives null until beforeFirst.
        cursor = rows.size();
        return false;
    }

    @Override
    public Row getRow() {
        return cursor >= 0 && cursor < rows.size() ? rows.get(cursor) : null;
    }

    @Override
    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    /** Members of all dimensions joined with "|" to the first measure value. */
    public Map<String, Object> asMap() {
        return metaData == null ? new LinkedHashMap<>() : asMap("|", metaData.getDimensions());
    }

    /** Members of the dimensions joined with the separator to the first measure value. */
    public Map<String, Object> asMap(String separator, List<String> dims) {
        Map<String, Object> result = new LinkedHashMap<>(rows.size());
        if (metaData == null) {
            return result;
        }
        int valueIndex = metaData.getDimCount();
        for (Row row : rows) {
            StringBuilder key = new StringBuilder();
            for (String dim : dims) {
                key.append(key.length() == 0 ? "" : separator).append(row.getString(dim));
            }
            // Rows with equal keys overwrite each other, so the last one wins. Without a measure
            // the value is null.
            result.put(key.toString(), valueIndex < metaData.getColumnCount() ? row.getOriginalValue(valueIndex) : null);
        }
        return result;
    }

    @Override
    public void close() {
        // Only rewinds; the rows stay, so the set can be read again after close.
        beforeFirst();
    }
}
