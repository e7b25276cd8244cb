/*
 * Runs one kind of operation over a list of adjustment documents in one model, checking them,
 * handing each one to the subclass and recording what happened. excute adds validators, builds the
 * query, and lets AdjustOperationThreadHelper.groupAdjustList pass batches of header rows with
 * their entry rows (keyed by header id) to a callback. Each batch is validated and processed
 * inside a required transaction, with dealAdjustDatas called per document and the hooks
 * beforeExcute and afterExcute around the work. Results build up across batches in the shared
 * OperationResult (success ids and error infos) and the AdjRecordLog (counts and messages).
 * asynexcute runs the same flow through the thread helper, using a record log that the helper
 * supplies.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.IOriginalSign;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustMutexLockedCheckValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

public abstract class AbstractAdjustOperation implements IOriginalSign {

    private String originalSign;
    private final Long modelId;
    private final String modelNum;
    private List<Long> pkids;
    protected AdjustOperationContext actx;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(true, getClass());

    /**
     * asynexcute replaces this with the helper's log, so counts and messages from a background run
     * go to that record.
     */
    protected AdjRecordLog recordLog = new AdjRecordLog();
    private OperationResult op = new OperationResult();
    /**
     * Checks each batch as a pair of header rows and entries grouped by header id, and shares actx
     * with the operation.
     */
    private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute;
    /**
     * When true, excute adds the mutex-lock validator and releaseMutex frees the ids stored under
     * "successMutex".
     */
    private boolean isOpenMutex = false;

    protected AbstractAdjustOperation(Long modelId, List<Long> pkids) {
        this.pkids = pkids;
        this.modelId = modelId;
        this.modelNum = MemberReader.findModelNumberById(modelId);
        this.actx = new AdjustOperationContext(modelId);
        this.validatorExecute = new AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>>(this.actx);
        initializeOperationResult();
    }

    /**
     * Starts a result whose bill count is the number of ids and gives it to the validator runner,
     * so validator findings and operation outcomes land in one result; pkids must not be null.
     */
    protected final void initializeOperationResult() {
        this.op = new OperationResult();
        this.op.setBillCount(pkids.size());
        validatorExecute.setValidateResult(op);
    }

    /**
     * 由子类添加校验器， 不包含互斥校验器
     */
    protected void onAddValidators(AdjustValidatorExecute e) {

    }

    public void excute() {
        if (openMutex()) {// 添加互斥校验
            validatorExecute.addValidator(new AdjustMutexLockedCheckValidator());
        }
        // The operation type goes on the shared context before the subclass hooks run.
        actx.setOperTypeEnum(getOperationType());
        onAddValidators(validatorExecute);
        beforeExcute();
        AtomicInteger lastSuccessCount = new AtomicInteger();
        AdjustOperQueryParam queryParam = new AdjustOperQueryParam(true, 0);
        queryParam.setModelId(getModelId());
        onPrepareQueryParam(queryParam);
        // Runs after the subclass hook so the key fields are added only to field groups the
        // subclass has started.
        afterPrepareQueryParam(queryParam);
        // 按调整单分组查询数据
        AdjustOperationThreadHelper.groupAdjustList(pkids, queryParam, (adjustDys, adjustDatas) -> {
            // Saves the success count before this batch so a rollback can restore it.
            lastSuccessCount.set(getRecordLog().getSuccessConut().get());
            Set<String> ajustIdset = adjustDys.parallelStream().map(p -> p.getString("id")).collect(Collectors.toSet());
            try (TXHandle tx = TX.required()) {
                try {
                    // Runs before any document is processed, so an exception from a validator
                    // rolls back the whole batch.
                    validatorExecute.excute(Pair.onePair(adjustDys, adjustDatas));
                    // The predicate always returns true, so every header is visited once and the
                    // list ends empty; each header's entries are also taken out of the map.
                    // Exceptions for a single document are caught here and recorded, so one bad
                    // document does not roll back the batch.
                    adjustDys.removeIf(elim -> {
                        long id = elim.getLong("id");
                        String number = elim.getString("number");
                        List<DynamicObject> entries = adjustDatas.remove(id);
                        try {
                            // A header with no entry rows is reported as an error and
                            // dealAdjustDatas is never called for it.
                            if (entries == null || entries.isEmpty()) {
                                addErrorOper(number, id, ResManager.loadKDString("\u4e0d\u5b58\u5728\u660e\u7ec6\u5206\u5f55\uff0c\u4e0d\u80fd\u8fdb\u884c\u64cd\u4f5c\u3002", "AbstractAdjustOperation_0",
                                    "fi-bcm-business", new Object[0]));
                            } else {
                                dealAdjustDatas(elim, entries);
                                // When true, afterExcute runs after every document as well as once
                                // more at the end of the batch.
                                if (needBatchExcute()) {// 单笔提交
                                    afterExcute();
                                }
                            }
                        } catch (Throwable t) {
                            addErrorOper(number, id, AdjustmentServiceHelper.toString_Adj(t));
                        }
                        return true;
                    });
                    // Runs once per batch inside the transaction, so an exception from it rolls
                    // back every document in the batch.
                    afterExcute();
                } catch (Throwable t) {
                    tx.markRollback();
                    String errorMsg = AdjustmentServiceHelper.toString_Adj(t);
                    getRecordLog().setSuccessConut(lastSuccessCount.get());
                    getRecordLog().addErrorMsg(errorMsg);
                    getOperationResult().setMessage(errorMsg);
                    // 删除当前批次的成功记录
                    ajustIdset.stream()
                        .forEach(e -> getOperationResult().getSuccessPkIds().remove(LongUtil.toLong(e)));
                    // The result is marked failed only when no successful id remains from any
                    // batch.
                    if (getOperationResult().getSuccessPkIds().isEmpty()) {
                        getOperationResult().setSuccess(false);
                    }
                    getOperationResult().setShowMessage(true);
                    log.error(t);
                } finally {
                    // Runs for every batch, whether it failed or not, and before the transaction
                    // handle closes.
                    releaseMutex();
                }
            }
        });

    }

    protected boolean needBatchExcute() {
        return false;
    }

    // 由子类补充查询字段
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {

    }

    /**
     * id and number are read back in the excute callback, so they have to be in the header fields.
     */
    private void afterPrepareQueryParam(AdjustOperQueryParam queryParam) {
        if (queryParam.hasAdjustField()) {
            queryParam.addAdjustField("id");
            queryParam.addAdjustField("number");
            queryParam.addAdjustField("scenario.id");
            queryParam.addAdjustField("year.id");
            queryParam.addAdjustField("period.id");
        }
        if (queryParam.hasEntryField()) {
            queryParam.addEntryField("id");
            queryParam.addEntryField("adjust.id");
        }
    }

    protected void releaseMutex() {// 释放成功调整单互斥锁
        // The key is removed after the release so the next batch does not release the same ids
        // again.
        if (openMutex() && actx.getUserObject().containsKey("successMutex")) {
            AdjustmentServiceHelper.batchRelease(actx.getUserObject("successMutex").parallelStream()
                .map(Object::toString).collect(Collectors.toList()));
            actx.getUserObject().removeAll("successMutex");
        }
    }

    protected abstract void beforeExcute();

    protected abstract void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustEntrys);

    protected abstract void afterExcute();

    protected abstract Map<String, Object> createRecordParam();

    protected abstract AdjustOperTypeEnum getOperationType();

    public void asynexcute() {
        // getCount reports the id count, and run hands the helper's log to both the operation and
        // the validator runner before calling excute.
        AdjustOperationThreadHelper.excuteInThread(getOperationType(), createRecordParam(), new OperationRunable() {
            @Override
            public int getCount() {
                return getPkids().size();
            }


            @Override
            public void run(Map<String, Object> params, AdjRecordLog log) {
                AbstractAdjustOperation.this.recordLog = log;
                AbstractAdjustOperation.this.validatorExecute.setAdjLog(log);
                excute();
            }
        });

    }

    /**
     * Prefixes the message with the document number, for example "A001 : msg". It also removes the
     * id from the success list, so a document recorded as a success earlier in the run is turned
     * into a failure.
     */
    protected void addErrorOper(String number, Long id, String msg) {
        msg = String.format("%s : %s", number, msg);
        getOperationResult().getSuccessPkIds().remove(id);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        if (getOperationType() != null)
            operateErrorInfo.setTitle(getOperationType().getName());
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        getOperationResult().addErrorInfo(operateErrorInfo);
        getRecordLog().addErrorMsg(msg);
    }

    /**
     * Unlike addErrorOper, a warning leaves the success ids unchanged.
     */
    protected void addWarnOper(String number, Long id, String msg) {
        msg = String.format("%s : %s", number, msg);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        if (getOperationType() != null)
            operateErrorInfo.setTitle(getOperationType().getName());
        operateErrorInfo.setErrorLevel(ErrorLevel.Warning.name());
        getOperationResult().addErrorInfo(operateErrorInfo);
        getRecordLog().addWarningMsg(msg);
    }

    /**
     * The id is added only once, but the record log's success count goes up on every call.
     */
    protected void addSuccessOper(Long id) {
        if (!getOperationResult().getSuccessPkIds().contains(id)) {
            getOperationResult().getSuccessPkIds().add(id);
        }
        getRecordLog().addSuccessCount();
    }

    protected AdjRecordLog getRecordLog() {
        return recordLog;
    }

    protected Long getModelId() {
        // Called in excute before the query is built, so a null or zero model stops the operation
        // with a KDBizException.
        if (modelId == null || modelId == 0) {
            throw new KDBizException(
                ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AbstractAdjustOperation_1", "fi-bcm-business", new Object[0]));
        }
        return modelId;
    }

    /**
     * 获取体系编码
     * 
     * @return modelNum
     */
    protected String getModelNum() {
        return modelNum;
    }

    protected List<Long> getPkids() {
        return pkids;
    }

    protected void setPkids(List<Long> pkids) {
        this.pkids = pkids;
    }

    public OperationResult getOperationResult() {
        return op;
    }

    /**
     * Replaces the result with a new one marked successful, with the bill count taken from the
     * current id list.
     */
    protected void clearOperationRseult() {
        setOp(new OperationResult());
        op.setBillCount(pkids.size());
        op.setSuccess(true);
    }

    protected void setOp(OperationResult op) {
        this.op = op;
    }

    private boolean openMutex() {
        return isOpenMutex;
    }

    public void setOpenMutex(boolean isOpenMutex) {
        this.isOpenMutex = isOpenMutex;
    }

    protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getValidatorExecute() {
        return validatorExecute;
    }

    @Override
    public String getOriginalSign() {
        return originalSign;
    }

    @Override
    public void setOriginalSign(String originalSign) {
        this.originalSign = originalSign;
    }

    /**
     * Returns the same log as getRecordLog, but public.
     */
    public AdjRecordLog getAdjLog() {
        return recordLog;
    }

    public void setRecordLog(AdjRecordLog recordLog) {
        this.recordLog = recordLog;
    }
}
