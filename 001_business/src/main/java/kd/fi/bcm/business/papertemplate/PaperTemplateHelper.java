/*
 * Static helpers for print templates that keep per-group shared-scenario rows in bcm_tmplscenario
 * and the "effective" year/period entry on bcm_papertemplate. saveTmplScene writes a group's
 * scenario rows, and findTmplScene4Setting reads them back in the same id/scope/isexcept shape.
 * findTmplIdsByScene narrows template ids to those whose group's scenario range fits a scene.
 * deleteTmplScene drops scenario rows of groups no longer used by any template. explainEffective
 * turns entry rows into display text plus an "@"-joined key map, which buildTemplateEffectDate
 * splits back into rows; queryEffectiveTmpls checks those rows against a year and period.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Holds no instance state; every member is static and the logger is shared by all calls.
 */
public class PaperTemplateHelper {
    /**
     * Used only on the saveTmplScene failure path.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, PaperTemplateHelper.class);

    /**
     * 保存模板共享情景
     */
    public static void saveTmplScene(long modelId, PaperTemplateTypeEnum type, long groupId, List<Map<String, Object>> items) {
        // TX.required joins or opens a transaction, so deleting the group's old rows and saving
        // the new ones commit or roll back together.
        try (TXHandle tx = TX.required()) {
            try {
                //事务内
                DeleteServiceHelper.delete("bcm_tmplscenario"
                        , new QFilter[]{new QFilter("model", QCP.equals, modelId), new QFilter("type", QCP.equals, type.getCode())
                                , new QFilter("groupid", QCP.equals, groupId)});
                // This object is created only to obtain the bcm_tmplscenario entity type for
                // building the new rows.
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
                DynamicObjectCollection doc = new DynamicObjectCollection(dyn.getDynamicObjectType(), null);
                // On null or empty items the old rows are still deleted and nothing is saved,
                // which clears the group's scenario setting.
                if (!CollectionUtils.isEmpty(items)) {
                    for (Map<String, Object> item : items) {
                        DynamicObject dynaObj = new DynamicObject(dyn.getDynamicObjectType(), null);
                        dynaObj.set("model", modelId);
                        // The "id" key of each item carries the scenario member id, the same key
                        // that findTmplScene4Setting emits.
                        dynaObj.set("scenario", LongUtil.toLong(item.get("id")));
                        dynaObj.set("scope", item.get("scope"));
                        dynaObj.set("isexcept", item.get("isexcept"));
                        dynaObj.set("groupid", groupId);
                        dynaObj.set("type", type.getCode());
                        doc.add(dynaObj);
                    }
                    SaveServiceHelper.save(doc.getDynamicObjectType(), doc.toArray());
                }
            } catch (Exception ex) {
                // Marking rollback undoes the earlier delete; the cause's full text is rethrown as
                // a business exception for the caller.
                tx.markRollback();
                logger.error("保存共享情景数据失败。", ex);
                throw new KDBizException(ThrowableHelper.toString(ex));
            }
        }
    }

