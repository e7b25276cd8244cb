/*
 * Builds ErrorCode objects whose message is localized through ResManager under the fi-bcm-common
 * project.
 */
package kd.fi.bcm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/** Error codes of the module with their message templates (arguments fill the %s). */
public class FiBcmErrorCode {
    /**
     * Each value holds the default text at index 0 and the resource key at index 1; the map is
     * filled once by the static block.
     */
    private static final Map<String, String[]> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("fi.bcm.paramLessLimit", new String[]{"%s函数的参数不能少于%s个。", "FiBcmErrorCode_0"});
        MESSAGES.put("fi.bcm.paramOverLimit", new String[]{"%s函数的参数不能多于%s个。", "FiBcmErrorCode_1"});
        MESSAGES.put("fi.bcm.scriptParamError", new String[]{"脚本参数错误。", "FiBcmErrorCode_2"});
        MESSAGES.put("fi.bcm.scriptfunctionInternalError", new String[]{"%s函数执行出错。", "FiBcmErrorCode_3"});
        MESSAGES.put("fi.bcm.scriptfunctionParameterError", new String[]{"%s函数的参数%s有误。", "FiBcmErrorCode_4"});
        MESSAGES.put("fi.bcm.scriptfunctionSolutionError", new String[]{"%s函数找不到可用的方案。", "FiBcmErrorCode_5"});
    }

    private FiBcmErrorCode() {
    }

    public static ErrorCode create(String code) {
        String[] message = MESSAGES.get(code);
        // An unknown code gets the code itself as its message, so create never fails on lookup.
        return new ErrorCode(code, message == null ? code : ResManager.loadKDString(message[0], message[1], "fi-bcm-common"));
    }
}
