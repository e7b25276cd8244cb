/*
 * Keeps report-list template models in one shared map in the common cache, keyed by template id.
 * The map is backed by per-template serialized entries in the app cache and, after that, by the
 * database. queryTemplateModelFromCache builds the map once through getOrLoad, loads any requested
 * ids it still lacks, writes the grown map back and returns only the requested templates.
 * queryTemplateModel looks in the app cache first, loads the misses from bcm_templateentity
 * through transferDynaObj2Model and stores them back as serialized strings.
 * removeTemplateModelFromCache drops only the app-cache entry and leaves the shared map unchanged.
 */
package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ReportRedisCache {

    /**
     * Common-cache key under which the whole id-to-model map is stored.
     */
    public static final String TEMPLATECACHEFORREPORTLIST = "queryTemplateList";


    public static List<TemplateModel> queryTemplateModelFromCache(Set<? extends Object> selecttemplateidList, boolean isOnlyWeaveTmpl){
        // The loader runs only when the key is absent, and it is seeded with this first call's
        // ids; later calls depend on the top-up below for new ids.
        Map<Long, TemplateModel> queryTemplateMap = (Map<Long, TemplateModel>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(TEMPLATECACHEFORREPORTLIST, () -> {
            Map<Long, TemplateModel> queryTemplateCache = new ConcurrentHashMap<>(16);
            queryTemplateModel(selecttemplateidList, isOnlyWeaveTmpl, queryTemplateCache);
            return queryTemplateCache;
        });

        // Working on a copy leaves the caller's set untouched. Ids are matched through
        // Long.valueOf(toString()), so ids passed in as strings or as numbers both match.
        Set<Object> copy = new HashSet<>(selecttemplateidList);
        // 剔除已存在的
        copy.removeIf(p->queryTemplateMap.containsKey(Long.valueOf(p.toString())));
        if(!copy.isEmpty()){
            queryTemplateModel(copy, isOnlyWeaveTmpl, queryTemplateMap);
            // The map is written back so that other callers see the newly loaded templates.
            GlobalCacheServiceHelper.getCommonCache().replaceCache(TEMPLATECACHEFORREPORTLIST, queryTemplateMap);
        }

        // The shared map may hold templates loaded under either flag, so the result is filtered
        // again, both by requested id and by query usage.
        return queryTemplateMap.values()
                .stream()
                .filter(p-> selecttemplateidList.contains(p.getId())
                        && !(isOnlyWeaveTmpl && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(p.getUsage())))
                .collect(Collectors.toList());
    }

    /**
     * 加载报表 若已存在 则优先取本地缓存
     * @param selecttemplateidList
     * @param isOnlyWeaveTmpl
     * @param queryTemplateCache
     */
    private static void queryTemplateModel(Set<? extends Object> selecttemplateidList, boolean isOnlyWeaveTmpl, Map<Long, TemplateModel> queryTemplateCache) {
        // 转为model 有缓存优先取缓存再取db
        List<TemplateModel> models = new ArrayList<>();
        // 不存在缓存的报表
        List<Object> notexist = new ArrayList<>();
        for (Object templateid : selecttemplateidList) {
            // App-cache entries are serialized strings; an empty or missing one sends the id to
            // the database load.
            String templateSerial = AppCacheServiceHelper.get(getAppCacheKey(templateid), String.class);
            if(StringUtils.isEmpty(templateSerial)){
                notexist.add(templateid);
            }else{
                TemplateModel t = (TemplateModel)ObjectSerialUtil.deSerializedBytes(templateSerial);
                //如果是只取weave的报表，那必须跳过query的报表
                if( isOnlyWeaveTmpl && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(t.getUsage())){
                    continue;
                }
                models.add(t);
            }
        }
        // 加载 不存在缓存的
        List<TemplateModel> templates = transferDynaObj2Model(notexist, false, isOnlyWeaveTmpl);
        for (TemplateModel tml : templates) {
            // Caching each loaded model here lets later calls for the same id skip the database.
            AppCacheServiceHelper.put(getAppCacheKey(tml.getId()),ObjectSerialUtil.toByteSerialized(tml));
        }
        models.addAll(templates);

        // Entries are keyed by model id, so a reload overwrites the earlier model.
        models.forEach(m->queryTemplateCache.put(m.getId(), m));
    }

    private static List<TemplateModel> transferDynaObj2Model(Collection<?> ids, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl){
        List<TemplateModel> templates = new ArrayList<>(16);
        // An empty id collection skips the query and returns an empty list.
        if(!ids.isEmpty()){
            QFBuilder fb = new QFBuilder();
            // Only financial templates among the given ids are loaded; with isOnlyWeaveTmpl the
            // query also requires usage 1.
            fb.add("isfintemplate", "=", "1").add("id","in", ids);
            if(isOnlyWeaveTmpl)
                fb.add("usage", "=", "1");
            DynamicObject[] dynas = BusinessDataServiceHelper.load("bcm_templateentity",
                    TemplateModel.getSimpleModelSeleter(), fb.toArray(), "createtime");

            if(Objects.isNull(dynas) || dynas.length == 0)
                return templates;
            // Every loaded row is converted under the model id of the first row in createtime
            // order.
            long modelId = dynas[0].getLong("model.id");
            //不要缓存同一个报表的不同版本
            List<Long> notCacheId = ids.stream().map(i -> LongUtil.toLong(i)).collect(Collectors.toList());
            TemplateUtil.transferDynaObj2Model(modelId, dynas, notCacheId, templates, true, false);
        }
        return templates;
    }

    public static void removeTemplateModelFromCache(Object templateid){
        AppCacheServiceHelper.remove(getAppCacheKey(templateid));
    }

    public static String getAppCacheKey(Object templateid){
        // Key is the id text plus a fixed suffix, for example 42 becomes "42reportlistplugin";
        // get, put and remove all build keys this way.
        return String.valueOf(templateid)+"reportlistplugin";
    }

}
