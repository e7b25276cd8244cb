/*
 * Sums the value column per x axis member, in first-seen order, into a single unnamed series,
 * because no legend key is passed.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

/**
 * Funnel chart: one stage per x axis member.
 */
public class AnalysisFunnelChartCalculate extends AnalysisAbstractCalculate {

    public AnalysisFunnelChartCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        return axisSeries("xAxisNumber", "yAxisNumber", null);
    }
}
