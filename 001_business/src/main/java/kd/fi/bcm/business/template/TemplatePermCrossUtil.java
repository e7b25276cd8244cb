/*
 * Applies a user's template and template-catalog permissions for one model to consolidation
 * templates: it builds the catalog trees shown on pages, adds exclusion or inclusion clauses to
 * template query filters, and narrows template id lists supplied by callers. The core path is
 * getCatalogToTemplateMap. It queries templates and catalogs, reads NO, READ and WRITEIN
 * permission ids through PermClassCache, widens blocked catalogs to all their descendants with
 * appendSonCatalog, and keeps only the templates the user may see. When the model's
 * permission-cross setting is on, other methods take their template ids from that map; otherwise
 * they only subtract ids with NO permission. Catalog rows and some id sets are cached per thread
 * through ThreadCache, and the tree builders leave their flat node list and focus node ids in the
 * page cache.
 */
package kd.fi.bcm.business.template;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.common.TemplateConstant;

import org.apache.commons.collections.CollectionUtils;

/**
 * Static helpers only; the state they share is the per-thread ThreadCache entries and whatever
 * IPageCache a caller passes in.
 */
public class TemplatePermCrossUtil {

    /**
     * Property names read from queried rows, also used as keys in the flat tree node maps.
     */
    public static String ID = TemplateConstant.ID;
    public static String NUMBER = TemplateConstant.NUMBER;
    public static String NAME = TemplateConstant.NAME;

    /**
     * F7parameters
     */
    private static final String modelf7id = "modelf7id";
    /**
     * Together with modelf7id, these are keys into the f7IdMap of getTemplateQFilterForReportList
     * and give the model, year and period ids used for version resolution.
     */
    private static final String yearf7id = "yearf7id";
    private static final String periodf7id = "periodf7id";

