package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

/**
 * Bar chart (horizontal bars): one series per legend member over the category axis.
 */
public class AnalysisBarChartCalculate extends AnalysisAbstractCalculate {

    public AnalysisBarChartCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        // Same property keys and result shape as AnalysisBarCalculate.
        return axisSeries("xAxisNumber", "yAxisNumber", "legendNumber");
    }
}
