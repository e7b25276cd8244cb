/*
 * Runs a stored AI prompt by its number. invoke looks up the gai_prompt record to get its id, then
 * calls syncCall on the ai/gai GaiPromptService through the dispatch service. It takes the
 * llmValue text out of the reply. invokeSyncService turns whatever the service returns into a
 * JSONObject by serializing it and parsing it back with fastjson.
 */
package kd.fi.bcm.formplugin.disclosure.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DiscloseGPTHelper {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DiscloseGPTHelper.class);

    public static String invoke(String promptNumber, String input, Map<String, String> variableMap) {
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,number,name",
                new QFilter("number", "=", promptNumber).toArray());
        // An unknown prompt number is logged and rejected before any service call is made.
        if (prompt == null) {
            logger.error("AiWord promptNumber not exists promptNumber:" + promptNumber);
            throw new KDBizException("PromptNumber:" + promptNumber + " not exists!");
        } else {
            JSONObject result = invokeSyncService(prompt.getLong("id"), input, variableMap);
            if (result != null) {
                // A false status is raised with the reply's errMsg. A true status with no data or
                // no llmValue is also treated as an error.
                if (result.getBoolean("status")) {
                    if (result.getJSONObject("data") == null || result.getJSONObject("data").getString("llmValue") == null) {
                        throw new KDBizException("Prompt Data Result is Empty!");
                    }
                    return result.getJSONObject("data").getString("llmValue");
                } else {
                    throw new KDBizException(result.getString("errMsg"));
                }
            } else {
                // A null parsed reply gives an empty string rather than an exception.
                return "";
            }
        }
    }

    private static JSONObject invokeSyncService(Long promptId, String input, Map<String, String> variableMap) {
        // A null map is replaced with an empty one, so the service always receives a map argument.
        if (variableMap == null) {
            variableMap = new HashMap<>(2);
        }
        Object[] params = {promptId, input, variableMap};
        Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", params);
        return JSON.parseObject(JSON.toJSONString(result));
    }
}
