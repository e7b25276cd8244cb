/*
 * Keeps the progress of one operation run (total count, success count, status, error and warning
 * messages) and copies it into a record object attached by loadRecord. Every change calls update.
 * Forced updates, from status changes and setCount, always write; the others write only after a
 * number of calls. Each write refreshes AdjustOperationThreadHelper's cache, and the record is
 * saved to the database only once the status is success or error, which endLog sets.
 * toOperationResult rebuilds an OperationResult from the counters and messages.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjRecordLog {
    private final static WatchLogger log =BcmLogFactory.getWatchLogInstance(AdjRecordLog.class);
    private  DynamicObject recordLogDy;
	/**
	 * Put in front of the failedlog text; empty unless a non-null value is given to loadRecord.
	 */
	private String specicalLogSign = "";
	/**
	 * 更新次数基数
	 */
	private final AtomicInteger index = new AtomicInteger(0);
	/**
	 * Total items in the run; the failed count is this minus successConut.
	 */
	private final AtomicInteger count = new AtomicInteger(0);
	/**
	 * 操作成功数
	 */
    private final AtomicInteger successConut = new AtomicInteger(0);
	private int status;
	/**
	 * 失败信息
	 */
	private final List<String> errorMsgs = new CopyOnWriteArrayList<>();
	private final List<String> warningMsgs = new CopyOnWriteArrayList<>();

	public AtomicInteger getSuccessConut() {
		return successConut;
	}

	/**
	 * Only count and status are read from the record; the success count and messages start from
	 * what this object already holds.
	 */
	public AdjRecordLog loadRecord(DynamicObject recordLogDy) {
		this.recordLogDy = recordLogDy;
		this.count.set(recordLogDy.getInt("count"));
		this.status = recordLogDy.getInt("status");
		return this;
	}
	
	public AdjRecordLog loadRecord(DynamicObject recordLogDy,String specicalLogSign) {
		loadRecord(recordLogDy);
		if (specicalLogSign != null)
			this.specicalLogSign = specicalLogSign;
		return this;
	}
	
	
	public DynamicObject getRecordLogDy() {
		return recordLogDy;
	}

	public void addSuccessCount() {
		successConut.incrementAndGet();
		update(false);
	}

	public void setCount(int count) {
		this.count.set(count);
		update(true);
	}
	public void addCount() {
		count.incrementAndGet();
		update(false);
	}
	public int getCount() {
		return this.count.get();
	}
	
	public void setSuccessConut(int successConut) {
		this.successConut.set(successConut);
		update(false);
	}
	public void addErrorMsg(String errorMsg) {
		// endLog picks the error status if any entry was added here.
		errorMsgs.add("/**ERROR**/"+errorMsg);
		update(false);
	}
	public void addWarningMsg(String errorMsg) {
		warningMsgs.add(errorMsg);
		update(false);
	}

	public void setStatus(int status) {
		this.status = status;
		update(true);
	}
	
	public AdjRecordLog startLog() {
		// setStatus already forces a write, so starting writes the record twice.
		setStatus(AdjustOperationStatusEnum.STARTSTATUS.getStatus());
		update(true);
		return this;
	}
	
	public void endLog() {
		// A success status only if no error message was added; the forced update then saves the
		// record and stamps endtime.
		setStatus(this.errorMsgs.isEmpty() ? AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()
				: AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
		update(true);
		log.error(String.format("specicalLogSign : %s;errormsg : %s;warning : %s", specicalLogSign,errorMsgs,warningMsgs));
	}
	
	public void update() {
		update(true);
	}

	/**
	 * 触发更新
	 */
	public void update(boolean autoUpdate) {
		int successCountCopy = successConut.get();
		// A non-forced call writes only when calls since the last write reach min(50, 10% of
		// successes): at 120 successes every 12th call, at 800 every 50th, at 0 every call.
		// Nothing happens until a record is loaded.
		if (recordLogDy != null && ( autoUpdate || index.incrementAndGet() >= Math.min(50.0, successCountCopy * 0.1))) {
			int countCopy = this.count.get();
			recordLogDy.set("status", status);
			recordLogDy.set("count", countCopy);
			recordLogDy.set("successcount", successCountCopy);
			// Warnings come first, then errors, all joined with ";".
			List<String> msgList = new ArrayList<>(warningMsgs);
			msgList.addAll(errorMsgs);
			recordLogDy.set("failedlog", specicalLogSign.concat(String.join(";",msgList)));
			// At a final status the error count is total minus successes and the record is saved;
			// before that it is the number of error messages and only the cache is updated.
			if (AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() == status || AdjustOperationStatusEnum.ERRORSTATUS.getStatus() == status) {
				recordLogDy.set("errorcount", countCopy - successCountCopy);
				recordLogDy.set("endtime", TimeServiceHelper.now());
				SaveServiceHelper.update(recordLogDy);
			} else {
				recordLogDy.set("errorcount", errorMsgs.size());
			}
			AdjustOperationThreadHelper.updateAdjLogCache(recordLogDy);
			index.set(0);
		}
	}
	
	
	public int getFailedCount() {
		return count.get()-successConut.get();
	}
	public OperationResult toOperationResult() {
		OperationResult op = new OperationResult();
		op.setBillCount(count.get());
		// The log keeps no real ids, so the constant 1L is added once per success.
		for (int i = 0; i < successConut.get(); i++) {
			op.getSuccessPkIds().add(1L);
		}
		errorMsgs.forEach(errorMsg->{
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setMessage(errorMsg);
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			op.addErrorInfo(operateErrorInfo);
		});
		warningMsgs.forEach(errorMsg->{
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setMessage(errorMsg);
			operateErrorInfo.setErrorLevel(ErrorLevel.Warning.name());
			op.addErrorInfo(operateErrorInfo);
		});
		return op;
	}

}
