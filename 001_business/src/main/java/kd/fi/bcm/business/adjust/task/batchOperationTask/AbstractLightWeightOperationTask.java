/*
 * Holds the shared state of a batch adjustment task: the context, selected ids, user parameters,
 * operation type and result log, each filled through its setter. Each instance gets its own id
 * distributor, while a single static number distributor is shared by all tasks.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.model.GlobalNumberDistributer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

abstract class AbstractLightWeightOperationTask implements IBatchOperationTask {
    private final GlobalIdDistributer idDistributor = new GlobalIdDistributer(20, 10);
    private static final GlobalNumberDistributer numberDistributor
            = new GlobalNumberDistributer("bcm_rptadjust", "createtime");
    /**
     * Starts as a new log for each task; after setLog, the error, warning and success methods
     * write to the replacement.
     */
    private AdjRecordLog log = new AdjRecordLog();

    private AdjustOperationContext _ctx;

    private AdjustOperTypeEnum operTypeEnum;
    private Map<String, Object> userDefineParam;

    /**
     * Stays null until setPkIds is called; the permission lookup in subclasses reads it.
     */
    private List<Long> pkIds;

    /**
     * 添加错误信息
     *
     * @param msg
     */
    void addErrorOper(String msg) {
        getRecordLog().addErrorMsg(msg);
    }

    /**
     * 添加警告信息
     *
     * @param msg
     */
    protected void addWarnOper(String msg) {
        getRecordLog().addWarningMsg(msg);
    }

    protected void addSuccessCount() {
        getRecordLog().addSuccessCount();
    }


    public List<Long> getPkIds() {
        return pkIds;
    }


    public AdjRecordLog getRecordLog() {
        return log;
    }

    @Override
    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    /**
     * Returns null until set_ctx is called, and callers dereference it directly.
     */
    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    @Override
    public void set_ctx(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam;
    }

    @SuppressWarnings("unchecked")
    <T> T getUserDefineParam(String key) {
        return userDefineParam == null ? null : (T) userDefineParam.get(key);
    }

    public GlobalIdDistributer getIdDistributor() {
        return idDistributor;
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static GlobalNumberDistributer getNumberDistributor() {
        return numberDistributor;
    }


    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

}
