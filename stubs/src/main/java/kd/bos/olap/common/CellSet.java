// Stand-in for the host platform's kd.bos.olap.common.CellSet: cells to save, keyed by member tuple, one value a measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapDataWriter;
import kotlin.Pair;

public class CellSet {
    private final String[] dimensions;
    private final String[] measures;
    private final Map<MembersKey, Object[]> cells = new LinkedHashMap<>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    private int measureIndex(String measure) {
        int i = Arrays.asList(measures).indexOf(measure);
        if (i < 0) {
            throw new IllegalArgumentException("measure not in cell set: " + measure);
        }
        return i;
    }

    /** Sets one measure of the cell at {@code members} (in dimension order); null clears it on save. */
    public void set(String[] members, String measure, Object value) {
        if (members.length != dimensions.length) {
            throw new IllegalArgumentException("expected " + dimensions.length + " members, got " + members.length);
        }
        cells.computeIfAbsent(new MembersKey(members), k -> new Object[measures.length])[measureIndex(measure)] = value;
    }

    /** The value of the first measure at {@code members}, null when unset. */
    public Object get(String[] members) {
        Object[] values = cells.get(new MembersKey(members));
        return values == null ? null : values[0];
    }

    public int getCount() {
        return cells.size();
    }

    public void remove(MembersKey key) {
        cells.remove(key);
    }

    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        int m = measureIndex(measure);
        List<Pair<MembersKey, Object>> list = new ArrayList<>(cells.size());
        cells.forEach((k, v) -> list.add(new Pair<>(k, v[m])));
        return list.iterator();
    }

    /** Writes every cell (every measure) through the writer. */
    public void Save(OlapDataWriter writer) {
        for (Map.Entry<MembersKey, Object[]> e : cells.entrySet()) {
            writer.write(dimensions, e.getKey().toArray(), measures, e.getValue());
        }
    }
}
