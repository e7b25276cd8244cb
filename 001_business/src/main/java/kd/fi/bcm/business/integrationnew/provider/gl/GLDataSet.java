package kd.fi.bcm.business.integrationnew.provider.gl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Balance rows of the general ledger. Rows repeated across balance queries (same group key,
 * account and assist items) are kept once.
 */
public class GLDataSet implements IDataSet<IRow> {

    private final List<IRow> rows = new ArrayList<>(16);

    public void addRow(IRow row) {
        rows.add(row);
    }

    /** Drops repeated rows, keeping the first. */
    public void clearRepeatNum() {
        // Rows with key "A", number "1001", no assgrp and currency "CNY" share the key
        // "A|1001|null|CNY"; the first such row is kept.
        Map<String, IRow> unique = new LinkedHashMap<>(rows.size());
        for (IRow row : rows) {
            unique.putIfAbsent(row.get("key") + "|" + row.get("number") + "|" + row.get("assgrp") + "|" + row.get("currency"), row);
        }
        // The list is rebuilt in first-seen order. Rows added after this call are not checked.
        rows.clear();
        rows.addAll(unique.values());
    }

    @Override
    public void forEach(Consumer<? super IRow> action) {
        rows.forEach(action);
    }
}
