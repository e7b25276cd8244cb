/*
 * Lazily loads, for the registered target dimensions of the run's scheme, the source member each
 * target member is mapped from, keyed by target dimension number and then target member number.
 * buildTar and buildSrc each record an id and drop any loaded table, so the next getSrc reloads.
 * Dimensions should therefore be registered before lookups, or each later registration costs a
 * fresh query.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Member mappings of single dimension mappings (bcm_issinglemap), looked up from the target side:
 * for a target dimension and member, the source member ("*" stands for any).
 */
public class SingleMapModel {

    private final IIntegrateContext ctx;
    private final Set<Long> targetDims = new HashSet<>(8);
    private final Set<Long> sourceDims = new HashSet<>(8);
    private Map<String, Map<String, Pair<Long, String>>> target2Source;

    public SingleMapModel(IIntegrateContext ctx) {
        this.ctx = ctx;
    }

    public void buildTar(Long dimId) {
        targetDims.add(dimId);
        // Clearing the table makes the next getSrc reload with the enlarged dimension set.
        target2Source = null;
    }

    public void buildSrc(Long srcDimId) {
        sourceDims.add(srcDimId);
        target2Source = null;
    }

    private void load() {
        target2Source = new HashMap<>(8);
        QFilter schemeQf = new QFilter("scheme", "=", ctx.getSchema().p1).and("isdimmaptargentry.tagdimension", "in", targetDims);
        Map<Long, String> mapTarget = new HashMap<>(8);
        // Maps each dimension-map id to the number of its target dimension, so member rows can be
        // grouped by dimension number.
        for (DynamicObject map : QueryServiceHelper.query("bcm_isdimmap", "id,isdimmaptargentry.tagdimension", schemeQf.toArray())) {
            mapTarget.put(map.getLong("id"), MemberReader.getDimensionNumById(map.getLong("isdimmaptargentry.tagdimension")));
        }
        QFilter qf = new QFilter("schemeid", "=", ctx.getSchema().p1).and("dimmapid", "in", mapTarget.keySet());
        for (DynamicObject row : QueryServiceHelper.query("bcm_issinglemap", "dimmapid,targmembnumber,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber", qf.toArray())) {
            // putIfAbsent keeps the first source member met for a target member and ignores later
            // rows, so each target member maps to exactly one source pair.
            target2Source.computeIfAbsent(mapTarget.get(row.getLong("dimmapid")), k -> new HashMap<>(16)).putIfAbsent(row.getString("targmembnumber"),
                    Pair.onePair(row.getLong("issinglemapentry.srcmembid"), row.getString("issinglemapentry.srcmemnumber")));
        }
    }

    /** The source member mapped onto the target member, or null. */
    public Pair<Long, String> getSrc(String targetDimNumber, String targetMemberNumber) {
        // Loads on first use, and again after any build call.
        if (target2Source == null) {
            load();
        }
        Map<String, Pair<Long, String>> members = target2Source.get(targetDimNumber);
        // Returns null both for an unknown dimension and for an unmapped member. A "*" entry is
        // only found when asked for literally, as getSrcOrgProfitCenter does.
        return members == null ? null : members.get(targetMemberNumber);
    }
}
