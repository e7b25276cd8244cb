package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

/**
 * Stacked or clustered column chart: one series per legend member over the x axis.
 */
public class AnalysisBarCalculate extends AnalysisAbstractCalculate {

    public AnalysisBarCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        // Uses the property's xAxisNumber, yAxisNumber and legendNumber entries as column names.
        return axisSeries("xAxisNumber", "yAxisNumber", "legendNumber");
    }
}
