package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * A row given as a map of field to value.
 */
public class StdMdRow implements IRow {

    private final Map<String, Object> data;

    public StdMdRow(Map<String, Object> data) {
        // The map is kept as given, not copied, so later changes to it show in the row.
        this.data = data;
    }

    @Override
    public Object get(String key) {
        return data.get(key);
    }
}
