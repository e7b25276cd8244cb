package kd.fi.bcm.formplugin.invest.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Permissions of a list of records (right) grouped under a catalog tree (left): the records the
 * user may not see, because the catalog they sit in or the record itself has no permission.
 */
public class TreeBillPermUtil {

    /**
     * Only "0" from the permission lookup counts as no permission; any other value counts as
     * allowed.
     */
    private static final String NO_PERM = "0";

    private final IFormView view;
    private String modelId;
    private String entityNameLTree;
    private String entityNameRBill;

    public TreeBillPermUtil(IFormView view) {
        this.view = view;
    }

    public TreeBillPermUtil setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public TreeBillPermUtil setEntityNameLTree(String entityNameLTree) {
        this.entityNameLTree = entityNameLTree;
        return this;
    }

    public TreeBillPermUtil setEntityNameRBill(String entityNameRBill) {
        this.entityNameRBill = entityNameRBill;
        return this;
    }

    /**
     * Ids of the model's records the current user has no permission on; kept in the page cache
     * for the page's lifetime.
     */
    public List<Long> noPermEntryIds() {
        // Cached per bill entity and model, for example "noperm_X_100". Permission changes after
        // the first call are not seen while the page stays open.
        String cacheKey = "noperm_" + entityNameRBill + "_" + modelId;
        String cached = view.getPageCache().get(cacheKey);
        if (cached != null) {
            return JSON.parseArray(cached, Long.class);
        }
        // modelId must be numeric text; Long.valueOf throws NumberFormatException otherwise.
        Long model = Long.valueOf(modelId);
        Long userId = RequestContext.get().getCurrUserId();
        Set<Long> noPermCatalogs = new HashSet<>(8);
        QueryServiceHelper.query(entityNameLTree, "id", new QFilter("model", "=", model).toArray()).forEach(row -> {
            if (NO_PERM.equals(PermClassEntityHelper.getSingleFIDMPermission(entityNameLTree, row.getLong("id"), model, userId, "model"))) {
                noPermCatalogs.add(row.getLong("id"));
            }
        });
        List<Long> result = new ArrayList<>(8);
        QueryServiceHelper.query(entityNameRBill, "id,templatecatalog", new QFilter("model", "=", model).toArray()).forEach(row -> {
            // A record in a catalog without permission is counted without its own permission
            // lookup, because the check short-circuits.
            if (noPermCatalogs.contains(row.getLong("templatecatalog"))
                    || NO_PERM.equals(PermClassEntityHelper.getSingleFIDMPermission(entityNameRBill, row.getLong("id"), model, userId, "model"))) {
                result.add(row.getLong("id"));
            }
        });
        // An empty result is cached as well, so the queries do not run again.
        view.getPageCache().put(cacheKey, JSON.toJSONString(result));
        return result;
    }
}