    /**
     * 获取打印模板prepare界面情景回显
     */
    public static Map<String, Object> findTmplScene4Setting(long modelId, PaperTemplateTypeEnum type, long groupId) {
        // A null type returns an empty map with neither key; otherwise "name" and "items" are
        // always present, as "" and an empty list when the group has no rows.
        Map<String, Object> result = new HashMap<>(16);
        if (type == null) {
            return result;
        }
        List<Map<String, Object>> items = new ArrayList<>(16);
        // The single group id is wrapped in a set so the shared in-filter query can be reused.
        DynamicObjectCollection doc = findTmplScene(modelId, type, Sets.newHashSet(groupId));
        StringJoiner stringJoiner = new StringJoiner(";");
        for (DynamicObject dyn : doc) {
            // Items use the same id/scope/isexcept keys that saveTmplScene reads, so the result
            // can be passed straight back to save.
            items.add(MapInitHelper.ofMap("id", dyn.getLong("scenario.id"), "scope", dyn.getString("scope"), "isexcept", dyn.getString("isexcept")));
            stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(dyn.getString("scenario.number"), dyn.getString("scenario.name"), dyn.getString("scope"), dyn.getString("isexcept")));
        }
        // Display texts are joined with ";", e.g. two rows give "A;B".
        result.put("name", stringJoiner.toString());
        result.put("items", items);
        return result;
    }

    /**
     * type must be non-null because its code goes into the filter; rows are matched by model, type
     * and any of the given group ids.
     */
    public static DynamicObjectCollection findTmplScene(long modelId, PaperTemplateTypeEnum type, Set<Long> groupIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("type", QCP.equals, type.getCode());
        qf.add("groupid", QCP.in, groupIds);
        return QueryServiceHelper.query("bcm_tmplscenario"
                , "id,model.id,scenario.id,scenario.number,scenario.name,scope,isexcept,groupid,type"
                , qf.toArray());
    }

    /**
     * 根据场景情况获取此场景下符合条件的模板数据
     */
    public static Set<Long> findTmplIdsByScene(Long modelId, PaperTemplateTypeEnum type, Long sceneId, Set<Long> tempIds) {
        // Empty or null template ids return an empty set before any query runs.
        if (CollectionUtils.isEmpty(tempIds)) {
            return new HashSet<>(16);
        }
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", QCP.equals, modelId);
        qfb.add("type", QCP.equals, type.getCode());
        //获取模板所属的共享情景组
        DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate", "group", new QFilter[]{new QFilter("id", QCP.in, tempIds)});
        Set<Long> groupIds = tmplDoc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet());
        qfb.add("groupid", QCP.in, groupIds);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_tmplscenario"
                , "id,groupid,scenario.id,scenario.number,scope,isexcept", qfb.toArray());
        // 按共享情景组id分组
        Map<Long, Map<String, List<DynamicObject>>> groupExceptMap = doc.stream().collect(Collectors.groupingBy(e -> e.getLong("groupid"), Collectors.groupingBy(e -> e.getString("isexcept"))));

        Set<Long> authSceneIds = new HashSet<>(16);

        // A given sceneId is taken as the only candidate with no permission check; otherwise every
        // scenario member of the model is filtered down to those the user may read or write.
        if (sceneId != null) {
            authSceneIds.add(sceneId);
        } else {
            String modelNumber = MemberReader.findModelNumberById(modelId);
            Set<Long> sceneIds = MemberReader.getAllNodeByDimNum(DimTypesEnum.SCENARIO.getNumber(), modelNumber).stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.SCENARIO.getNumber());
            // 过滤无权情景
            authSceneIds = PermissionServiceImpl.getInstance(modelId).matchReadOrWritePermMembers(dimensionId, "bcm_scenemembertree", sceneIds);
        }

        Set<Long> groupIdSet = new HashSet<>(16);

        /**
         * 共享情景组对应情景范围和例外情景范围
         * 有效情景范围=配置的范围-例外范围
         * 有效情景范围中存在有权限的情景则该共享情景组有效
         */
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> kv : groupExceptMap.entrySet()) {
            //例外情景ID
            Set<Long> exceptSceneIds = new HashSet<>(16);
            // Groups without exception rows keep an empty exception set.
            if (kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode()) != null) {
                exceptSceneIds = explainRange(modelId, kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode()));
            }
            //适用情景ID
            Set<Long> fitSceneIds = new HashSet<>(16);
            if (kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()) != null) {
                fitSceneIds = explainRange(modelId, kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()));
            }
            // Effective range is applicable minus exceptions, e.g. applicable {1,2,3} and
            // exception {2} leave {1,3}.
            fitSceneIds.removeAll(exceptSceneIds);
            // && binds before ||: a group whose effective range is empty qualifies only when no
            // sceneId was given; otherwise it needs at least one scene from authSceneIds, e.g.
            // range {1,3} with sceneId 3 qualifies, with sceneId 2 it does not.
            if (CollectionUtils.isEmpty(fitSceneIds) && sceneId == null || fitSceneIds.stream().anyMatch(authSceneIds::contains)) {
                groupIdSet.add(kv.getKey());
            }
        }
        // No qualifying group means no template can match, so the template query is skipped.
        if (CollectionUtils.isEmpty(groupIdSet)) {
            return new HashSet<>(16);
        }
        //找到对应的打印模板
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate", "id", new QFilter[]{new QFilter("model", QCP.equals, modelId), new QFilter("group", QCP.in, groupIdSet)});
        Set<Long> ids = tmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Intersects with the requested ids so only templates the caller passed in are returned.
        if (!CollectionUtils.isEmpty(tempIds)) {
            ids.removeIf(e -> !tempIds.contains(e));
        }
        return ids;
    }

    /**
     * Expands each row's scenario member and scope into member ids and returns their union;
     * results are cached in the thread under "tmpl_scene_cache" by member id and scope, so a range
     * shared by several groups is resolved once per thread.
     */
    private static Set<Long> explainRange(Long modelId, List<DynamicObject> doc) {
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject dyn : doc) {
            Set<Long> ids = BcmThreadCache.get("tmpl_scene_cache", dyn.getLong("scenario.id"), dyn.getString("scope")
                    , () -> {
                        MembRangeItem rangeItem
                                = new MembRangeItem("bcm_scenemembertree", dyn.getLong("scenario.id"), dyn.getString("scenario.number")
                                , RangeEnum.getRangeByVal(Integer.parseInt(dyn.getString("scope"))), false, modelId);
                        Set<Long> tempSet = new HashSet<>(16);
                        rangeItem.matchItems(e -> tempSet.add(e.getId()));
                        return tempSet;
                    });
            result.addAll(ids);
        }
        return result;
    }

    /**
     * 删除共享情景对应打印模板数据
     */
    public static void deleteTmplScene(long modelId, Set<Long> collect) {
        // collect holds the ids of templates being removed; only the scenario rows of groups that
        // no remaining template uses are deleted.
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", QCP.equals, modelId);
        DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate", "group", new QFilter[]{new QFilter("id", QCP.in, collect)});
        Set<Long> groupIds = tmplDoc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet());
        // 排除仍被其他模板使用的共享组
        Map<Long, List<DynamicObject>> groupIdMap = QueryServiceHelper.query("bcm_papertemplate", "id,group"
                        , new QFilter[]{new QFilter("model", QCP.equals, modelId), new QFilter("group", QCP.in, groupIds)})
                .stream().collect(Collectors.groupingBy(e -> e.getLong("group")));
        // A group is kept for deletion only when every template in it is in collect, e.g. group 7
        // used by templates {1,2} with collect {1} is dropped from the set and its rows survive.
        groupIds.removeIf(item -> {
            List<DynamicObject> doc = groupIdMap.get(item);
            if (doc != null) {
                return !collect.containsAll(doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
            }
            // A group with no template left in this model is also taken out of the set, so its
            // rows are not deleted here.
            return true;
        });

        qfb.add("groupid", QCP.in, groupIds);
        // Deletes straight through the data writer with the model and group filters.
        BusinessDataWriter.delete("bcm_tmplscenario", qfb.toArray());
    }

    /**
     * 解析打印模板生效公式显示文本
     *
     * @param template 打印模板数据
     */
    public static Pair<String, Map<String, Set<Long>>> explainEffective(DynamicObject template) {
        // Returns "" and an empty map when the property is absent or has no rows.
        if (template.containsProperty("effective")) {
            DynamicObjectCollection effectives = template.getDynamicObjectCollection("effective");
            if (effectives.size() > 0) {
                // Rows are grouped by applytype#year number#yearscope, and the TreeMap sorts those
                // keys so the display text and key order are stable.
                Map<String, List<DynamicObject>> eMap = effectives.stream().collect(Collectors.groupingBy(o1 -> String.join("#", o1.getString("applytype"), o1.getString("effectiveyear.number"), o1.getString("yearscope"))));
                TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
                Map<String, Set<Long>> effectivedata = new TreeMap<>();
                StringBuilder nameBuilder = new StringBuilder();
                for (Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
                    List<DynamicObject> es = effectiveEntry.getValue();
                    // Rows with no period or period id 0 are skipped; an empty set means the group
                    // applies to all periods.
                    Set<Long> periodIds = es.stream().filter(ef -> null != ef.getDynamicObject("effectiveperiod") && 0 != ef.getDynamicObject("effectiveperiod").getLong("id"))
                            .map(e -> e.getDynamicObject("effectiveperiod").getLong("id")).collect(Collectors.toSet());
                    DynamicObject effective = es.get(0);
                    // Key layout is groupKey@yearId@applytype@yearscope, with "null" when there is
                    // no year, e.g. "K@101@1@S"; buildTemplateEffectDate depends on this order.
                    effectivedata.put(effectiveEntry.getKey() + "@" +
                            Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("id")).orElse("null") + "@"
                            + effective.getString("applytype") //1 适用
                            + "@" + effective.getString("yearscope"), periodIds);
                    // applytype "1" gets the applicable label; any other value gets the exception
                    // label.
                    nameBuilder.append("1".equals(effective.getString("applytype")) ? ResManager.loadKDString("适用", "TemplateModel_01", "fi-bcm-business") : ResManager.loadKDString("例外", "TemplateModel_02", "fi-bcm-business"));
                    nameBuilder.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("name")).orElse(""));
                    nameBuilder.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
                    // When the set is not empty, the period name of every row in the group that
                    // has a period is appended.
                    if (!periodIds.isEmpty()) {
                        // Loops over all rows of the group and appends each period name, without
                        // separators between names.
                        for (DynamicObject esp : es) {
                            DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
                            if (effectiveperiod != null) {
                                nameBuilder.append(effectiveperiod.getString("name"));
                            }
                        }
                    } else {
                        nameBuilder.append(ResManager.loadKDString("所有期间", "TemplateModel_03", "fi-bcm-business"));
                    }
                    // Each group's text ends with ';', so consecutive groups read "A;B;".
                    nameBuilder.append(';');
                }
                return Pair.onePair(nameBuilder.toString(), effectivedata);
            }
        }
        return Pair.onePair("", new HashMap<>(16));
    }

    /**
     * 通过effectivedata数据构建生效公式分录内容
     */
    public static void buildTemplateEffectDate(Map<String, Set<Long>> effective, DynamicObject template) {
        // Rebuilds the entry from a map whose keys follow explainEffective's layout and whose
        // values are period ids.
        DynamicObjectCollection effectiveCol = template.getDynamicObjectCollection("effective");
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject temp = null;
        if (effectiveCol.size() > 0) {
            // The first existing row is kept as a prototype so cloned rows carry its other fields
            // over into the rebuilt entry.
            temp = effectiveCol.get(0);
        }
        // Cleared before rebuilding, so a null or empty map leaves the entry empty.
        effectiveCol.clear();
        if (effective != null && effective.size() > 0) {
            // Copies into a TreeMap with fresh sets, so rows are rebuilt in sorted key order
            // without touching the caller's sets.
            Map<String, Set<Long>> effectiveMap = new TreeMap<>();
            AtomicInteger lineCount = new AtomicInteger();
            effective.forEach((key, value) -> {
                Set<Long> set = new HashSet<>(value);
                effectiveMap.put(key, set);
                lineCount.addAndGet(value.size() == 0 ? 1 : value.size());
            });
            Set<String> yearIds = new HashSet<>();
            // The second "@" segment is the year id; "null" is removed so only real ids are
            // loaded.
            effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
            Map<Object, DynamicObject> years = new HashMap<>();
            yearIds.remove("null");
            if (yearIds.size() > 0) {
                // The years map stays empty when no key has a year, and lookups below happen only
                // for non-"null" segments.
                years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number", new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
            }
            for (Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
                String[] split = entry.getKey().split("@");
                Set<Long> periodIds = entry.getValue();
                // Each period id yields one row; an empty set yields a single row with no period,
                // matching the "all periods" case.
                if (periodIds.size() > 0) {
                    // Periods are loaded ordered by number, so the rows for one key follow period
                    // number order.
                    Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id, name, number", new QFBuilder("id", "in", periodIds).toArray(), "number").values();
                    for (DynamicObject p : periodDys) {
                        DynamicObject rowObj;
                        if (temp != null) {
                            rowObj = (DynamicObject) cloneUtils.clone(temp);
                            effectiveCol.add(rowObj);
                        } else {
                            rowObj = effectiveCol.addNew();
                        }
                        // The first key segment, the applytype#year#yearscope group key, is
                        // written into seq.
                        rowObj.set("seq", split[0]);
                        rowObj.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
                        rowObj.set("applytype", split[2]);
                        rowObj.set("yearscope", split[3]);
                        rowObj.set("effectiveperiod", p);
                    }
                    periodDys.clear();
                } else {
                    DynamicObject rowObj;
                    if (temp != null) {
                        rowObj = (DynamicObject) cloneUtils.clone(temp);
                        // The prototype may carry a period, so the clone is reset to mean all
                        // periods; rows from addNew start without one.
                        rowObj.set("effectiveperiod", null);
                        effectiveCol.add(rowObj);
                    } else {
                        rowObj = effectiveCol.addNew();
                    }
                    rowObj.set("seq", split[0]);
                    rowObj.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
                    rowObj.set("applytype", split[2]);
                    rowObj.set("yearscope", split[3]);
                }
            }
        }
    }

    /**
     * Returns the subset of tmplIds whose effective rows apply to the given year and period, and
     * an empty set for null or empty ids.
     */
    public static Set<Long> queryEffectiveTmpls(Long modelId, Long yearId, Long periodId, Set<Long> tmplIds) {
        Set<Long> result = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(tmplIds)) {
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            // Loads full objects, not a flat query, because isApply receives each template's
            // effective entry collection.
            DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_papertemplate", "id,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope", new QFilter[]{new QFilter("id", QCP.in, tmplIds)});
            for (DynamicObject tmpl : doc) {
                // The decision is delegated to ConvertDifferenceHandle.isApply with the model's
                // year ids; this method only collects the ids that pass.
                if (ConvertDifferenceHandle.isApply(yearId, periodId, tmpl.getDynamicObjectCollection("effective"), yearIdsList)) {
                    result.add(tmpl.getLong("id"));
                }
            }
        }
        return result;
    }

}
