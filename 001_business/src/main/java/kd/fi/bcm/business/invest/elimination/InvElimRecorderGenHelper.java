/*
 * Turns a loaded template and the run context into unsaved elimination rows: genInvElimHeadDyna
 * creates one audited, automatically sourced header, and genInvElimEntryDyna creates each entry
 * and links it to that header through the header's generated id. A header must therefore be built
 * before its entries. Entry members come from the template line, and its companies come from the
 * line's relation. The entity, intercompany and my-company ids are resolved through maps the
 * GenerateContext must already hold.
 */
package kd.fi.bcm.business.invest.elimination;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Builds the elimination headers (bcm_rptadjust) and entries (bcm_rptadjustdata) of generated
 * investment eliminations.
 */
class InvElimRecorderGenHelper {

    /**
     * Static helpers only; no instance is created.
     */
    private InvElimRecorderGenHelper() {
    }

    /** An audited header of the template under the merge unit; the relation, when given, names it. */
    static DynamicObject genInvElimHeadDyna(InvElimTemplateModel template, RelaModel rela, GenerateContext ctx) {
        DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // The same user id is stamped as creator, submitter and auditor, so the header is stored
        // as created, submitted and audited in one step.
        long userId = RequestContext.getOrCreate().getCurrUserId();
        // The id is generated here rather than on save so that entries can point to the header
        // through "adjust" before anything is persisted.
        elim.set("id", GlobalIdUtil.genGlobalLongId());
        elim.set("model", ctx.getModelId());
        elim.set("scenario", ctx.getScenarioId());
        elim.set("year", ctx.getFyId());
        elim.set("period", ctx.getPeriodId());
        // Both entity and belongorg are the merge unit the run works in.
        elim.set("entity", ctx.getOrgUnitId());
        elim.set("belongorg", ctx.getOrgUnitId());
        elim.set("process", template.getProcess());
        // For example, template "Elim" with relation H01 holding S01 gives the name
        // "Elim(H01->S01)"; without a relation it is just "Elim".
        elim.set("name", rela == null ? template.getName()
                : template.getName() + "(" + rela.holdCompanyNum + "->" + rela.invCompanyNum + ")");
        elim.set("status", RptAdjustStatusEnum.AUDIT.status());
        // The balance type is stored as the string form of the enum's index.
        elim.set("balancetype", String.valueOf(template.getBalanceType().getIndex()));
        elim.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        elim.set("linkcreatetype", template.getLinkCreateType());
        elim.set("checkrecord", template.getTemplateId());
        // getUnitCurrencyId resolves the unit currency and can return 0 when no currency member
        // matches.
        elim.set("cvtbeforecurrency", ctx.getUnitCurrencyId());
        elim.set("multiplecurrency", "0");
        elim.set("creator", userId);
        elim.set("createtime", TimeServiceHelper.now());
        elim.set("submitter", userId);
        elim.set("submittime", TimeServiceHelper.now());
        elim.set("auditor", userId);
        elim.set("audittime", TimeServiceHelper.now());
        return elim;
    }

    /**
     * One entry of the line: the entity is the holder when the template line fills the investing
     * company, else the investee (their effective ids under the merge unit; null when the company
     * has none), the intercompany member is the other side; the value goes to debit or credit.
     */
    static DynamicObject genInvElimEntryDyna(GenerateContext ctx, InvCalcLine line, InvElimTemplateModel template,
                                             DynamicObject elim, int seq, String groupNum) {
        InvElimTemplateEntry te = line.getEntry();
        RelaModel rela = line.getRelaModel();
        // Example: relation H01->S01 with the line filling the investing company gives entity H01,
        // and its intercompany member is taken from S01; otherwise the sides swap.
        boolean holderSide = te.isFillInvestCompany();
        String entityNum = holderSide ? rela.holdCompanyNum : rela.invCompanyNum;
        String otherNum = holderSide ? rela.invCompanyNum : rela.holdCompanyNum;
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        entry.set("id", GlobalIdUtil.genGlobalLongId());
        entry.set("adjust", elim.getLong("id"));
        // The entity is null if no invest-company map was set or the map has no entry for that
        // company number.
        entry.set("entity", ctx.getInvestCompanyMap() == null ? null : ctx.getInvestCompanyMap().get(entityNum));
        // The template's process number is turned into that process member's id in the model.
        entry.set("process", MemberReader.findProcessMemberByNum(ctx.getModelNum(), template.getProcess()).getId());
        entry.set("account", te.getAccountId());
        entry.set("changetype", te.getChangeTypeId());
        entry.set("audittrail", te.getAuditTrailId());
        entry.set("multigaap", te.getMultiGaapId());
        entry.set("datasort", te.getDataSortId());
        entry.set("currency", ctx.getUnitCurrencyId());
        // Both ids come from the context's per-company cache and are 0 unless initMyOrICCompany
        // was called with these company numbers.
        entry.set("internalcompany", ctx.getICCompanyId(otherNum));
        entry.set("mycompany", ctx.getMyCompanyId(entityNum));
        // A missing line value counts as zero, so the entry is still written with zero amounts.
        BigDecimal value = line.value == null ? BigDecimal.ZERO : line.value;
        // A dc of 0 posts to debit and any other value posts to credit, with the other side zero;
        // for example, value 100 with dc 1 gives debit 0 and credit 100.
        entry.set("debit", te.getDc() == 0 ? value : BigDecimal.ZERO);
        entry.set("credit", te.getDc() == 0 ? BigDecimal.ZERO : value);
        entry.set("dseq", seq);
        entry.set("groupnum", groupNum);
        entry.set("description", te.getDescription());
        // The line's debug formula is kept on the entry, so the amount can be traced back to the
        // rule that produced it.
        entry.set("formula", line.debugFormula);
        entry.set("entrysource", EntrySourceEnum.RULECREATE.getValue());
        return entry;
    }
}
