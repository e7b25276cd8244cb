/*
 * Applies one flow operation to a report. It loads the report, checks that the current status and
 * archive flag allow the operation, sets the new value along with the current user and time in
 * that operation's own fields, copies the remark if the report type has one, and saves. A
 * disallowed state or an unknown operation code throws a business exception before anything is
 * saved.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The flow of a report: status 1 draft, 2 submitted, 3 audited; once audited, isarchived 4
 * archived, 5 archive undone. Operations: A submit, B send back, C audit, D undo audit, E archive,
 * F undo archive; each records who did it and when.
 */
public class ReportFlowStatusHelper {

    public static void updateFlowStatus(long reportId, String operateType, String remark) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report == null) {
            throw new KDBizException(ResManager.loadKDString("报告已不存在。", "ReportFlowStatusHelper_0", "fi-bcm-formplugin", new Object[0]));
        }
        String status = report.getString("status");
        String archived = report.getString("isarchived");
        switch (operateType) {
            case "A":
                move(report, "1".equals(status), "status", "2", "submitter", "submittime");
                break;
            case "B":
                move(report, "2".equals(status), "status", "1", "callbacker", "callbacktime");
                break;
            case "C":
                move(report, "2".equals(status), "status", "3", "reviewer", "reviewtime");
                break;
            case "D":
                // Undoing an audit and archiving both need status 3 with no archive in force
                // (isarchived not 4). Once F has set isarchived to 5, both are allowed again.
                move(report, "3".equals(status) && !"4".equals(archived), "status", "2", "cancelreviewer", "cancelreviewertime");
                break;
            case "E":
                move(report, "3".equals(status) && !"4".equals(archived), "isarchived", "4", "archiver", "archivetime");
                break;
            case "F":
                // Undoing an archive checks only isarchived, so status keeps whatever value it
                // had.
                move(report, "4".equals(archived), "isarchived", "5", "cancelarchiver", "cancelarchivetime");
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的操作类型：%s。", "ReportFlowStatusHelper_1", "fi-bcm-formplugin", new Object[0]), operateType));
        }
        // The remark is copied only when the loaded type defines that property, and it is written
        // as given, so a null remark replaces any earlier text with null.
        if (report.getDynamicObjectType().getProperty("remark") != null) {
            report.set("remark", remark);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
     * Throws before any field is set, so a rejected operation leaves the loaded report unchanged
     * and unsaved.
     */
    private static void move(DynamicObject report, boolean allowed, String field, String value, String userField, String timeField) {
        if (!allowed) {
            throw new KDBizException(ResManager.loadKDString("当前报告状态不允许该操作。", "ReportFlowStatusHelper_2", "fi-bcm-formplugin", new Object[0]));
        }
        report.set(field, value);
        report.set(userField, RequestContext.get().getCurrUserId());
        report.set(timeField, TimeServiceHelper.now());
    }
}
