/*
 * Copies adjustment vouchers into a target scenario, year and period. The constructor loads the
 * target members and points the operation context at them, and reads the source scenario, year and
 * period only from the first voucher id. beforeExcute empties the pending lists, and
 * dealAdjustDatas adds one voucher's copy and its entry copies to them. afterExcute saves the
 * vouchers before the entries, then empties the lists again. needBatchExcute reports singleCommit
 * to the base operation.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.GlobalNumberDistributer;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * Copies adjustment vouchers (header and entries) from their source scenario, year and period into
 * a target one. The copies get new ids and numbers, start as temporary saves without workflow
 * data, and subclasses mark them through {@link #dealElimOtherProperities}.
 */
public abstract class AdjustCopyOperation extends AbstractAdjustOperation {

    /**
     * Static, so every copy operation in the process shares one counter for bcm_rptadjust numbers,
     * seeded from the rows created today.
     */
    private static final GlobalNumberDistributer NUMBERS = new GlobalNumberDistributer("bcm_rptadjust", "createtime");
    /**
     * Workflow, audit and check fields are blanked on each copy, so it carries none of its
     * source's submit, approve, review or modify history.
     */
    private static final String[] CLEARED = {"submitter", "submittime", "cancelsubmitter", "cancelsubmittime", "ratifier", "ratifytime",
            "cancelratifier", "cancelratifytime", "reviewer", "reviewtime", "callbacker", "callbacktime", "modifier", "modifytime", "checkrecord"};

    protected DynamicObject tarScene;
    protected DynamicObject tarYear;
    protected DynamicObject tarPeriod;
    protected Long srcScene;
    protected Long srcYear;
    protected Long srcPeriod;

    private final boolean singleCommit;
    private final List<DynamicObject> newElims = new ArrayList<>();
    private final List<DynamicObject> newEntries = new ArrayList<>();

    /**
     * @param singleCommit save each copied voucher as soon as it is built, rather than once per
     *                     group
     */
    public AdjustCopyOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids, boolean singleCommit) {
        super(modelId, pkids);
        this.singleCommit = singleCommit;
        // initSrc2TarData must run first, because the three actx calls read the members it loads.
        initSrc2TarData(tarScene, tarYear, tarPeriod, pkids);
        actx.setScenarioId(this.tarScene.getLong("id"));
        actx.setFyId(this.tarYear.getLong("id"));
        actx.setPeriodId(this.tarPeriod.getLong("id"));
    }

    /** Loads the target members; the source is where the first voucher lies. */
    protected void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
        this.tarScene = BusinessDataServiceHelper.loadSingleFromCache(tarScene, "bcm_scenemembertree");
        this.tarYear = BusinessDataServiceHelper.loadSingleFromCache(tarYear, "bcm_fymembertree");
        this.tarPeriod = BusinessDataServiceHelper.loadSingleFromCache(tarPeriod, "bcm_periodmembertree");
        // An empty id list leaves srcScene, srcYear and srcPeriod null; vouchers after the first
        // are not checked against the first one's source.
        if (!pkids.isEmpty()) {
            DynamicObject src = QueryServiceHelper.queryOne("bcm_rptadjust", "scenario,year,period", new QFilter[]{new QFilter("id", "=", pkids.get(0))});
            if (src != null) {
                this.srcScene = src.getLong("scenario");
                this.srcYear = src.getLong("year");
                this.srcPeriod = src.getLong("period");
            }
        }
    }

    @Override
    protected boolean needBatchExcute() {
        return singleCommit;
    }

    @Override
    protected void beforeExcute() {
        // Drops anything left over from an earlier run of the same instance.
        newElims.clear();
        newEntries.clear();
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustEntrys) {
        // The copy gets a fresh id and number, so saving it never overwrites its source.
        DynamicObject newElim = AdjustOperationHelper.copyDynamicObject(adjust, true);
        newElim.set("id", ID.genLongId());
        newElim.set("number", NUMBERS.createNewNumber());
        newElim.set("scenario", tarScene);
        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);
        for (String field : CLEARED) {
            newElim.set(field, null);
        }
        // Each copy starts as a temporary save, not checked, created by the current user at the
        // current time.
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        newElim.set("creator", RequestContext.get().getCurrUserId());
        newElim.set("createtime", TimeServiceHelper.now());
        // The subclass hook runs after the common fields are set, so it can override any of them.
        dealElimOtherProperities(adjust, newElim);
        for (DynamicObject entry : adjustEntrys) {
            DynamicObject newEntry = AdjustOperationHelper.copyDynamicObject(entry, true);
            newEntry.set("id", ID.genLongId());
            // Each entry points at the new voucher object, not at its source voucher, and takes
            // the target scenario, year and period.
            newEntry.set("adjust", newElim);
            newEntry.set("scenario", tarScene);
            newEntry.set("year", tarYear);
            newEntry.set("period", tarPeriod);
            newEntries.add(newEntry);
        }
        newElims.add(newElim);
        // The source voucher's id is recorded as the successful operation, not the copy's id.
        addSuccessOper(adjust.getLong("id"));
    }

    /** Marks a copy; the plain copy keeps everything else from its source. */
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        // The plain copy drops both extension links.
        newElim.set("extend", null);
        newElim.set("extendfrom", null);
    }

    @Override
    protected void afterExcute() {
        // Vouchers are saved before the entries that reference them, and both lists are then
        // cleared so a later batch does not save them again.
        SaveServiceHelper.save(newElims.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(newEntries.toArray(new DynamicObject[0]));
        newElims.clear();
        newEntries.clear();
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        // The record names the target scenario, year and period, not the source ones.
        Map<String, Object> param = new HashMap<>(4);
        param.put("model", getModelId());
        param.put("scenario", tarScene.getLong("id"));
        param.put("year", tarYear.getLong("id"));
        param.put("period", tarPeriod.getLong("id"));
        return param;
    }
}
