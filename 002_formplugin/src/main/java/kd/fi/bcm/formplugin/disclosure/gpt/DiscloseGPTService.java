/*
 * Backs the disclosure AI assistant. getGptConfig reports whether the feature switch is on.
 * invokeGpt parses a front-end JSON request, checks its content and routes it by type to a text
 * prompt or a model prompt. Both paths look up their prompt number in a JSON setting keyed by the
 * GPTPromptEnum number. When that number equals the demo value, they return canned English text;
 * otherwise they pass the style as var01 to DiscloseGPTHelper.invoke. invokeGpt then wraps the
 * reply with the caller's primaryKey through DisclosureVueHelper.getAIResult.
 */
package kd.fi.bcm.formplugin.disclosure.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ConfigsettingEnum;
import kd.fi.bcm.business.disclosure.enums.GPTPromptEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.config.DMConfigServiceHelper;

public class DiscloseGPTService {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DiscloseGPTService.class);

    /**
     * When a configured prompt number matches this value, ignoring case, both invoke paths return
     * fixed sample text without calling the AI service.
     */
    protected static final String GPETDEMO01 = "GPT-PL-TEST-001";

	public static JSONObject getGptConfig(){
		JSONObject jsonObject = new JSONObject();
        int status = 0;
        String gptSetting = DMConfigServiceHelper.getValueByNumber(0L, ConfigsettingEnum.FIDM03.getNumber());
        // An empty setting or "0" means off, and any other value, e.g. "1" or "true", gives status
        // 1. The status is sent as a string.
        if (StringUtils.isEmpty(gptSetting) || "0".equalsIgnoreCase(gptSetting)) {
            status = 0;
        } else {
            status = 1;
        }
        jsonObject.put("status", String.valueOf(status));

        return jsonObject;
    }

    public static JSONObject invokeGpt(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String command = jsonObject.getString("command");
        String content = jsonObject.getString("content");
        String type = jsonObject.getString("type");
        String primaryKey = jsonObject.getString("primaryKey");
        // Empty content is rejected before the type is checked, so neither prompt path runs.
        if (StringUtils.isEmpty(content)){
            throw new KDBizException(ResManager.loadKDString("输入内容为空，请检查！","DiscloseGPTService_0",
                    "fi-bcm-formplugin",new Object[0]));
        }
		Object data = null;
        // A missing type defaults to text, and the command field is the style in both paths. For
        // example, {"type":"1","command":"formal"} sends formal as var01 to the model prompt.
        if (StringUtils.isEmpty(type) || "0".equals(type)){ //文本
            data = invokeGptText(content,command);
        }else if ("1".equals(type)){ //模型
            data = invokeGptModule(content,command);
        }else{
            throw new KDBizException(ResManager.loadKDString("输入GPT类型不支持，请检查前后端版本是否一致！","DiscloseGPTService_3",
                    "fi-bcm-formplugin",new Object[0]));
        }
        return DisclosureVueHelper.getAIResult(data,primaryKey);
    }

    /**
     * Unlike invokeGptText, this method does not reject an empty style; it passes it on as var01.
     */
    public static String invokeGptModule(String input, String style) {
        String promptNumber = getGptPromptNumber(GPTPromptEnum.Module.getNumber());
        if (GPETDEMO01.equalsIgnoreCase(promptNumber)){
            return "From an enterprise perspective, respond quickly to management requirements, provide flexible and real-time chart display methods, empower managers, and strengthen decision support; From a product perspective, it fills the gap in online application of report display, improves the real-time and simplified application mode of data and charts, and enhances the applicability of multiple scenarios;";
        }
        Map<String, String> variableMap = new HashMap<>(2);
        variableMap.put("var01", style);
        return DiscloseGPTHelper.invoke(promptNumber, input,variableMap);
    }

    public static String invokeGptText(String input, String style) {
        // The style is checked before the prompt lookup, so an empty style fails even when the
        // demo prompt is configured.
        if (StringUtils.isEmpty(style)){
            throw new KDBizException(ResManager.loadKDString("输入语言风格为空，请检查！","DiscloseGPTService_1",
                    "fi-bcm-formplugin",new Object[0]));
        }
        String promptNumber = getGptPromptNumber(GPTPromptEnum.Text.getNumber());
        if (GPETDEMO01.equalsIgnoreCase(promptNumber)){
            return "This is GPT TEST,Free Spire XLS for Java is a Java component used for manipulating and processing Excel documents. Developers can use it to create, manipulate, transform, and print in Java applications!";
        }
        Map<String, String> variableMap = new HashMap<>(2);
        variableMap.put("var01", style);
        return DiscloseGPTHelper.invoke(promptNumber, input,variableMap);
    }

    private static String getGptPromptNumber(String gptNumber) {
        // FIDM04 holds a JSON object that maps GPTPromptEnum numbers to prompt numbers. A missing
        // setting and a missing key raise the same message.
        String gptSetting = DMConfigServiceHelper.getTextByNumber(0L, ConfigsettingEnum.FIDM04.getNumber());
        if (StringUtils.isEmpty(gptSetting)) {
            throw new KDBizException(ResManager.loadKDString("未配置对应的GPT提示编码，请到参数设置中设置！", "DiscloseGPTService_2",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            JSONObject jsonObject = JSON.parseObject(gptSetting);
            String promptNumber = jsonObject.getString(gptNumber);
            if (StringUtils.isEmpty(promptNumber)) {
                throw new KDBizException(ResManager.loadKDString("未配置对应的GPT提示编码，请到参数设置中设置！", "DiscloseGPTService_2",
                        "fi-bcm-formplugin", new Object[0]));
            } else {
                return promptNumber;
            }
        }
    }
}
