/*
 * Collects the parts of one formula-service request and serialises them with fastjson into one
 * JSON object. Its keys are formulaName, formulas, common, ref, float and assistDim, in that
 * order.
 */
package kd.fi.bcm.business.formula.dispatch;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one dispatch to a formula service carries: the formulas' parameters by formula code, the
 * common parameters, and the reference, float and assist-dimension parameters of a batch.
 */
public class DispatchParams {

    private final String formulaName;
    /**
     * Insertion order is kept, so the JSON lists formulas in the order they were added. Adding the
     * same code again replaces its parameters.
     */
    private final Map<String, List<Object>> formulaParams = new LinkedHashMap<>();
    private final Map<String, Object> commonParams = new HashMap<>();
    private final Map<String, Object> refParams = new HashMap<>();
    private Map<?, ?> floatParam;
    private final Map<String, Object> commonAssistDim = new HashMap<>();

    public DispatchParams(String formulaName) {
        this.formulaName = formulaName;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void addFormulaParam(String uuid, List<Object> params) {
        formulaParams.put(uuid, params);
    }

    public void addCommonParam(Map<String, Object> params) {
        // Entries from later calls overwrite earlier ones with the same key.
        commonParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public void addRefParam(Map refParam) {
        if (refParam != null) {
            // A null map is ignored; otherwise same-named keys are overwritten.
            refParams.putAll(refParam);
        }
    }

    public void setFloatParam(Map floatParam) {
        // Replaces any float parameter set before.
        this.floatParam = floatParam;
    }

    public void addCommonAssistDim(HashMultimap assistDims) {
        if (assistDims != null) {
            // Each multimap key becomes its string form, mapped to the collection of its values. A
            // later call with the same key replaces that key's collection.
            assistDims.asMap().forEach((k, v) -> commonAssistDim.put(String.valueOf(k), v));
        }
    }

    public String toJson() {
        // A LinkedHashMap fixes the key order of the JSON output.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("formulaName", formulaName);
        json.put("formulas", formulaParams);
        json.put("common", commonParams);
        json.put("ref", refParams);
        json.put("float", floatParam);
        json.put("assistDim", commonAssistDim);
        return JSON.toJSONString(json);
    }
}
