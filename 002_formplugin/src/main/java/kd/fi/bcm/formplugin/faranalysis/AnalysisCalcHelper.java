/*
 * Turns an analysis item's JSON into display data. getPreviewDataSetInfo reads the item's dataset
 * id, builds the variable values with getVarParams, fetches raw data through DataSetService, then
 * passes it to calculate. calculate chooses between the disclosure calculations and a component
 * calculator built by reflection from ModuleEnum. Every failure, whether an Exception returned as
 * the data or a RuntimeException thrown, ends as an "errorMsg" entry rather than escaping the
 * public entry method.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.business.faranalysis.model.AnaLysisDataHandler;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.calculate.AbstractCalculate;
import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;

/**
 * Computes the data of an analysis item from its dataset.
 */
public class AnalysisCalcHelper {

    /**
     * The values of the dataset's variables: their defaults, overridden by the item's variable
     * parameters ({number, value}).
     */
    public static Map<String, Object> getVarParams(Long dmModelId, Long datasetId, JSONArray varParams) {
        // Starts with the defaults: each entry of "variableList" must be a Map with "number" and
        // "defaultvalue", and the number is turned into a String so it can be matched against the
        // item's parameters.
        Map<String, Object> result = new HashMap<>(8);
        Object vars = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, 0L, true).get("variableList");
        for (Object var : (Iterable<?>) vars) {
            Map<?, ?> map = (Map<?, ?>) var;
            result.put(String.valueOf(map.get("number")), map.get("defaultvalue"));
        }
        // Overrides only numbers already known from the defaults and only with non-null values.
        // For defaults {a:1, b:2} and params [{a,5},{c,9},{b,null}], the result is {a:5, b:2}: c
        // is dropped and b keeps its default. When a number appears twice in the params, the later
        // entry wins.
        if (varParams != null) {
            for (Object param : varParams) {
                JSONObject json = (JSONObject) param;
                if (result.containsKey(json.getString("number")) && json.get("value") != null) {
                    result.put(json.getString("number"), json.get("value"));
                }
            }
        }
        return result;
    }

    /**
     * The item's data ("data") computed from its dataset with the members of the linkage, or the
     * error ("errorMsg") that stopped it.
     */
    public static Map<String, Object> getPreviewDataSetInfo(Long dmModelId, JSONObject jsonObject, AnaLysisDataHandler handler) {
        JSONObject item = jsonObject.getJSONObject("item");
        JSONObject dataset = item.getJSONObject("dataset");
        // Requires item.dataset to be present; its id is converted with LongUtil.toLong.
        Long datasetId = LongUtil.toLong(dataset.get("id"));
        Map<String, Object> result = new HashMap<>(2);
        try {
            // Without a handler an empty map goes in as the linkage parameters. The data service
            // can hand back an Exception as its result instead of throwing, so that case is
            // checked next.
            Object source = new DataSetService().getDataByDataSet(datasetId, getVarParams(dmModelId, datasetId, dataset.getJSONArray("varParams")),
                    true, handler == null ? new HashMap<>(0) : handler.getParam(), false);
            if (source instanceof Exception) {
                result.put(CalculateHelper.ERROR_MSG, ((Exception) source).getMessage());
                return result;
            }
            // Passes a new HashMap copied from the handler's parameters, so the calculator can add
            // or remove keys without changing the handler's own map.
            Map<String, Object> data = calculate(dmModelId, datasetId, source, item, handler == null ? null : new HashMap<>(handler.getParam()));
            // The result holds either "errorMsg" or "data", never both. A null calculation result
            // means no calculator applied, so the raw source is returned as the data.
            if (data != null && data.containsKey(CalculateHelper.ERROR_MSG)) {
                result.put(CalculateHelper.ERROR_MSG, data.get(CalculateHelper.ERROR_MSG));
            } else {
                result.put("data", data == null ? source : data);
            }
        } catch (RuntimeException e) {
            result.put(CalculateHelper.ERROR_MSG, e.getMessage());
        }
        return result;
    }

    /**
     * The display data of the item: an analysis component (type is one of its numbers) through its
     * calculation over the dataset's kind of result and the component's chart settings ("c"); other
     * modules through the disclosure calculations.
     */
    private static Map<String, Object> calculate(Long dmModelId, Long datasetId, Object source, JSONObject item, Map<String, Object> params) {
        String type = item.getString("type");
        // A type that is not a ModuleEnum number goes to the disclosure calculators. A null
        // calculator gives null, which the caller turns into returning the source unchanged.
        if (!ModuleEnum.containNumber(type)) {
            AbstractCalculate calculate = CalculateHelper.calInstance(dmModelId, source, item, null);
            return calculate == null ? null : calculate.calculate();
        }
        // Looks up the dataset only for its "type"; when no dataset is found, null is passed as
        // the type instead of failing here.
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        try {
            // The component class must declare a public constructor taking (String, Object,
            // Object, Map) in that order. Only construction happens reflectively; an exception
            // thrown by calculate() propagates directly.
            return ModuleEnum.getModuleByNumber(type).getCalculateClass().getConstructor(String.class, Object.class, Object.class, Map.class)
                    .newInstance(dataset == null ? null : dataset.getString("type"), source, item.getJSONObject("c"), params).calculate();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps a RuntimeException thrown inside the constructor so its own message reaches
            // the errorMsg. A checked cause is wrapped in an IllegalStateException instead.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers a missing constructor, an abstract class or no access; the wrapper is a
            // RuntimeException, so getPreviewDataSetInfo reports it as an error message.
            throw new IllegalStateException(e);
        }
    }
}
