/*
 * Keeps one user's permission map for an entity in a page cache, so a form can query it once and
 * read it many times. cacheNewPermission asks PermClassEntityHelper.getPermissionMap for the map
 * and stores it as JSON under "permclass_cache_" plus the entity name. getPermissionMap later
 * parses that JSON and returns the ids for one permission. It returns an empty list until
 * cacheNewPermission has run for that entity. getPermClassIds skips the cache and queries directly
 * each time.
 */
package kd.fi.bcm.business.permission.permclass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * Keeps the current user's permission-class map of an entity (see PermClassEntityHelper) in a page
 * cache, as JSON keyed by permission.
 */
public class PermClassCache {

    private static final String PREFIX = "permclass_cache_";

    private PermClassCache() {
    }

    /**
     * NO maps to "1" and READ to "2". Every other type maps to "3" (read-write), which is also
     * what rows get when the user has no record for their class.
     */
    private static String toKey(DataTypeEnum type) {
        switch (type) {
            case NO:
                return PermClassEntityHelper.PermClassEnum.NOPERM.getValue();
            case READ:
                return PermClassEntityHelper.PermClassEnum.READONLY.getValue();
            default:
                return PermClassEntityHelper.PermClassEnum.READWRITE.getValue();
        }
    }

    public static void cacheNewPermission(IPageCache pageCache, String entityName, String modelId) {
        // The current user's id comes from the request context and is passed on as a String.
        cacheNewPermission(pageCache, entityName, modelId, String.valueOf(RequestContext.get().getCurrUserId()));
    }

    public static void cacheNewPermission(IPageCache pageCache, String entityName, String modelId, String userId) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
        // asMap groups the ids by permission string, for example {"2":[101,102],"3":[7]}. Putting
        // it again for the same entity replaces the earlier copy.
        pageCache.put(PREFIX + entityName, JSON.toJSONString(map.asMap()));
    }

    public static boolean isExistsPermClassCache(IPageCache pageCache, String entityName) {
        // Checks only that an entry exists, not whether it still matches the stored permissions.
        return pageCache.get(PREFIX + entityName) != null;
    }

    public static void removePermissionCache(IPageCache pageCache, String entityName) {
        pageCache.remove(PREFIX + entityName);
    }

    public static List<Long> getPermissionMap(IPageCache pageCache, String entityName, DataTypeEnum type) {
        // The list is always new and mutable. It is empty when nothing is cached or the permission
        // has no ids.
        List<Long> result = new ArrayList<>(16);
        String json = pageCache.get(PREFIX + entityName);
        if (json != null) {
            JSONArray ids = JSONObject.parseObject(json).getJSONArray(toKey(type));
            if (ids != null) {
                result.addAll(ids.toJavaList(Long.class));
            }
        }
        return result;
    }

    public static Set<Long> getPermClassIds(Object modelId, String entityName, DataTypeEnum type) {
        // Guava's get returns an empty list for a missing key, so a permission with no rows yields
        // an empty set.
        return new HashSet<>(PermClassEntityHelper.getPermissionMap(entityName, modelId, RequestContext.get().getCurrUserId()).get(toKey(type)));
    }
}