    /**
     * 获取所有模板（含历史版本）
     *
     * @param guideFilter
     * @param rTempIds
     * @param f7IdMap
     * @return
     */
    public static QFilter getTemplateQFilterForReportList(QFilter guideFilter, Set<Long> rTempIds, HashMap<String, Long> f7IdMap) {

        Set<Long> ids = new HashSet<>(16);
        Map<Long, String> numberToIdMap = new HashMap<>(16);
        // Despite its name, the map goes from template id to number; a repeated id simply
        // overwrites its entry.
        QueryServiceHelper.query("bcm_templateentity", "id,number", guideFilter.toArray()).forEach(e -> {
            String s = numberToIdMap.put(e.getLong("id"), e.getString("number"));
        });
        ids = numberToIdMap.keySet();
        // No template matches the guide filter, so the false clause makes the returned filter
        // match nothing and rTempIds is left untouched.
        if (ids.isEmpty()) {
            guideFilter.and(getFalsefilter());
            return guideFilter;
        }
        // Asks TemplateUtil for a replacement id per template, given the model, year and period
        // from the F7 selections; only ids present as keys in the result are replaced.
        Map<Long, Long> rightTplIdByVersioned = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get(modelf7id),
                f7IdMap.get(yearf7id),
                f7IdMap.get(periodf7id), ids, true);
        // Collects the numbers of all resolved templates, so that an unresolved template is
        // dropped when another template with the same number was resolved.
        Set<String> numbers = new HashSet<>(16);
        rightTplIdByVersioned.forEach((k, v) -> {
            numbers.add(numberToIdMap.get(v));
        });
        // Example: ids 1 and 2 have number A, id 3 has number B, and the result is {1→2}. Id 1
        // adds 2; id 2 has no entry and A is in numbers, so it is skipped; id 3 has no entry and B
        // is not in numbers, so 3 is added. rTempIds gets {2, 3}.
        ids.forEach(id -> {
            Long trueId = rightTplIdByVersioned.get(id);
            if (trueId == null) {
                if (numberToIdMap.get(id) == null) {
                } else if (!numbers.contains(numberToIdMap.get(id))) {
                    rTempIds.add(id);
                }
            } else {
                rTempIds.add(trueId);
            }
        });
        // Apart from the empty case, the filter comes back unchanged and the result is delivered
        // only through rTempIds.
        return guideFilter;
    }

    /**
     * get模型下catalog数据缓存
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getCatalogDyos(long modelId) {
        // Cached per thread and model, so later calls in the same thread reuse the result instead
        // of querying again; rows are ordered by sequence, which sets node order in the tree
        // builders.
        return (DynamicObjectCollection) ThreadCache.get("getCatalogDyos_" + modelId, () -> QueryServiceHelper.query("bcm_templatecatalog", "id,name,number,parent,isleaf", getTemplateCatalogFilter(modelId).toArray(), "sequence"));
    }

    /**
     * Builds the catalog tree for the current user. A blocked catalog survives only while it still
     * holds permitted templates, and the ancestors of every shown catalog are added back. A
     * non-null tempCatalogIds further limits the nodes to that set.
     */
    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode treeNode, Collection<Long> tempCatalogIds) {
        DynamicObjectCollection objects = getCatalogDyos(modelId);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        // Cleared first, so no stale focus id remains when no root catalog is found.
        pageCache.remove(TemplateConstant.FOCUSNODEID);
        String headid = "";
        if (CollectionUtils.isNotEmpty(objects)) {
            //have no permission catalog
            List<Long> noCatalogPermIds = new ArrayList<>(16);
            //单据没有任何权限的目录
            PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");
            //目录权限
            PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog");
            // The permission caches are removed just before this call because
            // getCatalogToTemplateMap reuses an existing template permission cache; removing it
            // forces fresh data. The call also fills noCatalogPermIds with blocked catalogs and
            // their descendants.
            Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId, true, false, noCatalogPermIds);
            Set<Long> cataLogIds = getCataLogSet(objects, noCatalogPermIds, map);
            if (tempCatalogIds != null) {
                // Applied after ancestors were added, so an ancestor outside tempCatalogIds is
                // dropped too.
                cataLogIds.retainAll(tempCatalogIds);
            }
            if (!cataLogIds.isEmpty()) {
                // Walks the rows in sequence order so that treeList keeps catalog order; the
                // catalog whose parent equals ROOT_ID becomes the head node and is stored as both
                // the focus and the head node id.
                for (DynamicObject task : objects) {
                    long id = task.getLong(ID);
                    if (cataLogIds.contains(id)) {
                        treeList.add(getSingeleCataLogMap(task));
                        if (TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())) {
                            headid = task.get(ID).toString();
                            treeNode.setId(headid);
                            pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                            pageCache.put(TemplateConstant.HEADNODEID, headid);
                        }
                    }
                }
            }
        }
        // Runs even when nothing was found, which leaves an empty TREELIST and an empty head id.
        commonAction(pageCache, treeNode, headid, treeList);
    }

    /**
     * 家族谱遍历，补全无权限目录的所有下级目录
     *
     * @param noCatalogPermIds
     * @param objects
     */
    public static void appendSonCatalog(List<Long> noCatalogPermIds, DynamicObjectCollection objects) {
        // Mutates noCatalogPermIds in place. Afterwards it holds the blocked ids plus every
        // descendant reached through the parent links in objects, without duplicates and in set
        // order. Example: blocked {10}, with 10 → [11] and 11 → [12], gives {10, 11, 12}.
        if (!noCatalogPermIds.isEmpty() && !objects.isEmpty()) {
            Set<Long> idSet = noCatalogPermIds.stream().collect(Collectors.toSet());
            // Maps each parent id to its child ids and is built from every catalog row; top
            // catalogs are grouped under their own parent value.
            Map<Long, List<Long>> parentCataLogMap = new HashMap<>(objects.size());
            objects.stream().forEach(e -> {
                long id = e.getLong(TemplateConstant.PARENT);
                parentCataLogMap.computeIfAbsent(id, k -> new ArrayList<>(16)).add(e.getLong(ID));
            });
            appendSonCatalog(idSet, parentCataLogMap);
            idSet.addAll(noCatalogPermIds);
            // The list is cleared and refilled rather than replaced, so callers holding it see the
            // expanded content.
            noCatalogPermIds.clear();
            noCatalogPermIds.addAll(idSet.stream().collect(Collectors.toList()));
        }
    }

    private static void appendSonCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap) {
        // For each parent already in idSet, adds its direct children and then descends from them;
        // the descent follows every level below, so nodes reached deeper need no separate pass.
        if (!idSet.isEmpty() && !parentCataLogMap.isEmpty()) {
            parentCataLogMap.forEach((k, v) -> {
                if (idSet.contains(k)) {
                    idSet.addAll(v);
                    appendSonForCatalog(idSet, parentCataLogMap, v);
                }
            });
        }
    }

    private static void appendSonForCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap, Collection<Long> sons) {
        sons.forEach(id -> {
            if (CollectionUtils.isNotEmpty(parentCataLogMap.get(id))) {
                List<Long> list = parentCataLogMap.get(id);
                // Descends only when at least one child is new; a child list that is already fully
                // known stops the recursion, which also ends the walk if the parent links ever
                // form a loop.
                if (!idSet.containsAll(list)) {
                    idSet.addAll(list);
                    appendSonForCatalog(idSet, parentCataLogMap, list);
                }
            }
        });
    }

    /**
     * 根据权限过滤后得出catalog权限集合
     *
     * @param objects
     * @param noCatalogPermIds
     * @return
     */
    private static Set<Long> getCataLogSet(DynamicObjectCollection objects, List<Long> noCatalogPermIds, Map<Long, List<DynamicObject>> map) {
        Set<Long> cataLogIds = new HashSet<>(16);
        if (!objects.isEmpty()) {
            // With no blocked catalogs, every catalog is shown.
            if (noCatalogPermIds.isEmpty()) {
                objects.forEach(e -> {
                    cataLogIds.add(e.getLong(ID));
                });
            } else {
                // Id-to-row lookup used for climbing parents; ids must be unique, because toMap
                // throws on a duplicate key.
                Map<Long, DynamicObject> cataLogMap = objects.stream().collect(Collectors.toMap(e -> e.getLong(ID), e -> e));
                for (DynamicObject task : objects) {
                    //目录单据树没有，并且单据也没有，这种缺陷目录过滤掉。
                    if (noCatalogPermIds.contains(task.getLong(ID)) && map.get(task.getLong(ID)) == null || !cataLogIds.add(task.getLong(ID))) {
                        continue;
                    }
                    addSingleNoPermParentCatalog(cataLogMap, cataLogIds, task);
                }
            }
        }
        return cataLogIds;
    }

    /**
     * 当前有权限添加父级目录，防止出现父级没有权限，子级有权限情况。向上补全层级
     *
     * @param map
     * @param cataLogIds
     * @param dyo
     */
    private static void addSingleNoPermParentCatalog(Map<Long, DynamicObject> map, Set<Long> cataLogIds, DynamicObject dyo) {
        // Climbs the parent chain and adds each ancestor. It stops at parent 0, at an ancestor
        // already included, or at a parent absent from the row map. Removing the parent from the
        // map means each row is climbed through at most once. Example: chain C → B → A with only C
        // admitted adds B, then A.
        long parentId = dyo.getLong(TemplateConstant.PARENT);
        if (parentId != 0L && !cataLogIds.contains(parentId) && (map.get(parentId) != null)) {
            DynamicObject parent = map.remove(parentId);
            cataLogIds.add(parent.getLong(ID));
            addSingleNoPermParentCatalog(map, cataLogIds, parent);
        }
    }

    public static Map<String, String> getSingeleCataLogMap(DynamicObject task) {
        // Flattens a catalog row to string values; the parent id is stored under PARENTID.
        Map<String, String> memberMap = new HashMap<>(16);
        memberMap.put(ID, task.get(ID).toString());
        memberMap.put(NUMBER, (String) task.get(NUMBER));
        memberMap.put(NAME, (String) task.get(NAME));
        memberMap.put(TemplateConstant.PARENTID, task.get(TemplateConstant.PARENT).toString());
        return memberMap;
    }

    /**
     * 根据权限，过滤map
     *
     * @param map
     * @param noCatalogPermIds
     * @param hasPermIds
     */
    private static void filterMap(Map<Long, List<DynamicObject>> map, List<Long> noCatalogPermIds, List<Long> hasPermIds) {
        // Only blocked catalogs are touched: their template lists shrink to the ids in hasPermIds
        // (the READ plus WRITEIN ids in getCatalogToTemplateMap), and a catalog left with none is
        // removed. Example: blocked catalog 5 with templates 7 and 8, where only 8 has READ, keeps
        // [8].
        if (!noCatalogPermIds.isEmpty()) {
            noCatalogPermIds.forEach(id -> {
                if (map.get(id) != null) {
                    List<DynamicObject> list = map.get(id).stream().filter(e -> hasPermIds.contains(e.getLong(ID))).collect(Collectors.toList());
                    if (list.isEmpty()) {
                        map.remove(id);
                    } else {
                        map.put(id, list);
                    }
                }
            });
        }
    }

    /**
     * catalog转易读map
     *
     * @param dynamicObjects
     * @param headId
     * @return
     */
    private static Map<Long, List<DynamicObject>> getTemplateCataLogMap(DynamicObjectCollection dynamicObjects, long headId) {
        // LinkedHashMap keeps the catalogs in the order in which their first template appears in
        // the ordered template query.
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>(16);
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(e -> {
                // Templates with catalog id 0 are grouped under headId, which is the root
                // catalog's id, or 0 when no root catalog exists.
                long catalogId = headId;
                if (e.getLong("templatecatalog.id") != 0L) {
                    catalogId = e.getLong("templatecatalog.id");
                }
                map.computeIfAbsent(catalogId, k -> new ArrayList<>(16)).add(e);
            });
        }
        return map;
    }

    public static QFilter getTemplateCatalogFilter(Long modelId) {
        // Combines the model with the catalog-type condition from TemplateCatalogTypeEnum;
        // getCatalogDyos also uses it, and its cache key holds only the model.
        return new QFilter("model", "=", modelId).and(TemplateCatalogTypeEnum.getTemplateCalcogFilter());
    }

    public static QFilter getCommonTemplateQfilter(boolean isQuery, Long modelId, boolean isFromTemplate) {
        // Three cases: isFromTemplate true gives only the model and the common template types;
        // false adds the enabled status; false with isQuery false also requires WEAVE usage.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        if (!isFromTemplate) {
            qFilter.and("status", "=", TemplateModel.TplStatus.ENABLE.getStatuValue());
            if (!isQuery) {
                qFilter.and("usage", "=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
            }
        }
        return qFilter;
    }

    //旧版本逻辑。

    /**
     * @param pageCache
     * @param extParam rootNodeId key in extParam
     */
    public static void buildOldTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog, String algoKey, String entityName, String selectFields, QFilter ftype, Map<String, Object> extParam) {
        String modelID = Long.toString(modelId);
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = new QFilter[]{fmodelid, ftype};
        String orderBys = "sequence";
        // A non-empty rootNodeId selects the head row by id; otherwise the row whose parent is
        // ROOT_ID is used.
        String headid = (String) extParam.getOrDefault("rootNodeId", "");
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey,
                entityName, selectFields, filters, orderBys);
        pageCache.remove(TemplateConstant.FOCUSNODEID);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dcs)) {
            // Managers see all rows. Other users lose the rows whose id has NO permission for
            // entityName, read after that entity's permission cache for the model is refreshed.
            boolean adminUserBol = MemberPermHelper.isModelManager(modelId);
            List<Long> noPerms = new ArrayList<>(16);
            if (!adminUserBol) {
                PermClassCache.cacheNewPermission(pageCache, entityName, modelID);
                noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
            }
            for (DynamicObject task : dcs) {
                if (adminUserBol || (!noPerms.contains(task.getLong(ID)))) {
                    treeList.add(getSingeleCataLogMap(task));
                    if (StringUtils.isNotEmpty(headid)) {
                        // The supplied root also names the tree node. If that row is filtered out
                        // or absent, headid keeps the supplied value, but the node id and the
                        // focus are not set.
                        if (headid.equals(task.getString("id"))) {
                            headid = task.get(ID).toString();
                            templatecatalog.setId(headid);
                            templatecatalog.setText(task.getString(NAME));
                            pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                            pageCache.put(TemplateConstant.HEADNODEID, headid);
                        }
                    } else {
                        if (TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())) {
                            headid = task.get(ID).toString();
                            templatecatalog.setId(headid);
                            pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                            pageCache.put(TemplateConstant.HEADNODEID, headid);
                        }
                    }
                }
            }
        }
        commonAction(pageCache, templatecatalog, headid, treeList);
    }

    /**
     * 构建分录分类树
     *
     * @param pageCache
     * @param modelId
     * @param treeNode
     */
    public static void buildAdjustCalogTree(IPageCache pageCache, long modelId, TreeNode treeNode) {
        // Selects the model's adjustment catalogs plus every catalog with parent 0, which supplies
        // the tree root.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", 0));

        DynamicObjectCollection dcs = QueryServiceHelper.query("buildAdjustCalogTree", "bcm_templatecatalog", "id,name,number,parent,catalogtype",
                new QFilter[]{qFilter}, "sequence");

        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dcs)) {
            HashMultimap<Long, Long> parentDyoMap = HashMultimap.create(); //<父级id,子级pklist>
            Map<Long, DynamicObject> pkDyoMap = new HashMap<>(dcs.size());//<主键,dycollection数据>
            // Empty for managers, so nothing is pruned; other users get the catalog ids with NO
            // permission for the model.
            Set<Long> nopermSet = MemberPermHelper.isModelManager(Long.valueOf(modelId)) ? Collections.emptySet() : PermClassCache.getPermClassIds(modelId, "bcm_templatecatalog", DataTypeEnum.NO);
            for (DynamicObject calDy : dcs) {
                parentDyoMap.put(calDy.getLong("parent"), calDy.getLong("id"));
                pkDyoMap.put(calDy.getLong("id"), calDy);
                // A row with parent 0 becomes the root node and gets a localized label; when there
                // are several such rows, the last one wins.
                if (calDy.getLong("parent") == 0) {
                    treeNode.setId(calDy.getString("id"));
                    treeNode.setText(ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127", "fi-bcm-formplugin", new Object[0]));
                }
            }
            // Prunes downward from the virtual parent 0 and fills treeList.
            dealNoPermTreeNode(0, parentDyoMap, nopermSet, pkDyoMap, treeList);
        }

        // Focus is set to the root id even when the query returned nothing; in that case treeNode
        // keeps whatever id it already had.
        pageCache.put(TemplateConstant.FOCUSNODEID, treeNode.getId());
        commonAction(pageCache, treeNode, treeNode.getId(), treeList);
    }

    /**
     * 处理无权限的树节点--递归
     */
    private static boolean dealNoPermTreeNode(long pId, HashMultimap<Long, Long> parentDyoMap, Set<Long> nopermSet, Map<Long, DynamicObject> pkDyoMap, List<Map<String, String>> treeList) {

        // HashMultimap.get returns a live view, so the removeIf below also drops pruned children
        // from parentDyoMap.
        Set<Long> childList = parentDyoMap.get(pId);
        if (!CollectionUtil.isEmpty(childList)) {
            // Post-order: the children are decided first, so a blocked catalog survives whenever
            // one of its descendants survives.
            childList.removeIf(childPk -> !dealNoPermTreeNode(childPk, parentDyoMap, nopermSet, pkDyoMap, treeList));
        }
        // Returns false only for a blocked node with no surviving child. Example: root R with
        // blocked leaf C and blocked A, whose child B is allowed. C is pruned, B keeps A, and
        // treeList receives B, A, R in that order.
        if (CollectionUtil.isEmpty(childList) && nopermSet.contains(pId)) {
            return false;
        }
        // Parent 0 has no row, so the virtual root adds nothing to treeList.
        if (pkDyoMap.containsKey(pId)) {
            treeList.add(getSingeleCataLogMap(pkDyoMap.get(pId)));
        }
        return true;
    }

    private static void commonAction(IPageCache pageCache, TreeNode treeNode, String headid, List<Map<String, String>> treeList) {
        treeNode.setParentid("");
        // The flat list is stored as JSON under TREELIST, and then the node's children are built
        // from that same list and all nodes are expanded.
        pageCache.put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(treeNode, treeList, headid);
        BCMTreeUtils.spreadAllNode(treeNode);
    }

    public static void dealTemplatePermClassFilter(long modelId, QFilter qFilter1, boolean isMyTemplate) {
        // Managers get the filter unchanged.
        if (MemberPermHelper.isModelManager(modelId)) {
            return;
        }
        // Cross mode restricts the filter to the ids of the templates the user can see through
        // getCatalogToTemplateMap; otherwise NO templates and blocked catalogs, with all their
        // descendants, are excluded.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())) {
            //权限交集
            qFilter1.and(getTempPCFilterByUserPermCross(modelId, isMyTemplate));
        } else {
            // A fresh NoPluginCache keeps this permission lookup apart from any page's cache.
            NoPluginCache pageCache = new NoPluginCache();
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
            List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if (CollectionUtils.isNotEmpty(noPermIds)) {
                qFilter1.and(isMyTemplate ? "template.id" : ID, "not in", noPermIds);
            }
            //目录权限
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId));
            List<Long> noCatalogPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO);
            if (!noCatalogPermIds.isEmpty()) {
                //递归家族谱
                appendSonCatalog(noCatalogPermIds, getCatalogDyos(modelId));
                // Excludes by templatecatalog after the expansion, so templates in any descendant
                // of a blocked catalog are excluded too.
                qFilter1.and("templatecatalog", "not in", noCatalogPermIds);
            }
        }
    }

    public static QFilter getTempPCFilterByUserPermCross(long modelId, boolean isMyTemplate) {
        // Uses isFromTemplate true, so templates are not limited by status or usage; an empty map
        // means the user sees no template and yields the always-false filter.
        NoPluginCache pageCache = new NoPluginCache();
        Map<Long, List<DynamicObject>> catalogToTemplateMap = getCatalogToTemplateMap(pageCache, modelId, true, false, new ArrayList<>(16));
        if (catalogToTemplateMap.isEmpty()) {
            return getFalsefilter();
        }
        Set<Long> idSet = new HashSet<>(16);
        catalogToTemplateMap.values().forEach(list -> {
            if (CollectionUtils.isNotEmpty(list)) {
                list.stream().forEach(e -> {
                    idSet.add(e.getLong(ID));
                });
            }
        });
        return new QFilter((isMyTemplate) ? "template.id" : ID, "in", idSet);
    }

    public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId, boolean isFromTemplate, boolean isQuery, List<Long> noCatalogPermIds) {
        // Convenience overload for the current request user.
        return getCatalogToTemplateMap(pageCache, modelId, isFromTemplate, isQuery, noCatalogPermIds, RequestContext.get().getCurrUserId());
    }

    /**
     * Builds the map from catalog id to the templates the given user can see. Template rows come
     * from getCommonTemplateQfilter; for non-root users, ids with NO template permission are
     * excluded in the query, and hasPermIds collects the READ and WRITEIN ids used for blocked
     * catalogs.
     */
    public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId, boolean isFromTemplate, boolean isQuery, List<Long> noCatalogPermIds, long userId) {
        QFilter qfilter = TemplatePermCrossUtil.getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);
        // Root permission on the model, checked for the given user, skips every permission step
        // below.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, Long.toString(modelId));
        List<Long> noPermIds = new ArrayList<>(16);
        List<Long> hasPermIds = new ArrayList<>(16);
        if (!adminUserBol) {
            // An existing template permission cache in pageCache is reused, so callers who need
            // fresh data remove it first; the catalog cache on the following lines is always
            // rebuilt.
            if (!PermClassCache.isExistsPermClassCache(pageCache, "bcm_templateentity")) {
                PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId), String.valueOf(userId));
            }
            noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            qfilter.and(ID, "not in", noPermIds);
            hasPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.READ);
            hasPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.WRITEIN));
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId), String.valueOf(userId));
            // noCatalogPermIds is an out-parameter: blocked catalogs are appended to whatever the
            // caller passed and are later expanded in place to their descendants.
            noCatalogPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id,number,group,versionnumber,name,templatecatalog.id", new QFilter[]{qfilter}, TemplateUtil.getListEntryOrderBy(true));
        DynamicObjectCollection objects = getCatalogDyos(modelId);

        long headId = 0L;
        if (!objects.isEmpty()) {
            // The root catalog is the row whose number equals TemplateCatalogEnum.ROOT; templates
            // without a catalog are filed under it.
            Optional<DynamicObject> rootCataLog = objects.stream().filter(getRootPredicate()).findFirst();
            if (rootCataLog.isPresent()) {
                headId = rootCataLog.get().getLong(ID);
            }
        }
        Map<Long, List<DynamicObject>> map = getTemplateCataLogMap(dynamicObjects, headId);
        // Catalog permission applies only after grouping. A blocked catalog, or a descendant of
        // one, keeps only the templates holding READ or WRITEIN, while templates in unblocked
        // catalogs stay unless they had NO permission.
        if (!adminUserBol) {
            //递归家族谱
            appendSonCatalog(noCatalogPermIds, objects);
            //根据权限过滤catalogMap
            filterMap(map, noCatalogPermIds, hasPermIds);
        }
        return map;
    }

    private static Predicate<DynamicObject> getRootPredicate() {
        return new Predicate<DynamicObject>() {
            @Override
            public boolean test(DynamicObject dyo) {
                return TemplateCatalogEnum.ROOT.getNumber().equals(dyo.getString(NUMBER));
            }
        };
    }

    public static List<TemplateModel> hasPermTemplates(List<Long> templateIds, long modelId, Object fyId, Object scId, Object periodId) {
        // Empty input returns a new empty list and leaves templateIds alone.
        if (templateIds.isEmpty()) {
            return new ArrayList<>(16);
        }
        List<Long> noCatalogPermIds = new ArrayList<>(16);
        // For non-managers, templateIds is narrowed in place; when cross mode is off,
        // noCatalogPermIds is also filled with blocked catalogs and their descendants.
        if (!MemberPermHelper.isModelManager(modelId)) {
            //根据权限过滤目录
            filterNoPermTemplateByUserPermCross(templateIds, modelId, noCatalogPermIds, false);
        }
        List<TemplateModel> templateModels = TemplateUtil.batchGetTemplateModel(templateIds, modelId, true);
        // templateIds is also an output: it is cleared here and refilled by the predicate with the
        // ids of the models that pass, in model order.
        templateIds.clear();
        Predicate<TemplateModel> predicate = new Predicate<TemplateModel>() {
            @Override
            public boolean test(TemplateModel o) {
                // Passes only WEAVE templates in an unblocked catalog; templates saved by
                // dimension must also pass TemplateRangeService.isInnerRange for the given fiscal
                // year, scenario and period values.
                if (o.getUsage().equals(TemplateModel.UsageEnum.WEAVE.getStatuValue())//编制模板
                        && !noCatalogPermIds.contains(o.getTemplateCatalog().getId()) //目录有权限
                        && (!o.isSaveByDim() || (//存维值且在范围内
                        TemplateRangeService.isInnerRange("bcm_fymembertree", o, fyId, true)//财年维
                                && TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scId, true)//场景维
                                && TemplateRangeService.isInnerRange("bcm_periodmembertree", o, periodId, true))//期间维
                )) {
                    templateIds.add(Long.valueOf(o.getId()));
                    return true;
                }
                return false;
            }
        };
        templateModels = templateModels.stream().filter(predicate).collect(Collectors.toList());
        return templateModels;
    }

    /**
     * 过滤无权限模板，更新目录黑名单
     *
     * @param templateIds
     * @param modelId
     * @param noCatalogPermIds
     * @param isQuery
     */
    private static void filterNoPermTemplateByUserPermCross(List<Long> templateIds, long modelId, List<Long> noCatalogPermIds, boolean isQuery) {
        filterNoPermTemplateByUserPermCross(templateIds, modelId, noCatalogPermIds, isQuery, RequestContext.get().getCurrUserId());
    }

    /**
     * Narrows templateIds in place for the given user. Cross mode keeps only the ids found in
     * getCatalogToTemplateMap with isFromTemplate false, so disabled templates, and templates
     * without WEAVE usage unless isQuery, drop out as well; noCatalogPermIds is not touched there.
     * Otherwise NO templates are removed, and noCatalogPermIds receives the blocked catalogs plus
     * their descendants for the caller to apply.
     */
    public static void filterNoPermTemplateByUserPermCross(List<Long> templateIds, long modelId, List<Long> noCatalogPermIds, boolean isQuery, long userId) {
        NoPluginCache pageCache = new NoPluginCache();
        //权限取交集
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())) {
            Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId, false, isQuery, new ArrayList<>(16), userId);
            if (map.isEmpty()) {
                // When the user sees no template at all, every id is cleared.
                templateIds.clear();
            } else {
                List<Long> ids = new ArrayList<>(16);
                map.forEach((k, v) -> {
                    v.stream().forEach(e -> {
                        ids.add(e.getLong(ID));
                    });
                });
                templateIds.retainAll(ids);
            }
        } else {
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId), String.valueOf(userId));
            List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if (!noPermIds.isEmpty()) {
                templateIds.removeAll(noPermIds);
            }
            // Nothing is left to check, so catalog permissions are not read.
            if (templateIds.isEmpty()) {
                return;
            }
            //更新目录权限黑名单
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId), String.valueOf(userId));
            noCatalogPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO));
            if (noCatalogPermIds.isEmpty()) {
                return;
            }
            DynamicObjectCollection objects = getCatalogDyos(modelId);
            //递归家族谱
            appendSonCatalog(noCatalogPermIds, objects);
        }
        //清除catalog权限缓存
        PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog");
        PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");
    }

    /**
     * 获取有任意模板权限的catalog（表名，单据名），按线程缓存
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection hasPermCatalogs(long modelId, String entityName, QFilter qFilter) {
        // Cached per thread under the entity name, model and user id, so repeated calls in one
        // request run the query once.
        return (DynamicObjectCollection) ThreadCache.get("hasPermCatalogs_" + entityName + "_" + modelId + "_" + RequestContext.get().getUserId(), () -> {
            return hasPermCatalogsByDB(modelId, entityName, qFilter);
        });
    }

    /**
     * 获取有任意模板权限的catalog（表名，单据名）
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection hasPermCatalogsByDB(long modelId, String entityName, QFilter qFilter) {
        NoPluginCache pageCache = new NoPluginCache();
        // The default filter is the model's catalog filter; a non-null qFilter replaces it
        // entirely and receives the NO exclusion itself.
        QFilter filter = getTemplateCatalogFilter(modelId);
        if (qFilter != null) {
            filter.clearNests();
            filter = qFilter;
        }
        // Non-managers lose the rows with NO permission for entityName; the permission cache is
        // local and is dropped after use.
        if (!MemberPermHelper.isModelManager(modelId)) {
            PermClassCache.cacheNewPermission(pageCache, entityName, String.valueOf(modelId));
            List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
            if (!noPerms.isEmpty()) {
                filter.and(ID, "not in", noPerms);
            }
            PermClassCache.removePermissionCache(pageCache, entityName);
        }
        return QueryServiceHelper.query(entityName, "id,name,number,parent,isleaf", filter.toArray(), "sequence");
    }

    public static Set<Long> getAllTemplateIds(long modelId, boolean isQuery, boolean isFromTemplate) {
        // Cached per thread by model and both flags; Sets.newHashSet gives each caller its own
        // copy, so callers can modify the result without changing the cached set.
        return Sets.newHashSet((Set<Long>) ThreadCache.get("getAllTemplateIds_" + modelId + "_" + isQuery + "_" + isFromTemplate, () -> {
            Set<Long> templateIds = new HashSet<>(16);
            QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{qFilter}, TemplateUtil.getListEntryOrderBy(true));
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                dynamicObjects.stream().forEach(e -> templateIds.add(e.getLong(ID)));
            }
            return templateIds;
        }));
    }

    /**
     * 过滤无权限模板
     *
     * @param qFilter
     * @param rTempIds
     * @param modelId
     * @param isCycleTable
     * @param isQuery
     * @param flag
     */
    public static void filterNoPermTemplates(QFilter qFilter, Set<Long> rTempIds, long modelId, boolean isCycleTable, boolean isQuery, boolean flag) {
        // flag true means the query must be limited to rTempIds; flag false means NO templates are
        // only excluded from qFilter. Managers keep every id, and with flag set the filter is
        // limited to rTempIds.
        if (MemberPermHelper.isModelManager(modelId)) {
            if (flag) {
                qFilter.and(ID, "in", rTempIds);
            }
            return;
        }
        boolean isEmpty = rTempIds.isEmpty();
        // Limiting the query to an empty id set matches nothing.
        if (flag && isEmpty) {
            qFilter.and(getFalsefilter());
            return;
        }
        // Classic path for cycle tables, for cross mode off, or for no ids (then flag is false).
        // NO templates are subtracted from rTempIds, and then qFilter either excludes them (flag
        // false) or is limited to the remaining ids (flag true). Catalog permissions are not
        // applied on this path.
        if (isCycleTable || (!ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())) || isEmpty) {
            NoPluginCache pageCache = new NoPluginCache();
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
            List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if (!noPerms.isEmpty()) {
                if (!flag) {
                    qFilter.and(ID, "not in", noPerms);
                }
                rTempIds.removeAll(noPerms);
            }
            if (flag) {
                if (rTempIds.isEmpty()) {
                    qFilter.and(getFalsefilter());
                } else {
                    qFilter.and(ID, "in", rTempIds);
                }
            }
        } else if (!isEmpty) {
            //权限取交集
            List<Long> list = rTempIds.stream().collect(Collectors.toList());
            filterNoPermTemplateByUserPermCross(list, modelId, new ArrayList<>(16), isQuery);
            rTempIds.clear();
            rTempIds.addAll(list);
            if (list.isEmpty()) {
                qFilter.and(getFalsefilter());
            } else {
                qFilter.and(ID, "in", list);
            }
        }
    }

    /**
     * 获取有权限的模板id
     *
     * @param pageCache
     * @param modelId
     * @return
     */
    public static List<Long> getTemplatesWithOutNoPerm(IPageCache pageCache, long modelId) {
        List<Long> templates = new ArrayList<>(16);
        // With isFromTemplate true, getCommonTemplateQfilter ignores isQuery, so these templates
        // are not limited by status or usage.
        Map<Long, List<DynamicObject>> templateMap = TemplatePermCrossUtil.getCatalogToTemplateMap(pageCache, modelId, true, true, new ArrayList<>(16));
        if (!templateMap.isEmpty()) {
            templateMap.forEach((k, v) -> v.stream().forEach(e -> templates.add(e.getLong(ID))));
        }
        return templates;
    }


    public static QFilter getFalsefilter() {
        // Yields the condition 1 = 0, so any filter it is ANDed with matches no rows.
        return new QFilter("1", "=", 0);
    }
}
