/*
 * Turns loosely typed input into values AnalysisOpLogHelper can act on: an operation name string,
 * or a JSON entry in the page cache. When a name is unrecognised or the JSON does not parse, they
 * fall back to placeholder values that the helper's validity check rejects.
 */
package kd.fi.bcm.formplugin.faranalysis.log;

import com.alibaba.fastjson.JSON;

import java.util.Objects;

import kd.bos.form.IFormView;

/**
* @Title: AnalysisOpLogUtil
* @Description: 操作记录日志辅助类
*
 */
public class AnalysisOpLogUtil {

    private AnalysisOpLogUtil() {
    }

    /**
     * 根据字符串解析操作名称枚举，无法解析时返回UNSUPPORTED
     */
    public static OperationName getOpNameByString(String opName) {
        OperationName opNameEnum;
        try {
            // Matching uses the exact, case-sensitive constant name, so "create" gives UNSUPPORTED
            // rather than CREATE.
            opNameEnum = Enum.valueOf(OperationName.class, opName);
        } catch (IllegalArgumentException exception) {
            opNameEnum = OperationName.UNSUPPORTED;
        }

        return opNameEnum;
    }

    /**
     * 从PageCache中读取AnalysisOpLogParam日志参数，读取失败时返回未定义分组的参数
     */
    public static AnalysisOpLogParam getLogParamFromView(IFormView view, String opKey) {
        String json = view.getPageCache().get(opKey);
        AnalysisOpLogParam logParam;
        try {
            logParam = JSON.parseObject(json, AnalysisOpLogParam.class);
        } catch (Exception e) {
            logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.UNDEFINED);
        }

        // Covers an entry that parses to null, such as a missing cache key. The UNDEFINED category
        // then makes any later write skip this param.
        if (Objects.isNull(logParam))
            logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.UNDEFINED);
        return logParam;
    }

}
