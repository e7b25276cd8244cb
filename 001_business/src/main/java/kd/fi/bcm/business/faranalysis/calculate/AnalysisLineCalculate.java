package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

/**
 * Line chart: one line per legend member over the x axis.
 */
public class AnalysisLineCalculate extends AnalysisAbstractCalculate {

    public AnalysisLineCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        // One series per legend member, each with one value per x member.
        return axisSeries("xAxisNumber", "yAxisNumber", "legendNumber");
    }
}
