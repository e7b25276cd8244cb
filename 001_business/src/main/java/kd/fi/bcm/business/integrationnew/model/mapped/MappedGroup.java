/*
 * Keeps mapped rows in insertion order and gives them to for-each loops through the list's own
 * iterator.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mapped rows handled together.
 */
public class MappedGroup implements Iterable<MappedRow> {

    private final List<MappedRow> rows = new ArrayList<>(8);

    public void addMappedRow(MappedRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<MappedRow> iterator() {
        return rows.iterator();
    }
}
