/*
 * Collects the model's ownership rules: rows of bcm_bizruleentity not marked deleted whose script
 * contains setOwnership, read in internal order. For each rule it builds one execution parameter
 * bound to the context's merge node, scenario, year and period. It then creates execution records
 * for the rule ids and runs all parameters together through InvestServiceHelper.excRule. The
 * context also decides whether anything runs at all.
 */
package kd.fi.bcm.business.invest.invratio;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRuleContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Runs the model's ownership rules (business rules whose script sets ownership) on a merge node
 * after the shareholding ratios were recalculated; each rule gets an execution record.
 */
public class InvRelationExcRuleService {

    /**
     * Only read here; it supplies the ids and the merge node number that every parameter is built
     * from.
     */
    private final InvRelationRuleContext ctx;

    public InvRelationExcRuleService(InvRelationRuleContext ctx) {
        this.ctx = ctx;
    }

    /** The execution records of the rules run (empty when the model has none). */
    public Object[] excBizRule() {
        // Rules run only after at least one of the static or dynamic stock calculations; with both
        // flags false the result is an empty array and nothing is queried.
        if (!ctx.isCalcStaticstock() && !ctx.isCalcdynamicStock()) {
            return new Object[0];
        }
        QFilter qf = new QFilter("model", "=", ctx.getModelId()).and("deletestatus", "!=", true)
                .and("script", "like", "%setOwnership%");
        String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
        // Resolved once, before the loop, so every rule is bound to this same entity member.
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, ctx.getOrgUnitNumber());
        List<BizRuleExecParam> params = new ArrayList<>();
        List<Object> ruleIds = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("bcm_bizruleentity", "id,script", qf.toArray(), "internal")) {
            BizRuleExecParam param = new BizRuleExecParam(modelNum);
            param.setRuleId(rule.getLong("id"));
            param.setScript(rule.getString("script"));
            // Every parameter gets the same four common dimension pairs (id, number); only the
            // rule id and the script differ between parameters.
            param.addCommonParamPair(PresetConstant.ENTITY_DIM, Pair.onePair(org.getId(), org.getNumber()));
            param.addCommonParamPair(PresetConstant.SCENE_DIM, Pair.onePair(ctx.getScenarioId(),
                    MemberReader.findScenaMemberById(modelNum, ctx.getScenarioId()).getNumber()));
            param.addCommonParamPair(PresetConstant.FY_DIM, Pair.onePair(ctx.getFyId(),
                    MemberReader.findFyMemberById(modelNum, ctx.getFyId()).getNumber()));
            param.addCommonParamPair(PresetConstant.PERIOD_DIM, Pair.onePair(ctx.getPeriodId(),
                    MemberReader.findPeriodMemberById(modelNum, ctx.getPeriodId()).getNumber()));
            params.add(param);
            ruleIds.add(rule.getLong("id"));
        }
        if (params.isEmpty()) {
            return new Object[0];
        }
        // ruleIds is filled in step with params, so index i of both lists refers to the same rule.
        DynamicObject[] records = BizRuleUtil.createExecRecord(ruleIds.toArray(), ctx.getModelId());
        // The first parameter is passed separately as well as inside the full list; whatever
        // excRule returns is handed back as is.
        return InvestServiceHelper.excRule(params.get(0), records, params);
    }
}
