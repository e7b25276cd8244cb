/*
 * Works out a user's permission on the rows of an entity by joining two tables.
 * bcm_permclass_entity links each row to a class, and bcm_permclass_user holds the user's
 * permission per class. buildPermMap does this join for the getPermissionMap variants, which
 * differ only in the model column ("model" or "fidmmodel") and an optional application filter. The
 * write side (savePermClass, saveDiscPermClass) deletes a row's existing link before inserting the
 * new one, so a row keeps at most one link per model. Any class the user has no record for counts
 * as read-write.
 */
package kd.fi.bcm.business.permission.permclass;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Permission classes of data rows. bcm_permclass_entity links a row (entity name, entity id) of a
 * model to a permission class; bcm_permclass_user gives a user's permission on a class ("1" none,
 * "2" read, "3" read-write). A class without a record for the user grants read-write.
 */
public class PermClassEntityHelper {

    private static final String ENTITY = "bcm_permclass_entity";
    private static final String USER = "bcm_permclass_user";
    /**
     * This is the model column of the plain lookups. The FIDM and disclosure variants use
     * "fidmmodel" or a column the caller passes instead.
     */
    private static final String MODEL = "model";
    private static final String FAR_APP = "far";

    /**
     * The values are the strings stored in "datapermission" and the keys of the returned
     * permission maps.
     */
    public enum PermClassEnum {
        NOPERM("1"), READONLY("2"), READWRITE("3");

        private final String value;

        PermClassEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private PermClassEntityHelper() {
    }

    private static long toLong(Object value) {
        // A null value gives 0L, so callers may pass a Long, a String or a number. A non-numeric
        // string makes parseLong throw NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /** Permission class id to the user's permission on it. */
    private static Map<Long, String> getUserPerms(String modelField, Object modelId, Object userId) {
        Map<Long, String> perms = new HashMap<>(16);
        // The filter matches the model and the user only, not the user type as getDataPermission
        // does.
        QFilter qf = new QFilter(modelField, "=", toLong(modelId)).and("user", "=", toLong(userId));
        QueryServiceHelper.query(USER, "permclass,datapermission", qf.toArray())
                .forEach(e -> perms.put(e.getLong("permclass"), e.getString("datapermission")));
        return perms;
    }

    private static ArrayListMultimap<String, Long> buildPermMap(String entityName, String modelField, Object modelId, Object userId, String app) {
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        Map<Long, String> userPerms = getUserPerms(modelField, modelId, userId);
        QFilter qf = new QFilter(modelField, "=", toLong(modelId)).and("entityname", "=", entityName);
        if (app != null) {
            // With an application given, links of that application and links saved without one
            // both match.
            qf.and(new QFilter("app", "=", app).or("app", "is null", null));
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entityid,permclass", qf.toArray())) {
            // For example, row 501 links class 9 and the user's record for class 9 says "2", so
            // 501 goes under "2". Row 502 links class 12, which has no record, so 502 goes under
            // "3".
            result.put(userPerms.getOrDefault(row.getLong("permclass"), PermClassEnum.READWRITE.getValue()), row.getLong("entityid"));
        }
        return result;
    }

    /** Permission ("1", "2", "3") to the ids of the entity's rows the user has it on. */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, Object modelId, Object userId) {
        // Uses the "model" column and no application filter.
        return buildPermMap(entityName, MODEL, modelId, userId, null);
    }

    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, Object modelId, Object userId) {
        // Gives exactly the same result as getPermissionMap.
        return getPermissionMap(entityName, modelId, userId);
    }

    public static ArrayListMultimap<String, Long> getFIDMPermissionMap(String entityName, Long modelId, Long userId) {
        // Uses the "fidmmodel" column and no application filter.
        return buildPermMap(entityName, "fidmmodel", modelId, userId, null);
    }

    public static ArrayListMultimap<String, Long> getDiscPermissionMap(String entityName, Long modelId, Long userId, String app) {
        // Like getFIDMPermissionMap, but only links of the given application or of none count.
        return buildPermMap(entityName, "fidmmodel", modelId, userId, app);
    }

    public static Map<String, List<Long>> getFARPermissionMap(String entityName, Long modelId, Long userId) {
        Map<String, List<Long>> result = new HashMap<>(4);
        // The application is fixed to "far". Each group is copied into a plain ArrayList, and only
        // permissions that have at least one row become keys.
        buildPermMap(entityName, "fidmmodel", modelId, userId, FAR_APP).asMap()
                .forEach((k, v) -> result.put(k, new ArrayList<>(v)));
        return result;
    }

    public static String getDataPermission(String userId, String userType, String permClassId, String modelId) {
        // The user type is matched as well, so a record for the same user under another type is
        // not found.
        QFilter qf = new QFilter(MODEL, "=", toLong(modelId)).and("permclass", "=", toLong(permClassId))
                .and("user", "=", toLong(userId)).and("usertype", "=", userType);
        DynamicObject row = QueryServiceHelper.queryOne(USER, "datapermission", qf.toArray());
        // With no record, the result is read-write.
        return row == null ? PermClassEnum.READWRITE.getValue() : row.getString("datapermission");
    }

