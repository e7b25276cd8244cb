/*
 * Turns the model's assignment rows into template-to-org sets. Each row's entity or property value
 * is expanded over its range, exception rows are subtracted per template, and the result is cached
 * under a key derived from the model number. Every public method works on a deep copy of the
 * cached map.
 */
package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Which orgs report templates are dispensed to (bcm_templateassignrecord: template, entity or
 * property value, range, isexcept). Exception rows take orgs out again. Cached per model until the
 * orgs change.
 */
public class TemplateDistributionOrgUtil {

    private TemplateDistributionOrgUtil() {
    }

    /** Template id to the ids of the orgs it is dispensed to, for every dispensed template of the model. */
    @SuppressWarnings("unchecked")
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId) {
        String key = AppCacheServiceHelper.getTemplateDispenseKey(MemberReader.findModelNumberById(modelId), "all");
        Map<Long, Set<Long>> cached = (Map<Long, Set<Long>>) AppCacheServiceHelper.get(key);
        // On a miss the rows are read and expanded once, then stored for later calls.
        if (cached == null) {
            cached = load(modelId);
            AppCacheServiceHelper.put(key, cached);
        }
        // Copies each org set too, since the overloads below remove entries from what they get.
        Map<Long, Set<Long>> copy = new HashMap<>(cached.size());
        cached.forEach((k, v) -> copy.put(k, new HashSet<>(v)));
        return copy;
    }

    private static Map<Long, Set<Long>> load(Long modelId) {
        Map<Long, Set<Long>> fit = new HashMap<>(16);
        Map<Long, Set<Long>> except = new HashMap<>(16);
        String select = "template.id,entity.id,entity.number,propertyvalue.id,propertyvalue.number,range,isexcept";
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateassignrecord", select, new QFilter("model", "=", modelId).toArray())) {
            // A row with a property value id is a property range; otherwise the entity id and
            // number define the range.
            boolean custom = row.getLong("propertyvalue.id") != 0L;
            MembRangeItem item = new MembRangeItem("bcm_entitymembertree", custom ? row.getLong("propertyvalue.id") : row.getLong("entity.id"),
                    row.getString(custom ? "propertyvalue.number" : "entity.number"), row.getInt("range"), custom, modelId);
            String isExcept = row.getString("isexcept");
            // Any non-blank value other than "0" marks an exception row; null, blank and "0" mark
            // a normal one.
            Map<Long, Set<Long>> target = isExcept != null && !isExcept.trim().isEmpty() && !"0".equals(isExcept) ? except : fit;
            Set<Long> orgs = target.computeIfAbsent(row.getLong("template.id"), k -> new HashSet<>());
            item.matchItems(e -> orgs.add(e.getId()));
        }
        // Exceptions are subtracted after all rows are read, so row order does not matter. A
        // template with only exception rows never enters the result, and one whose orgs are all
        // excepted keeps an empty set.
        fit.forEach((tmpl, orgs) -> orgs.removeAll(except.getOrDefault(tmpl, new HashSet<>())));
        return fit;
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds) {
        Map<Long, Set<Long>> all = getTemplate2OrgMapOfDispense(modelId);
        // Requested ids that are not dispensed are simply absent.
        all.keySet().retainAll(templateIds);
        return all;
    }

    /** The templates with the orgs among the given ones they are dispensed to. */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds, Set<Long> orgIds) {
        Map<Long, Set<Long>> result = getTemplate2OrgMapOfDispense(modelId, templateIds);
        // Orgs outside the given set are dropped, but templates left with no org stay as keys.
        result.values().forEach(orgs -> orgs.retainAll(orgIds));
        return result;
    }

    /** The templates dispensed to the org. */
    public static Set<Long> getDisTemplateByOrg(Long modelId, Long orgId) {
        Set<Long> result = new HashSet<>(16);
        getTemplate2OrgMapOfDispense(modelId).forEach((tmpl, orgs) -> {
            if (orgs.contains(orgId)) {
                result.add(tmpl);
            }
        });
        return result;
    }
}
