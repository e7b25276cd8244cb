/*
 * Sums the value column per x axis member, in first-seen order, into one unnamed series, because
 * no legend key is passed.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

/**
 * Waterfall chart: one step per x axis member.
 */
public class AnalysisWatefallCalculate extends AnalysisAbstractCalculate {

    public AnalysisWatefallCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        return axisSeries("xAxisNumber", "yAxisNumber", null);
    }
}
