package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The publish log of analyses: each publication of an analysis template under a name and a path,
 * with its kind ("1" my analysis, "2" theme board), by whom and when.
 */
public class AnalysisPublishLogServiceHelper {

    private static final String ENTITY = "far_publishlog";

    public static DynamicObject newAnalysisPublishLog(Long templateId, String name, String path, String publishType) {
        // The log is only built here; batchInsertAnalysisPublishLog saves it. Publisher and time
        // are taken when the log is built, not when it is saved.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("template", templateId);
        log.set("name", name);
        log.set("path", path);
        log.set("publishtype", publishType);
        log.set("publisher", RequestContext.get().getCurrUserId());
        log.set("publishtime", TimeServiceHelper.now());
        return log;
    }

    public static void batchInsertAnalysisPublishLog(List<DynamicObject> logs) {
        // All logs are written in one save call.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
