/*
 * Turns every data set row into an ordered map of all its columns. String members are replaced by
 * their remembered names, and numbers are kept as decimals.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Table: every row with members shown by name.
 */
public class AnalysisTableCalculate extends AnalysisAbstractCalculate {

    public AnalysisTableCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        DataSet ds = getDataSet();
        String[] cols = ds.getRowMeta().getFieldNames();
        List<Map<String, Object>> data = new ArrayList<>();
        for (Row r : ds) {
            Map<String, Object> line = new LinkedHashMap<>();
            for (String c : cols) {
                // Only strings go through getMemberName. Numbers and nulls, such as a column
                // missing from the source row, pass through unchanged.
                line.put(c, r.get(c) instanceof String ? getMemberName(r, c) : r.get(c));
            }
            data.add(line);
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("data", data);
        return result;
    }
}