    public static String getSingleFIDMPermission(String entityName, Long entityId, Long modelId, Long userId, String modelField) {
        // modelId is used as given, without toLong, against the caller's model column. No
        // application filter applies.
        QFilter qf = new QFilter(modelField, "=", modelId).and("entityname", "=", entityName).and("entityid", "=", entityId);
        DynamicObject link = QueryServiceHelper.queryOne(ENTITY, "permclass", qf.toArray());
        // A row with no link counts as read-write.
        if (link == null) {
            return PermClassEnum.READWRITE.getValue();
        }
        // Reads all of the user's class records for the model, then picks the linked class.
        return getUserPerms(modelField, modelId, userId).getOrDefault(link.getLong("permclass"), PermClassEnum.READWRITE.getValue());
    }

    /** Ids of the model's permission classes the current user may write. */
    public static Set<Long> getWriteDataPermission(String modelId, String modelField, String app) {
        Map<Long, String> userPerms = getUserPerms(modelField, modelId, RequestContext.get().getCurrUserId());
        Set<Long> result = new HashSet<>(16);
        // Classes must match the application exactly. Unlike the link lookups, no null-application
        // branch applies here.
        QueryServiceHelper.query("bcm_permissionclass", "id", new QFilter(modelField, "=", toLong(modelId)).and("app", "=", app).toArray()).forEach(e -> {
            // A class counts as writable when the user's record says "3" or the user has no record
            // for it.
            if (PermClassEnum.READWRITE.getValue().equals(userPerms.getOrDefault(e.getLong("id"), PermClassEnum.READWRITE.getValue()))) {
                result.add(e.getLong("id"));
            }
        });
        return result;
    }

    public static Map<Long, DynamicObject> batchGetPermissionClassByEntityAndId(Long modelId, String entityName, Set<Long> entityIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Loads full link objects rather than query rows, for the given ids under the "model"
        // column.
        QFilter qf = new QFilter(MODEL, "=", modelId).and("entityname", "=", entityName).and("entityid", "in", entityIds);
        for (DynamicObject dyn : BusinessDataServiceHelper.load(ENTITY, "entityname,entityid,model,permclass", qf.toArray())) {
            // If one entity id has several links, the last one loaded wins.
            result.put(dyn.getLong("entityid"), dyn);
        }
        return result;
    }

    /** The link of a row; links saved without an application (as the Office client's saves are) belong to every one. */
    public static DynamicObject getDiscPermissionClassEntity(String entityName, Long entityId, Long modelId, String modelField, String app) {
        QFilter qf = new QFilter(modelField, "=", modelId).and("entityname", "=", entityName).and("entityid", "=", entityId)
                .and(new QFilter("app", "=", app).or("app", "is null", null));
        return BusinessDataServiceHelper.loadSingle(ENTITY, "entityname,entityid,app,permclass," + modelField, qf.toArray());
    }

    public static void deleteEntities(Collection<Long> entityIds, Long modelId) {
        // There is no entity-name filter, so links of these ids under any entity name of the model
        // are removed.
        DeleteServiceHelper.delete(ENTITY, new QFilter(MODEL, "=", modelId).and("entityid", "in", entityIds).toArray());
    }

    public static void savePermClass(String entityName, Long entityId, Long modelId, Long permClassId) {
        // Deleting first means a save replaces the row's link rather than adding a second one.
        DeleteServiceHelper.delete(ENTITY, new QFilter(MODEL, "=", modelId).and("entityname", "=", entityName).and("entityid", "=", entityId).toArray());
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dyn.set("entityname", entityName);
        dyn.set("entityid", entityId);
        dyn.set(MODEL, modelId);
        dyn.set("permclass", permClassId);
        // The new link has no application set, so the application-filtered lookups still see it
        // through their null-application branch.
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /** Links a saved row to the permission class in its "permclass" field. */
    public static void saveDiscPermClass(DynamicObject data, Long modelId, String modelField, String app) {
        // The entity name is taken from the object's type, so the data must be an object of the
        // linked entity.
        String entityName = data.getDynamicObjectType().getName();
        long entityId = data.getLong("id");
        // The old link is removed before the class is checked. Clearing the class (null or 0)
        // therefore leaves the row with no link, and it reads as read-write.
        DeleteServiceHelper.delete(ENTITY, new QFilter(modelField, "=", modelId).and("entityname", "=", entityName).and("entityid", "=", entityId).toArray());
        Object permClass = data.get("permclass");
        // The "permclass" field may hold a loaded object or a raw id. Both are reduced to the id.
        long permClassId = permClass instanceof DynamicObject ? ((DynamicObject) permClass).getLong("id") : toLong(permClass);
        if (permClassId == 0L) {
            return;
        }
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dyn.set("entityname", entityName);
        dyn.set("entityid", entityId);
        dyn.set(modelField, modelId);
        dyn.set("app", app);
        dyn.set("permclass", permClassId);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /** The same, for a row whose disclosure model is in its "model" field. */
    public static void saveDiscPermClass(DynamicObject data, String modelField, String app) {
        Object model = data.get(MODEL);
        // The "model" field may likewise hold an object or a raw id.
        saveDiscPermClass(data, model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : toLong(model), modelField, app);
    }

    /** Limits the permission class picker to the classes of the model (and of the application, when given). */
    public static void setPermClassFilter(BasedataEdit edit, Object modelId, String modelField, String app) {
        QFilter qf = new QFilter(modelField, "=", toLong(modelId));
        if (app != null) {
            // Only an exact application match applies here, so classes saved without an
            // application are not offered.
            qf.and("app", "=", app);
        }
        edit.setQFilter(qf);
    }
}
