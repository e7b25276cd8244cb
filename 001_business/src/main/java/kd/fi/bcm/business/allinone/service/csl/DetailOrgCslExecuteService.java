/*
 * Runs consolidation work for one organization node: when the model's isContribution parameter is
 * on, adjustment and elimination business rules run first. Current-period or year-to-date data is
 * then generated and converted, and the elapsed time is logged with the org number. Script scope
 * is limited to the context's year, period and scenario.
 */
package kd.fi.bcm.business.allinone.service.csl;

import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.PresetConstant;

/**
 * 明细组织合并执行服务类
 */
public class DetailOrgCslExecuteService extends AbstractCslExecuteService {

    public DetailOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    protected void doExecuteService() {

        logger.startWatch();

        // 是否启用贡献模式参数
        long modelId = _ctx.getModel().getId();
        boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
        if(isContribution){
            // 先执行调整和抵销业务规则
            executeAdjAndElimBizRule();
        }
        // 生成当期或年累计数据
        generateDataOfCurrPeriodOrYDT();
        // 折算
        doConvert();
        logger.infoEnd(String.format("组织[%s]执行[doExecuteService]耗时", orgNode.getNumber()));
    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        // The currency comes from the org node rather than the context, so scripts run against the
        // node's consolidation currency.
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
        return ss;
    }
}
