/*
 * Runs the EIRpt and ERAdj report rules on one organization's own-currency (EC) node and records
 * each run in the organization's EC merge-control row. The before-hook sets the status to Z with a
 * begin time. The after-hook sets C when the log collector is empty, or E otherwise, with an end
 * time.
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/** Calculation of an organization in its own currency: the report rules EIRpt and ERAdj. */
public class McCalculateExecuteService extends AbstractMcExecuteService {

    @Override
    protected void beforeExecuteService() {
        updateEcStatus("Z", true);
    }

    @Override
    protected void doExecuteService() {
        getBizRuleExecuteService().executeRule(Arrays.asList("EIRpt", "ERAdj"), orgNode.getEC());
    }

    @Override
    protected void afterExecuteService() {
        // A skipped run leaves the Z status and begin time from the before-hook unchanged, and the
        // base after-step is not run either.
        if (willSkipExecuteService()) {
            return;
        }
        super.afterExecuteService();
        updateEcStatus(logCollector.length() == 0 ? "C" : "E", false);
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CALCULATE.getName();
    }

    /** Skipped when the flow is submitted, the data archived or the period closed. */
    @Override
    protected boolean willSkipExecuteService() {
        return super.willSkipExecuteService() || status.getFlow().isSubmit() || status.getArchive().isArchive()
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(),
                _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId());
    }

    private void updateEcStatus(String code, boolean isBegin) {
        DynamicObject ecData = loadMergeData().getEcData();
        ecData.set("calculatestatus", code);
        ecData.set(isBegin ? "begintime" : "endtime", TimeServiceHelper.now());
        // The start stamp clears endtime, so a row under calculation does not still show the
        // previous run's end time; progressid ties the row to this run.
        if (isBegin) {
            ecData.set("endtime", null);
        }
        ecData.set("progressid", _ctx.getProgressId());
        SaveServiceHelper.update(ecData);
    }
}
