package kd.fi.bcm.business.olap.shield;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Shield rules of a model (bcm_shieldrule: model, dimension, shielddims): a member pointing at a
 * rule (field shieldrule of the member) does not aggregate along the dimensions the rule names
 * (short numbers joined with commas).
 */
public class ShieldRuleBulider {

    private static final String ENTITY = "bcm_shieldrule";

    private final long modelId;

    public ShieldRuleBulider(long modelId) {
        this.modelId = modelId;
    }

    private static String memberEntity(long dimensionId) {
        // The member entity of the dimension, read from its membermodel field.
        return MemberReader.getDimensionDynById(dimensionId).getString("membermodel");
    }

    /** The dimensions the member's rule shields, or null. */
    public static String getRuleStrByMem(long dimensionId, Object memberId) {
        // The string form of memberId must parse as a long, or Long.valueOf throws
        // NumberFormatException.
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity(dimensionId), "shieldrule.shielddims",
                new QFilter("id", "=", Long.valueOf(memberId.toString())).toArray());
        // Null when no member has the id.
        return member == null ? null : member.getString("shieldrule.shielddims");
    }

    /** The id of the rule shielding the dimensions, created when the model has none yet. */
    public long getShieldRule(long dimensionId, String shieldDims) {
        // A rule is matched on model, dimension and the exact shielddims text. "A,B" and "B,A" are
        // different rules, so a second one is created.
        QFilter qf = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).and("shielddims", "=", shieldDims);
        DynamicObject rule = QueryServiceHelper.queryOne(ENTITY, "id", qf.toArray());
        if (rule != null) {
            return rule.getLong("id");
        }
        // The new rule is saved at once, before any member points at it.
        DynamicObject created = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        created.set("model", modelId);
        created.set("dimension", dimensionId);
        created.set("shielddims", shieldDims);
        SaveServiceHelper.save(new DynamicObject[]{created});
        return created.getLong("id");
    }

    /** Points the member at the rule. */
    public void save(long dimensionId, long memberId, long ruleId) {
        // Loaded with only the shieldrule field, which is then set and saved.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, memberEntity(dimensionId), "shieldrule");
        member.set("shieldrule", ruleId);
        SaveServiceHelper.save(new DynamicObject[]{member});
    }
}
