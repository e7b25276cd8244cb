/*
 * Turns a filled AnalysisOpLogParam into one or more platform application-log records for
 * financial analysis operations. Each public write method first rejects parameters whose category
 * or operation name is missing or a placeholder. It then looks up the category's description
 * builder in a static map and formats a localized message from the operation name, its result and
 * positional format arguments. Each record is stamped with the current request's user,
 * organization, client and time before being handed to ILogService. Only MODEL, GLOBAL_VAR and
 * DATASET have builders, so writes for any other category end without logging.
 */
package kd.fi.bcm.formplugin.faranalysis.log;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * @Title: AnalysisOpLogHelper
 * @Description: 记录财务分析操作KD日志
 *
 */
public class AnalysisOpLogHelper {

    /**
     * Maps a category to the function that turns an operation and result into log text. The map is
     * filled once in the static block and only read afterwards, so a category missing here is
     * silently not logged.
     */
    private static final Map<OperationCategory, DescriptionBuilder> discriptionBuildMap;

    static {
        discriptionBuildMap = new HashMap<>();
        discriptionBuildMap.put(OperationCategory.MODEL, AnalysisOpLogHelper::modelDescriptionBuilder);
        discriptionBuildMap.put(OperationCategory.GLOBAL_VAR, AnalysisOpLogHelper::globalVarDescriptionBuilder);
        discriptionBuildMap.put(OperationCategory.DATASET, AnalysisOpLogHelper::datasetDescriptionBuilder);
    }

