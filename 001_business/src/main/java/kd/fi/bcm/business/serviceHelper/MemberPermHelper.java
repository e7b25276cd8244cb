/*
 * Checks and lists management rows in bcm_modelperm, mostly for the current request user.
 * Consolidation models match on field "model"; disclosure models match on "fidmmodel" together
 * with the application "app".
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model managers: bcm_modelperm holds one row per model (or disclosure model and application) and
 * managing user.
 */
public class MemberPermHelper {

    private static final String MODEL_PERM = "bcm_modelperm";

    private MemberPermHelper() {
    }

    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        // The id is parsed here, so a non-numeric string throws NumberFormatException;
        // isModelManager turns a null id into "null", which also fails to parse.
        QFilter qf = new QFilter("model", "=", Long.parseLong(modelId)).and("user", "=", userId);
        return QueryServiceHelper.exists(MODEL_PERM, qf.toArray());
    }

    public static boolean isModelManager(Long modelId) {
        return ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
    }

    /** Models the current user manages. */
    public static Set<Long> getLimitedModelListByUser() {
        QFilter qf = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query(MODEL_PERM, "model", qf.toArray()).stream()
                .map(e -> e.getLong("model")).filter(id -> id != 0L).collect(Collectors.toSet());
    }

    public static boolean isDiscModelAdmin(Long modelId, String app) {
        // True only when a row matches the disclosure model, the application and the current user
        // together.
        QFilter qf = new QFilter("fidmmodel", "=", modelId).and("app", "=", app).and("user", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.exists(MODEL_PERM, qf.toArray());
    }

    /** Disclosure models of the application the current user manages. */
    public static Set<Long> getDisModelAdmin(String app) {
        QFilter qf = new QFilter("app", "=", app).and("user", "=", RequestContext.get().getCurrUserId());
        // Unlike getLimitedModelListByUser, ids of 0 are not filtered out here.
        return QueryServiceHelper.query(MODEL_PERM, "fidmmodel", qf.toArray()).stream()
                .map(e -> e.getLong("fidmmodel")).collect(Collectors.toSet());
    }

    /** Manager rows (fidmmodel.id, username) of the disclosure models. */
    public static List<DynamicObject> getDiscModelAdmin(Collection<Long> modelIds, String app) {
        QFilter qf = new QFilter("fidmmodel", "in", modelIds).and("app", "=", app);
        // Rows of all managers of the given models are copied into an ArrayList of the caller's
        // own.
        return new ArrayList<>(QueryServiceHelper.query(MODEL_PERM, "fidmmodel.id,username", qf.toArray()));
    }
}
