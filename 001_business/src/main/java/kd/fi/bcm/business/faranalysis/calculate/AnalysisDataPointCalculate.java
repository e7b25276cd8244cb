package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Map;

/**
 * Data point, dashboard and value-tree node: the dataset's single or multi value as it is.
 */
public class AnalysisDataPointCalculate extends AnalysisAbstractCalculate {

    /**
     * No override, so single and multi values come back unchanged under "value".
     */
    public AnalysisDataPointCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }
}