    /**
     * Writes a single record from the single formatParams array. It returns quietly when the
     * parameters are invalid, when the category has no builder, or when the builder does not
     * recognise the operation name.
     */
    public static void writeOperationLog(AnalysisOpLogParam params) {
        if (checkInvalidLogParam(params))
            return;
        OperationName opName = params.getOpName();
        DescriptionBuilder descriptionBuilder = discriptionBuildMap.get(params.getSubject());
        if (Objects.isNull(descriptionBuilder))
            return;
        String description = descriptionBuilder.buildDescription(opName, params.getResult(), params.getFormatParams());

        // A null description means the builder's switch reached its default case, because this
        // operation name has no message in this category; for example, DELETE_MODEL under DATASET
        // logs nothing.
        if (Objects.isNull(description))
            return;

        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The record's operation name is the operation's localized name, while the description
        // carries the category-specific sentence built above.
        AppLogInfo logInfo = buildLogInfo(opName.getMultiLangName(), description, params.getAppId(), params.getEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * Writes one record for each entry of formatParamsList, all sharing the same category,
     * operation, result, app and entity. The single formatParams field is ignored here. When the
     * list is null or empty nothing is logged, so the batch entries must come from
     * buildBatchFormatParams or buildFormatParamsList.
     */
    public static void batchWriteOperationLog(AnalysisOpLogParam params) {
        if (checkInvalidLogParam(params))
            return;
        List<Object[]> formatParamsList = params.getFormatParamsList();
        if (formatParamsList == null || formatParamsList.isEmpty())
            return;
        OperationName opName = params.getOpName();
        DescriptionBuilder descriptionBuilder = discriptionBuildMap.get(params.getSubject());
        if (Objects.isNull(descriptionBuilder))
            return;
        // All records are collected first and then sent in one addBatchLog call, rather than one
        // service call per entry.
        List<AppLogInfo> appLogInfoList = Lists.newArrayListWithCapacity(formatParamsList.size());
        for (Object[] formatParams : formatParamsList) {
            String description = descriptionBuilder.buildDescription(opName, params.getResult(), formatParams);
            AppLogInfo logInfo = buildLogInfo(opName.getMultiLangName(), description, params.getAppId(), params.getEntityNumber());
            appLogInfoList.add(logInfo);
        }

        ILogService logService = ServiceFactory.getService(ILogService.class);
        logService.addBatchLog(appLogInfoList);
    }

    /**
     * Returns true, meaning invalid, when the category is null or UNDEFINED, or when the operation
     * name is null or UNSUPPORTED. These are the values the AnalysisOpLogParam constructors leave
     * in place, so a param whose category and name were never set is rejected. The result and the
     * format arguments are not checked.
     */
    private static boolean checkInvalidLogParam(AnalysisOpLogParam params) {
        if (Objects.isNull(params.getSubject()))
            return true;
        if (OperationCategory.UNDEFINED == params.getSubject())
            return true;
        if (Objects.isNull(params.getOpName()))
            return true;
        if (OperationName.UNSUPPORTED == params.getOpName())
            return true;

        return false;
    }

    /**
     * Reads user, organization, client and login IP from the RequestContext of the calling thread.
     * The same client value fills both the client type and the client name.
     */
    private static AppLogInfo buildLogInfo(String opName, String opDescription, String appId, String entityNumber) {
        RequestContext rc = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        // The time is taken when each record is built, so every record in a batch gets its own
        // timestamp from its own loop pass.
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        logInfo.setClientName(rc.getClient());
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        return logInfo;
    }

    /**
     * Shared signature of the three private builder methods, which lets them be stored in the map
     * as method references. An implementation returns null when the operation has no message for
     * the category.
     */
    private interface DescriptionBuilder {
        String buildDescription(OperationName opName, OperationResult status, Object[] formatParams);
    }

    /**
     * Messages for the MODEL category. Each template uses positional specifiers and formatParams
     * is spread as String.format's argument list, so %1$s takes element 0 and %2$s takes element
     * 1; SET_ADMIN also needs elements 2 and 3. Having fewer elements than the highest index
     * throws MissingFormatArgumentException, while extra elements are ignored. Example: {"A", "B"}
     * with CREATE_MODEL and SUCCESS yields "A B，新增成功。". Any status other than SUCCESS, null
     * included, takes the failure text.
     */
    private static String modelDescriptionBuilder(OperationName opName, OperationResult status,
                                                  Object[] formatParams) {
        switch (opName) {
            case CREATE_MODEL:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，新增成功。", "AnalysisOperationLogHelper_1", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，新增失败。", "AnalysisOperationLogHelper_2", "fi-bcm-formplugin"), formatParams);
                }
            case DELETE_MODEL:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，删除成功。", "AnalysisOperationLogHelper_3", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，删除失败。", "AnalysisOperationLogHelper_4", "fi-bcm-formplugin"), formatParams);
                }
            case SET_ADMIN:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，指定管理员 %3$s-%4$s，成功。", "AnalysisOperationLogHelper_5", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，指定管理员 %3$s-%4$s，失败。", "AnalysisOperationLogHelper_6", "fi-bcm-formplugin"), formatParams);
                }
            case ENABLE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，启用成功。", "AnalysisOperationLogHelper_7", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，启用失败。", "AnalysisOperationLogHelper_8", "fi-bcm-formplugin"), formatParams);
                }
            case DISABLE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，禁用成功。", "AnalysisOperationLogHelper_9", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，禁用失败。", "AnalysisOperationLogHelper_10", "fi-bcm-formplugin"), formatParams);
                }
            default:
                return null;
        }
    }

    /**
     * Messages for the GLOBAL_VAR category. CREATE, COPY, MODIFY and DELETE each take four
     * arguments, with elements 2 and 3 placed after the words 全局变量. Other operation names, such as
     * ENABLE or DISABLE, return null.
     */
    private static String globalVarDescriptionBuilder(OperationName opName, OperationResult status,
                                                      Object[] formatParams) {
        switch (opName) {
            case CREATE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s新增保存成功。", "AnalysisOperationLogHelper_11", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s新增保存失败。", "AnalysisOperationLogHelper_12", "fi-bcm-formplugin"), formatParams);
                }
            case COPY:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s复制成功。", "AnalysisOperationLogHelper_13", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s复制失败。", "AnalysisOperationLogHelper_14", "fi-bcm-formplugin"), formatParams);
                }
            case MODIFY:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s修改保存成功。", "AnalysisOperationLogHelper_15", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s修改保存失败。", "AnalysisOperationLogHelper_16", "fi-bcm-formplugin"), formatParams);
                }
            case DELETE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s删除成功。", "AnalysisOperationLogHelper_17", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，全局变量%3$s %4$s删除失败。", "AnalysisOperationLogHelper_18", "fi-bcm-formplugin"), formatParams);
                }
            default:
                return null;
        }
    }

    /**
     * Messages for the DATASET category: the same four operations as global variables plus ENABLE
     * and DISABLE, all taking four positional arguments. The resource keys do not follow switch
     * order, and the highest key used in this file is AnalysisOperationLogHelper_30, so give any
     * new case an unused key.
     */
    private static String datasetDescriptionBuilder(OperationName opName, OperationResult status, Object[] formatParams) {
        switch (opName) {
            case ENABLE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s启用成功。", "AnalysisOperationLogHelper_27", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s启用失败。", "AnalysisOperationLogHelper_28", "fi-bcm-formplugin"), formatParams);
                }
            case DISABLE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s禁用成功。", "AnalysisOperationLogHelper_29", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s禁用失败。", "AnalysisOperationLogHelper_30", "fi-bcm-formplugin"), formatParams);
                }
            case CREATE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s新增保存成功。", "AnalysisOperationLogHelper_19", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s新增保存失败。", "AnalysisOperationLogHelper_20", "fi-bcm-formplugin"), formatParams);
                }
            case COPY:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s复制成功。", "AnalysisOperationLogHelper_21", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s复制失败。", "AnalysisOperationLogHelper_22", "fi-bcm-formplugin"), formatParams);
                }
            case MODIFY:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s修改保存成功。", "AnalysisOperationLogHelper_23", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s修改保存失败。", "AnalysisOperationLogHelper_24", "fi-bcm-formplugin"), formatParams);
                }
            case DELETE:
                if (OperationResult.SUCCESS == status) {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s删除成功。", "AnalysisOperationLogHelper_25", "fi-bcm-formplugin"), formatParams);
                } else {
                    return String.format(ResManager.loadKDString("%1$s %2$s，数据集%3$s %4$s删除失败。", "AnalysisOperationLogHelper_26", "fi-bcm-formplugin"), formatParams);
                }
            default:
                return null;
        }
    }

}
