// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: whole typed objects of an entity
// (entries included, references read on first use), by id or filter; the *FromCache forms keep the objects until a write.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.entity(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so whole objects load, whereas the platform loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = orderBy == null && top < 0 ? OrmEngine.ids(entity, filters) : QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, top);
        return OrmEngine.load(Store.entity(entity), new java.util.ArrayList<>(new java.util.LinkedHashSet<>(ids)));
    }

    /** The page (0-based) of pageSize objects in the given order. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1);
        List<Object> page = ids.subList(Math.min(ids.size(), pageIndex * pageSize), Math.min(ids.size(), (pageIndex + 1) * pageSize));
        return OrmEngine.load(Store.entity(entity), page);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.load(type, Arrays.asList(pks));
    }

    /** The object of the id, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, Store.entity(entity));
    }

    /**
     * selectProperties is dropped here too, so the whole object loads.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] r = OrmEngine.load(type, Arrays.asList(pk));
        return r.length == 0 ? null : r[0];
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] r = load(entity, selectProperties, filters, null, 1);
        return r.length == 0 ? null : r[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return OrmEngine.loadCached(Store.entity(entity), Arrays.asList(pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<Object> ids = orderBy == null ? OrmEngine.ids(entity, filters) : QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1);
        return new LinkedHashMap<>(OrmEngine.loadCached(Store.entity(entity), ids));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return OrmEngine.loadCached(Store.entity(entity), Arrays.asList(pk)).get(pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> r = loadFromCache(entity, selectProperties, filters, null);
        return r.isEmpty() ? null : r.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        return SaveServiceHelper.save(type, objs);
    }
}
