package kd.fi.bcm.formplugin.excel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Web-API methods of the Office client that run without a model permission check: they read no
 * model data or take no model.
 */
public class ExcelConstant {

    /**
     * Names are matched exactly and case-sensitively against the requested method name.
     */
    public static final Set<String> CHECK_CM_MODEL_WHITELIST = new HashSet<>(Arrays.asList(
            "checkLicense", "getVersion", "getEpmServerVersion", "getEpmClientPackageInfoByVersion", "downloadFile",
            "getModels", "getCharts", "getGlobalLongId"));

    /**
     * This list matches the one above except that it also holds getUserInfo.
     */
    public static final Set<String> CHECK_FIDM_MODEL_WHITELIST = new HashSet<>(Arrays.asList(
            "checkLicense", "getVersion", "getEpmServerVersion", "getEpmClientPackageInfoByVersion", "downloadFile",
            "getModels", "getCharts", "getGlobalLongId", "getUserInfo"));
}
