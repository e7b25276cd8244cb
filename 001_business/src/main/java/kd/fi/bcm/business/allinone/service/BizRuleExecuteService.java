/*
 * Builds one execution parameter for each rule and organization, each fixing entity, scenario,
 * year, period, currency and process. It sends them all to the OLAP service in a single call, then
 * maps the failures, keyed by rule id, back to rule numbers for the exception message.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Runs the business rules (bcm_bizruleentity) of a model that belong to the given processes, for
 * an organization, a currency and the year, period and scenario of the run: process by process, in
 * the order of their internal code. Rules that fail are reported together in one exception.
 */
public class BizRuleExecuteService {

    private final ExecuteContext ctx;

    public BizRuleExecuteService(ExecuteContext ctx) {
        this.ctx = ctx;
    }

    public void executeRule(List<String> processes, String currency) {
        // Without an explicit list, the run's own organization is the only target.
        executeRule(processes, currency, Collections.singletonList(SimpleItem.toPair(ctx.getOrg())));
    }

    /** Runs the rules once for each given organization (id, member number). */
    public void executeRule(List<String> processes, String currency, List<Pair<Long, String>> orgs) {
        String modelNumber = ctx.getModel().getNumber();
        // The currency member is resolved by number only once, because every parameter shares it.
        Pair<Long, String> currencyPair = Pair.onePair(MemberReader.findCurrencyMemberByNum(modelNumber, currency).getId(), currency);
        List<BizRuleExecParam> params = new ArrayList<>();
        // Maps rule id to rule number; it is filled while querying, so failed rules can be named
        // in the message.
        Map<Long, String> numbers = new HashMap<>();
        for (String process : processes) {
            QFilter qf = new QFilter("model", "=", ctx.getModel().getId()).and("process", "=", process)
                    .and("deletestatus", "!=", true);
            // Reads only rules not marked deleted, sorted by internal; a process with no rules
            // adds nothing.
            for (DynamicObject rule : QueryServiceHelper.query("bcm_bizruleentity", "id,number,script", qf.toArray(), "internal")) {
                numbers.put(rule.getLong("id"), rule.getString("number"));
                // Parameters are built rule by rule: all organizations for the first rule, then
                // all for the next. For example, two rules and three organizations give six
                // parameters.
                for (Pair<Long, String> org : orgs) {
                    BizRuleExecParam param = new BizRuleExecParam(modelNumber);
                    param.setRuleId(rule.getLong("id"));
                    param.setScript(rule.getString("script"));
                    param.addCommonParamPair(PresetConstant.ENTITY_DIM, org);
                    param.addCommonParamPair(PresetConstant.SCENE_DIM, SimpleItem.toPair(ctx.getScenario()));
                    param.addCommonParamPair(PresetConstant.FY_DIM, SimpleItem.toPair(ctx.getFy()));
                    param.addCommonParamPair(PresetConstant.PERIOD_DIM, SimpleItem.toPair(ctx.getPeriod()));
                    param.addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyPair);
                    // The process member is looked up again for each rule and organization, and
                    // its id is paired with the process number.
                    param.addCommonParamPair(PresetConstant.PROCESS_DIM,
                            Pair.onePair(MemberReader.findProcessMemberByNum(modelNumber, process).getId(), process));
                    params.add(param);
                }
            }
        }
        // When no process has any rule, the OLAP call is skipped and the step returns without
        // error.
        if (params.isEmpty()) {
            return;
        }
        Map<Long, String> failures = OlapServiceHelper.excuteScript4ReportParams(modelNumber, params, ApplicationTypeEnum.CM);
        if (!failures.isEmpty()) {
            StringJoiner msg = new StringJoiner("\n");
            // Each failed rule becomes one line such as "R01: reason", and the lines are joined
            // with newlines.
            failures.forEach((id, reason) -> msg.add(numbers.get(id) + ": " + reason));
            // The message names the run's organization even when the rules ran for several
            // organizations.
            throw new KDBizException(String.format(ResManager.loadKDString("组织[%1$s]执行业务规则失败：%2$s",
                    "BizRuleExecuteService_0", "fi-bcm-business", new Object[0]), ctx.getOrg().getNumber(), msg));
        }
    }
}
