/*
 * Reads two configured keys from a multi-value map and returns the value, the target and their
 * ratio.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Ring progress: a value against its target, with the share it reaches.
 */
public class AnalysisPieRateCalculate extends AnalysisAbstractCalculate {

    public AnalysisPieRateCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMultiValue() {
        // Non-map data is treated as empty, so the value, target and rate all come out as zero.
        Map<String, Object> values = sourceData instanceof Map ? (Map<String, Object>) sourceData : new HashMap<>();
        JSONObject prop = (JSONObject) property;
        // A missing key turns into "" and therefore into zero.
        BigDecimal value = convertValueToDecimal(String.valueOf(values.getOrDefault(prop.getString("valueNumber"), "")));
        BigDecimal target = convertValueToDecimal(String.valueOf(values.getOrDefault(prop.getString("targetNumber"), "")));
        Map<String, Object> result = new HashMap<>(3);
        result.put("value", value);
        result.put("target", target);
        // The ratio has four decimal places, rounded half up: value 1 and target 3 give 0.3333. A
        // zero target gives 0 instead of an ArithmeticException.
        result.put("rate", target.signum() == 0 ? BigDecimal.ZERO : value.divide(target, 4, RoundingMode.HALF_UP));
        return result;
    }
}
