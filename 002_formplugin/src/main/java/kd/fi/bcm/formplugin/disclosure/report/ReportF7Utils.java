/*
 * Fills the parameter fields of a report's edit page from the stored report. It reads the report's
 * entity, year, period and scenario, then its extra dimension rows. Each member id that is not
 * null is written to the page field with the same key, and that field is then disabled. Keys that
 * match no property on the page's data entity are skipped, so the page decides which dimensions
 * appear.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportEidtPlugin;

/**
 * Shows the members a report was generated for in the parameter fields of its edit page (field
 * key = dimension number in lower case) and locks them.
 */
public class ReportF7Utils {

    public static void initParamsF7(Long dmModelId, Long reportId, AbstractReportEidtPlugin plugin) {
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "bcmentity,year,period,scenario",
                new QFilter("id", "=", reportId).toArray());
        if (report == null) {
            return;
        }
        // The four fixed keys are inserted first. A dimension row whose lower-cased number equals
        // one of them, or repeats an earlier row, replaces the value under that key but keeps its
        // position.
        Map<String, Object> members = new LinkedHashMap<>(8);
        members.put("entity", report.get("bcmentity"));
        members.put("year", report.get("year"));
        members.put("period", report.get("period"));
        members.put("scenario", report.get("scenario"));
        for (DynamicObject dim : QueryServiceHelper.query("fidm_report_dim", "dimid.number,dimmemberid",
                new QFilter("report", "=", reportId).toArray())) {
            members.put(dim.getString("dimid.number").toLowerCase(), dim.get("dimmemberid"));
        }
        IDataModel model = plugin.getModel();
        members.forEach((key, memberId) -> {
            if (memberId != null && model.getDataEntityType().getProperty(key) != null) {
                model.setValue(key, memberId);
                plugin.getView().setEnable(Boolean.FALSE, key);
            }
        });
    }
}
