/*
 * Turns the scenario entries of templates or cases into the scenarios they cover.
 * analyzingScenariosPair expands each entry through expand, adds the members of ordinary entries,
 * then takes away those of excepting entries. getApplySceneTmpls queries every template row of a
 * model and groups the entries by template. It rebuilds them under plain field names through
 * renamed, and keeps the templates whose covered scenarios include the requested one. One cache
 * map is shared by all templates of a call, so a range used by several templates is expanded once.
 */
package kd.fi.bcm.business.check;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * Which scenarios a template or case applies to, from its scenario entries (scenariomeb,
 * scenarioscope, isexcept): the members each entry's range covers, less those of excepting
 * entries.
 */
public class CheckUtil {

    private static final String SCENE = "bcm_scenemembertree";

    /** The scenarios (id, number) the entries cover; ranges are expanded once per cache. */
    public static Set<Pair<Long, String>> analyzingScenariosPair(long modelId, Collection<DynamicObject> scenarios, Map<String, Set<Pair<Long, String>>> cache) {
        Set<Pair<Long, String>> in = new HashSet<>();
        Set<Pair<Long, String>> out = new HashSet<>();
        for (DynamicObject s : scenarios) {
            Object meb = s.get("scenariomeb");
            // The member field may hold a loaded member object or a bare id (the rows built by
            // renamed hold ids), so both forms are read.
            long memberId = meb instanceof DynamicObject ? ((DynamicObject) meb).getLong("id") : s.getLong("scenariomeb");
            int scope = s.getInt("scenarioscope");
            // The key joins model, member and scope: model 5, member 12, scope 3 gives "5|12|3".
            // Two entries with the same range share that one expanded set.
            Set<Pair<Long, String>> members = cache.computeIfAbsent(modelId + "|" + memberId + "|" + scope, k -> expand(modelId, memberId, scope));
            (s.getBoolean("isexcept") ? out : in).addAll(members);
        }
        // Exceptions are removed only after every entry has been read, so an excepting entry wins
        // even when it comes before the including one.
        in.removeAll(out);
        return in;
    }

    private static Set<Pair<Long, String>> expand(long modelId, long memberId, int scope) {
        Set<Pair<Long, String>> result = new HashSet<>();
        IDNumberTreeNode node = MemberReader.findScenaMemberById(modelId, memberId);
        // A member not found in the tree gives an empty set, so its entry adds or removes nothing.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return result;
        }
        for (Long id : QueryMemberDetailsHelper.queryMemberIdsByRange(SCENE, memberId, scope, String.valueOf(modelId), DetailTypeEnum.OTHERS)) {
            result.add(Pair.onePair(id, MemberReader.findScenaMemberById(modelId, id).getNumber()));
        }
        return result;
    }

    /** Ids of the templates of an entity whose scenario entries cover the scenario; none means every one. */
    public static Set<Long> getApplySceneTmpls(long modelId, long scenarioId, String entityName) {
        Set<Long> ids = new HashSet<>();
        Map<String, Set<Pair<Long, String>>> cache = new HashMap<>(16);
        Map<Long, java.util.List<DynamicObject>> byTemplate = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,scenarios.scenariomeb,scenarios.scenarioscope,scenarios.isexcept",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            java.util.List<DynamicObject> entries = byTemplate.computeIfAbsent(row.getLong("id"), k -> new java.util.ArrayList<>());
            // A row without a scenario member still creates its template's list through
            // computeIfAbsent but adds no entry. A template left with an empty list is kept
            // whatever the scenario.
            if (row.getLong("scenarios.scenariomeb") != 0L) {
                entries.add(row);
            }
        }
        byTemplate.forEach((id, entries) -> {
            if (entries.isEmpty() || analyzingScenariosPair(modelId, renamed(entries), cache).stream().anyMatch(p -> p.p1 == scenarioId)) {
                ids.add(id);
            }
        });
        return ids;
    }

    private static Collection<DynamicObject> renamed(java.util.List<DynamicObject> rows) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>(rows.size());
        for (DynamicObject r : rows) {
            DynamicObject e = new DynamicObject();
            e.set("scenariomeb", r.getLong("scenarios.scenariomeb"));
            e.set("scenarioscope", r.getInt("scenarios.scenarioscope"));
            e.set("isexcept", r.getBoolean("scenarios.isexcept"));
            list.add(e);
        }
        return list;
    }
}
