/*
 * Copies adjustment headers and their entries into a target scenario, year and period for batch
 * operations. cloneNewElim clears the header's workflow and sharing fields, gives it a new id and
 * number, and may switch its audit trail to ManualJournal. It then points the header and its
 * dimension pages at the target members. cloneNewEntries copies each entry onto the new header,
 * assigns the target members and entry source, and reorders display sequence. Subclasses supply
 * the source and target members through the abstract getters and can adjust each entry through
 * dealEntryOtherProperities. Permission classes are read once for the selected ids and then
 * written for each copy whose extend value maps to one.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

@SuppressWarnings("rawtypes")
abstract class AbstractCloneOperationTask extends AbstractBatchOperationTask {

	private AdjustConvertService adjConvertSer;

	/**
	 * Map from adjustment id to permission class id, filled by the first getPermClassMap call and
	 * reused by every later call on this instance.
	 */
	private Map<Long, Long> permClassMap;

	/**
	 * 克隆调整分录头并设置为目标期间
	 *
	 * @param oldElim
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected DynamicObject cloneNewElim(DynamicObject oldElim) {
		final DynamicObject newElim = AdjustOperationHelper.copyDynamicObject(oldElim, true);
		// Runs before the lines below, so the id, number, creator and create time set afterwards
		// are not wiped by its nulls.
		initElimData(newElim);
		newElim.set("id", getIdDistributor().getLongId());
		newElim.set("number", getNumberDistributor().createNewNumber());
		newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
		// 设置串联分录的审计跟踪维成员
		String srcATNumber = newElim.getString("audittrail.number");
		// If the copied audit trail is AutoJournal or the source type is LINK, the header is moved
		// to ManualJournal. If that member is not found, the copied audit trail is kept.
		IDNumberTreeNode manualNode = null;
		if (StringUtil.equals("AutoJournal", srcATNumber)
				|| ElimRptAdjSourceTypeEnum.LINK.getValue() == newElim.getInt("sourcetype")) {
			manualNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(), "AuditTrail",
					"ManualJournal");
			if (manualNode != IDNumberTreeNode.NotFoundTreeNode) {
				newElim.set("audittrail", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_audittrialmembertree",
						manualNode.getId()));
			}
		}

		// Each target member is loaded by the id from the abstract target getter, so subclasses
		// decide where the copy lands.
		newElim.set("scenario", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_scenemembertree",
				Long.valueOf(getTarScene())));
		newElim.set("year", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_fymembertree",
				Long.valueOf(getTarYear())));
		newElim.set("period", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_periodmembertree",
				Long.valueOf(getTarPeriod())));
		
		// Must run after the audit trail is settled, since the AuditTrail page row copies
		// newElim's audittrail.id.
		this.initElimDimensionEntry(newElim);
		// Creator and create time were nulled by initElimData and are refilled with the current
		// user and the current time.
		newElim.set("creator", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bos_user",
				Long.valueOf(RequestContext.get().getCurrUserId())));
		newElim.set("createtime", TimeServiceHelper.now());

		return newElim;
	}

	/**
	 * 初始化其他维度分页数据
	 * 
	 * @param newElim
	 */
	private void initElimDimensionEntry(DynamicObject newElim) {
		for (DynamicObject commembentry : newElim.getDynamicObjectCollection("commembentry")) {
			String dimNum = commembentry.getString("comdimension.number");
			// The id is cleared so the copied page rows do not keep the source rows' ids. Only
			// Scenario, Year, Period and AuditTrail rows get new member ids, and other dimensions
			// keep their copied members.
			commembentry.set("id", null);
			switch (dimNum) {
			case "Scenario":
				commembentry.set("commembid", getTarScene());
				break;
			case "Year":
				commembentry.set("commembid", getTarYear());
				break;
			case "Period":
				commembentry.set("commembid", getTarPeriod());
				break;
			case "AuditTrail":
				if (newElim != null) {
					commembentry.set("commembid", newElim.getLong("audittrail.id"));
				}
				break;
			default:
				break;
			}
		}
		
		newElim.getDynamicObjectCollection("spreadmembentry").forEach((spreadmemb) -> {
			spreadmemb.set("id", null);
		});
	}

	/**
	 * 初始化实体头数据
	 *
	 * @param newElim
	 */
	private void initElimData(DynamicObject newElim) {
		// Drops sharing data, the approval trail, spread data and the check record, then restarts
		// the copy as temp-saved, not checked and continuous.
		newElim.getDynamicObjectCollection("shareentry").clear();
		newElim.set("allshareorg", null);
		newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
		newElim.set("extend", null);
		newElim.set("extendfrom", null);

		newElim.set("submitter", null);
		newElim.set("submittime", null);
		newElim.set("cancelsubmitter", null);
		newElim.set("cancelsubmittime", null);
		newElim.set("ratifier", null);
		newElim.set("ratifytime", null);
		newElim.set("cancelratifier", null);
		newElim.set("cancelratifytime", null);
		newElim.set("reviewer", null);
		newElim.set("reviewtime", null);
		newElim.set("callbacker", null);
		newElim.set("callbacktime", null);
		newElim.set("modifier", null);
		newElim.set("modifytime", null);
		newElim.set("creator", null);
		newElim.set("createtime", null);
		newElim.set("spreadjson", null);
		newElim.set("data", null);
		newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		newElim.set("iscontinuous", 1);
		newElim.set("linkagelinksource", 0L);
		newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
		newElim.set("checkrecord", null);
	}

	/**
	 * 克隆分录并进行赋值
	 *
	 * @param newElim
	 * @param entries
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	protected List<DynamicObject> cloneNewEntries(DynamicObject newElim, List<DynamicObject> entries) {
		// Each entry gets a new id and is attached to newElim. Scenario, year and period are
		// reloaded per entry from the same target ids.
		List<DynamicObject> newEntries = new ArrayList<>(entries.size());
		DynamicObject entryClone = null;
		for (DynamicObject entry : entries) {
			entryClone = AdjustOperationHelper.copyDynamicObject(entry, true);
			entryClone.set("id", getIdDistributor().getLongId());
			entryClone.set("adjust", newElim);
			entryClone.set("scenario", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
					"bcm_scenemembertree", Long.valueOf(getTarScene())));
			entryClone.set("year", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_fymembertree",
					Long.valueOf(getTarYear())));
			entryClone.set("period", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
					"bcm_periodmembertree", Long.valueOf(getTarPeriod())));

			// 设置审计跟踪维成员
			if (newElim.get("audittrail") == null) {
				// This branch only updates the header; the entry keeps its copied audit trail.
				// Later entries in the loop see a non-null header member and copy it through the
				// else branch.
				if (StringUtil.equals("AutoJournal", entryClone.getString("audittrail.number"))
						|| ElimRptAdjSourceTypeEnum.LINK.getValue() == newElim.getInt("sourcetype")) {
					IDNumberTreeNode manualNode = BcmThreadCache.findMemberByNum(_ctx().getModelNum(),
							"AuditTrail", "ManualJournal");
					if (manualNode != IDNumberTreeNode.NotFoundTreeNode) {
						newElim.set("audittrail", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
								"bcm_audittrialmembertree", manualNode.getId()));
					}
				}
			} else {
				entryClone.set("audittrail", newElim.get("audittrail"));
			}

			// Per-entry check, change, rule expression and calculation data are cleared so the
			// copy starts unlinked from them.
			entryClone.set("checkrecordentry", 0);
			entryClone.set("ischanged", '0');
			entryClone.set("ruleexpr", null);
			entryClone.set("calculatecontent", null);
			// 串联来源的分录标记为4，其余为3
			if (EntrySourceEnum.getLinkList().contains(entryClone.getInt("entrysource"))) {
				entryClone.set("entrysource", 4);
			} else {
				entryClone.set("entrysource", 3);
			}
			// Subclass hook, called after the entry source is set; the default below does nothing.
			dealEntryOtherProperities(newElim, entryClone);
			newEntries.add(entryClone);
		}
		// Display sequence is recomputed over the whole cloned list with the group-sequence rule,
		// not kept from the source entries.
		AdjustConvertUtil.setAdjustDataShowSeq(newEntries, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
		return newEntries;
	}

	void dealEntryOtherProperities(DynamicObject elimClone, DynamicObject entryClone) {

	}

	/**
	 * 克隆分录处理精度
	 *
	 * @param entryClone
	 */
	protected void dealEntryPrecision(DynamicObject entryClone) {
		// Scale is looked up from the model, the entry's scenario, currency and account. For
		// example, with a scale of 2, a debit of 10.005 becomes 10.01 under HALF_UP.
		int precision = CurrencyScaleHandler.getNewCurrencyScale(_ctx().getModelId(),
				entryClone.getString("scenario.number"), entryClone.getString("currency.number"),
				entryClone.getString("account.number"));

		entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforecredit",
				entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforedebit",
				entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforesummoney",
				entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
	}

	/**
	 * 为复制出的调整分录保存数据权限记录
	 * 
	 * @param elimList
	 */
	void doSaveCopyAdjustPermClass(List<DynamicObject> elimList) {
		// Copies whose extend value has no permission class, or maps to 0, are skipped. The save
		// is still called when the list ends up empty.
		List<DynamicObject> list = new ArrayList<>(elimList.size());
		for (DynamicObject elim : elimList) {
			Long permClassId = getPermClassMap().get(elim.getLong("extend"));
			if (permClassId == null || permClassId == 0l) {
				continue;
			}
			DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");// 数据权限记录表模型
			permClassDy.set("entityname", "bcm_rptadjust");
			permClassDy.set("entityid", elim.getLong("id"));
			permClassDy.set("model", _ctx().getModelId());
			permClassDy.set("permclass", permClassId);
			list.add(permClassDy);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	public Map<Long, Long> getPermClassMap() {
		if (this.permClassMap == null) {
			permClassMap = new HashMap<>(16);

			// Reads permission records of this model for bcm_rptadjust whose entity id is in
			// getPkIds, so the pk ids must be set before the first call. If one entity id has
			// several rows, the last row read wins.
			QFBuilder range = new QFBuilder("model", "=", _ctx().getModelId()).and("entityname", "=", "bcm_rptadjust")
					.add("entityid","in", getPkIds());
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity",
					"entityid,permclass.id", range.toArray(), null)) {
				ds.forEachRemaining(permclass -> {
					permClassMap.put(permclass.getLong("entityid"), permclass.getLong("permclass.id"));
				});
			}
		}
		return permClassMap;
	}

	/**
	 * 获取调整折算服务
	 * 
	 * @return
	 */
	public AdjustConvertService getAdjConvertService() {
		if (null == this.adjConvertSer) {
			// Built once from the context's own scenario, year and period, not from the target
			// getters.
			this.adjConvertSer = new AdjustConvertService(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(),
					_ctx().getPeriodId());
		}
		return this.adjConvertSer;
	}

	/**
	 * Source members of the copy; this class only declares them.
	 */
	abstract long getSrcScene();

	abstract long getSrcYear();

	abstract long getSrcPeriod();

	/**
	 * Target members; cloned headers, entries and dimension pages are pointed at these ids.
	 */
	abstract long getTarScene();

	abstract long getTarYear();

	abstract long getTarPeriod();

}
