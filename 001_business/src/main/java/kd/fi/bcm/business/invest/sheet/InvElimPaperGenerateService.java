/*
 * Writes one investment sheet for each audited, assigned elimination template of a single merge
 * unit and period. generatePaper reads the template numbers assigned to the unit, keeps those with
 * billstatus C (and in the specified processes when set), and loads the unit's existing sheets
 * keyed by template id. It then creates the missing sheets or refreshes the ones not edited by
 * hand, and saves them all in one call. The five ids are fixed at construction, and
 * specifiedProcess only takes effect when set before generatePaper.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Generates the investment sheets (bcm_invlimsheetentity) of a merge unit for the period: one
 * sheet per audited elimination template (bcm_invelimtemplate) assigned to the unit
 * (bcm_invelimtplassign), of the specified processes when set; the sheet's template is what the
 * sheet-mode elimination generation runs. Sheets edited by hand are kept; the others are
 * (re)generated.
 */
public class InvElimPaperGenerateService {

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long unitId;
    /**
     * Null means no process filter; any non-null list, even an empty one, is added to the template
     * query as an in-condition on process numbers.
     */
    private List<String> specifiedProcess;

    public InvElimPaperGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.unitId = unitId;
    }

    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /** The number of sheets written. */
    public int generatePaper() {
        Set<String> numbers = InvTemplateDistributionService.queryTemplateByEntityId(modelId, unitId, "bcm_invelimtplassign");
        // With no assignment for the unit, the method stops before any query or save and reports
        // 0.
        if (numbers.isEmpty()) {
            return 0;
        }
        QFBuilder tqf = new QFBuilder("model", "=", modelId).add("billno", "in", numbers).add("billstatus", "=", "C");
        if (specifiedProcess != null) {
            tqf.add("process.number", "in", specifiedProcess);
        }
        QFBuilder sqf = new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", fyId)
                .add("period", "=", periodId).add("entity", "=", unitId);
        // Keyed by template id: if two sheets of the same unit and period share a template, the
        // one loaded later wins and only it is updated.
        Map<Long, DynamicObject> existing = new HashMap<>(16);
        for (DynamicObject sheet : BusinessDataServiceHelper.load("bcm_invlimsheetentity", "id,template,from,modifier,modifytime", sqf.toArray())) {
            existing.put(sheet.getLong("template.id"), sheet);
        }
        List<DynamicObject> sheets = new ArrayList<>();
        for (DynamicObject tmpl : QueryServiceHelper.query("bcm_invelimtemplate", "id", tqf.toArray())) {
            DynamicObject sheet = existing.get(tmpl.getLong("id"));
            // Sheets whose from equals the hand status are left as they are and are not counted in
            // the result.
            if (sheet != null && SheetStatusEnum.HAND.status().equals(sheet.getString("from"))) {
                continue;
            }
            if (sheet == null) {
                sheet = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
                sheet.set("model", modelId);
                sheet.set("scenario", scenarioId);
                sheet.set("year", fyId);
                sheet.set("period", periodId);
                sheet.set("entity", unitId);
                sheet.set("template", tmpl.getLong("id"));
            }
            // New and reused sheets alike get the storage status, the current user and the current
            // time, overwriting the values loaded into existing. Example: three matching
            // templates, one with a hand sheet and one with no sheet, give one update and one new
            // sheet, so the method returns 2.
            sheet.set("from", SheetStatusEnum.STORAGE.status());
            sheet.set("modifier", RequestContext.get().getCurrUserId());
            sheet.set("modifytime", TimeServiceHelper.now());
            sheets.add(sheet);
        }
        // Skips the save call when every matching template had a hand sheet or no template
        // matched.
        if (!sheets.isEmpty()) {
            SaveServiceHelper.save(sheets.toArray(new DynamicObject[0]));
        }
        return sheets.size();
    }
}
