/*
 * Builds operation log entries stamped with the current user and time, and writes them through the
 * platform log service, one entry per description.
 */
package kd.fi.bcm.business.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/**
 * Entries of the operation log.
 */
public class OperationLogUtil {

    private OperationLogUtil() {
    }

    public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String formId) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setBizObjID(formId);
        // A null model id is recorded as org 0 rather than failing on unboxing.
        info.setOrgID(modelId == null ? 0L : modelId);
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOpTime(new java.util.Date());
        return info;
    }

    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String formId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Each description becomes its own entry with the same name, model and form, so an empty
        // list writes nothing.
        for (String desc : opDescriptions) {
            logService.addLog(buildLogInfo(opName, desc, modelId, formId));
        }
    }
}
