/*
 * Holds the model, scenario, year and period ids an adjustment operation is scoped to, and looks
 * up their numbers through MemberReader on every call instead of storing them. Validators and
 * steps read it and pass objects to one another through a string-keyed multimap that can hold
 * several values per key. The SchemeContext is built on first request. clone gives a shallow copy
 * with a new multimap holding the same entries, so objects added in the copy stay out of the
 * original, while an already built SchemeContext is shared.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.ArrayListMultimap;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * What an adjustment operation works on: model, scenario, year and period (ids, numbers looked up
 * on demand), the operation type, and objects validators and steps share.
 */
public class AdjustOperationContext implements Cloneable {

    /**
     * Set only by the constructors, so every number lookup and the SchemeContext use this one
     * model.
     */
    private final long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private SchemeContext sctx;
    private AdjustOperTypeEnum operTypeEnum;
    private ArrayListMultimap<String, Object> userObject = ArrayListMultimap.create();

    /**
     * Unboxing means a null id throws NullPointerException; scenario, year and period stay 0 until
     * their setters are called.
     */
    public AdjustOperationContext(Long modelId) {
        this.modelId = modelId;
    }

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * Each of the number getters queries MemberReader again on every call, so a changed id is
     * picked up at once.
     */
    public String getScenariodNum() {
        return MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
    }

    public String getFyNum() {
        return MemberReader.findFyMemberById(modelId, fyId).getNumber();
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNum() {
        return MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
    }

    /**
     * Built once per context on first use and not guarded, so two threads sharing one context
     * could each build one.
     */
    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = new SchemeContext(modelId);
        }
        return sctx;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public ArrayListMultimap<String, Object> getUserObject() {
        return userObject;
    }

    /**
     * Guava returns an empty live view for an absent key, never null, and adding to that view adds
     * to the multimap.
     */
    public List<Object> getUserObject(String key) {
        return userObject.get(key);
    }

    /** The first object shared under the key, or null. */
    public Object getProperty(String key) {
        // After addUserObject("org", a) then addUserObject("org", b), this returns a.
        List<Object> values = userObject.get(key);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Appends, so the same key can hold duplicates and earlier values are kept.
     */
    public void addUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    /** The current user's id. */
    public long getUser() {
        return RequestContext.get().getCurrUserId();
    }

    public Date getNowTime() {
        return TimeServiceHelper.now();
    }

    /** A copy with its own shared objects, for a task running in parallel. */
    @Override
    public Object clone() {
        try {
            AdjustOperationContext copy = (AdjustOperationContext) super.clone();
            // Only the multimap is rebuilt; the values in it are the same objects as in the
            // original.
            copy.userObject = ArrayListMultimap.create(userObject);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; turned into an unchecked exception
            // so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
