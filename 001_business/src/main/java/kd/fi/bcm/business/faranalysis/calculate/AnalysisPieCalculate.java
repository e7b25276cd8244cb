/*
 * Reuses axisSeries without a legend, then pairs each axis member with its summed value as a name
 * and value slice.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pie, doughnut and rose charts: one slice per x axis member with its summed value.
 */
public class AnalysisPieCalculate extends AnalysisAbstractCalculate {

    public AnalysisPieCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMultiRow() {
        Map<String, Object> axis = axisSeries("xAxisNumber", "yAxisNumber", null);
        List<String> names = (List<String>) axis.get("xAxis");
        List<Map<String, Object>> series = (List<Map<String, Object>>) axis.get("series");
        List<Map<String, Object>> data = new ArrayList<>(names.size());
        for (int i = 0; i < names.size(); i++) {
            Map<String, Object> slice = new HashMap<>(2);
            slice.put("name", names.get(i));
            // Without a legend, axisSeries yields exactly one series, named "", whenever any row
            // exists, so index 0 is present. With no rows, or no x or value column, names is empty
            // and the loop never reads it.
            slice.put("value", ((List<Object>) series.get(0).get("data")).get(i));
            data.add(slice);
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("data", data);
        return result;
    }
}
