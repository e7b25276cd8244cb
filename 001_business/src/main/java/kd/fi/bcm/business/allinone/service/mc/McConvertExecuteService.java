/*
 * Drives currency conversion for one organization within a merge run. Outside all-in-one mode,
 * beforeExecuteService marks the parent-currency status record as "Z" with a begin time.
 * doExecuteService then converts along the context's path, or the org's default path when none is
 * set. afterExecuteService stamps "C" or "E" depending on whether anything was logged, refreshes
 * parent status and, on success, records check-up progress. cvtCurrencyNumber is shared by these
 * steps and getStatus and selects which status record is read and written.
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.BcmTransferException;

/**
 * 组织折算执行服务类
 */
public class McConvertExecuteService extends AbstractMcExecuteService {

    /**
     * Target currency of the conversion. It stays null unless a two-step path with distinct
     * currencies is given or the no-path parent-currency branch runs, and then status lookups pass
     * null.
     */
    private String cvtCurrencyNumber = null;

    @Override
    protected void beforeExecuteService() {
        if (!_ctx.isCslInOne()) {
            // Only a two-step path whose steps carry different currency numbers yields a target.
            // For example, [(1,"CNY"),(2,"USD")] sets "USD", while [(1,"CNY"),(2,"CNY")] leaves it
            // unset.
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
            }
            updatePcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        // A leaf whose calculation step has not succeeded is calculated first, so conversion works
        // on computed data.
        if (orgNode.isLeaf() && !status.getCalculate().isSuccess()) {
            new McCalculateExecuteService().executeService(_ctx);
        }
        // 未指定折算路径时取组织的默认折算路径
        if (_ctx.getNowPaths() == null) {
            BaseData baseData = new BaseData(_ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
            // The default path is looked up by model, scenario, year and period and stored back
            // into the context, so getStatus and later steps see it.
            PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(_ctx.getOrg()));
            _ctx.setNowPaths(cvtPaths.toList());
        }
        try {
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() != 0) {
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                // 记录折算目标币种，用于写合并状态
                if (_ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                    cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
                }
                // Errors come back as a message set rather than an exception. They are joined one
                // per line for collectLog and also added to the context's error messages.
                Set<String> msg = ConvertServiceHelper.convertByPath(_ctx.getNowPaths(), model, entity, fy, period, scenario, false, !_ctx.isSkipPcRule());
                if (!msg.isEmpty()) {
                    StringBuilder errorTip = new StringBuilder();
                    msg.forEach(m -> errorTip.append(m).append('\n'));
                    collectLog(new BcmTransferException(errorTip.toString()));
                    _ctx.appendErrorMsg(msg);
                }
            } else if (!Objects.equals(orgNode.getEC(), orgNode.getPC()) && orgNode.getPC() != null) {
                cvtCurrencyNumber = orgNode.getPC();
                // 无折算路径时按父币执行IRpt和RAdj业务规则
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), cvtCurrencyNumber);
            }
        } catch (Exception e) {
            // Any exception is caught here and recorded in the context's error messages and
            // through collectLog, so it does not propagate out of this method.
            Set<String> errorMsg = new HashSet<>(2);
            errorMsg.add(e.getMessage());
            _ctx.appendErrorMsg(errorMsg);
            collectLog(e);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void afterExecuteService() {
        // All-in-one and skipped runs leave status untouched, matching beforeExecuteService, which
        // also does nothing in all-in-one mode.
        if (_ctx.isCslInOne() || willSkipExecuteService()) {
            return;
        }
        super.afterExecuteService();
        boolean isSuccess = true;
        // An empty log collector is the success test: "C" on success, "E" otherwise, each with an
        // end time.
        if (logCollector.length() == 0) {
            updatePcStatus("C", false);
        } else {
            isSuccess = false;
            updatePcStatus("E", false);
        }
        if (null != cvtCurrencyNumber) {
            updateParentStatus(cvtCurrencyNumber);
        }

        if (isSuccess) {
            FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
            // 保存或更新 进度 到 合并控制表
            DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), false);
            // The check-up is recorded against the id of the progress row just saved.
            MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), false, "2");
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONVERT.getName();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // 非叶子节点且本位币与父币相同、已提交、跳过规则且已折算成功或期间未开放时，忽略执行
        return (!orgNode.isLeaf() && orgNode.getEC().equals(orgNode.getPC()))
                ||(status.getPcFlow().isSubmit())
                ||(_ctx.isSkipPcRule() && status.getConvert().isSuccess())
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId());
    }

    @Override
    public McStatus getStatus() {
        Long modelId = _ctx.getModel().getId();
        Long scenarioId = _ctx.getScenario().getId();
        Long fyId = _ctx.getFy().getId();
        Long periodId = _ctx.getPeriod().getId();
        Long orgId = _ctx.getOrg().getId();

        // Recomputes the target currency from the path, so status comes from that currency's
        // record even when called before doExecuteService.
        if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2 && !_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
            cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
        }

        return MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, cvtCurrencyNumber).getMergeStatus();
    }

    /**
     * Writes the status code to the parent-currency record for the current target currency. A
     * begin call sets the begin time and clears the end time, and an end call sets only the end
     * time. Nothing is saved when no such record exists.
     */
    protected void updatePcStatus(String status, boolean isBegin) {
        Long modelId = _ctx.getModel().getId();
        Long scenarioId = _ctx.getScenario().getId();
        Long fyId = _ctx.getFy().getId();
        Long periodId = _ctx.getPeriod().getId();
        Long orgId = _ctx.getOrg().getId();
        MergeData mergeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId, cvtCurrencyNumber);
        DynamicObject pcData = mergeData.getPcData();
        if (pcData != null) {
            pcData.set("calculatestatus", status);
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }
            // 保存数据
            SaveServiceHelper.save(new DynamicObject[]{pcData});
        }
    }
}
