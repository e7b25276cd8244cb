package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

/**
 * Column chart with a line: the columns per legend member, and the line of the second value
 * column over the same axis.
 */
public class AnalysisBarPolyLineCalculate extends AnalysisAbstractCalculate {

    public AnalysisBarPolyLineCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> result = axisSeries("xAxisNumber", "yAxisNumber", "legendNumber");
        // With no legend, "line" holds one series named "" that sums polyLineNumber per x member.
        // The data set is built a second time for this.
        result.put("line", axisSeries("xAxisNumber", "polyLineNumber", null).get("series"));
        return result;
    }
}
