// Stand-in for the host platform's kd.bos.form.plugin.impt.BatchImportPlugin: imports rows into an entity: the rows go in
// batches (of getBatchImportSize when isForceBatch, else one batch) through beforeSave then save; the default save
// writes each row as a record of the entity, over an existing one with the same key fields, and logs the rows whose
// references are not found.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {
    protected RequestContext rc;
    protected ImportContext ctx;
    protected List<String> startArgs;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        this.startArgs = startArgs;
        return this;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The fields (comma separated) that find the existing record a row overrides. */
    public String getDefaultKeyFields() {
        return "number";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (String key : getDefaultKeyFields().split(",")) {
            items.add(new ComboItem(new LocaleString(key), key));
        }
        return items;
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    public ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        String entity = ctx.getBillFormId();
        List<DynamicObject> objs = new ArrayList<>(rows.size());
        rowLoop:
        for (int i = 0; i < rows.size(); i++) {
            ImportBillData row = rows.get(i);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                DynamicProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
                Object value = p != null && p.isRef() ? refId(p.getRefEntity(), e.getValue()) : e.getValue();
                if (value == null && e.getValue() != null) {
                    logger.log(i, e.getKey() + ": " + p.getRefEntity() + " " + e.getValue() + " not found");
                    continue rowLoop;
                }
                if (p != null && !p.isCollection()) {
                    obj.set(e.getKey(), value);
                }
            }
            List<QFilter> keys = new ArrayList<>();
            for (String key : getDefaultKeyFields().split(",")) {
                if (row.getData().containsKey(key)) {
                    keys.add(new QFilter(key, "=", obj.get(key) instanceof DynamicObject ? ((DynamicObject) obj.get(key)).getPkValue() : obj.get(key)));
                }
            }
            DynamicObject old = keys.isEmpty() ? null : QueryServiceHelper.queryOne(entity, "id", keys.toArray(new QFilter[0]));
            if (old != null) {
                obj.set("id", old.get("id"));
            }
            objs.add(obj);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(objs.size());
        return result;
    }

    /** A reference given by id, or by number (plain or as {"number": ...}), as the referenced record's id; null if none. */
    private static Object refId(String refEntity, Object value) {
        Object number = value instanceof JSONObject ? ((JSONObject) value).get("number") : value;
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("id")) {
            return ((JSONObject) value).get("id");
        }
        if (number instanceof Number) {
            Long id = ((Number) number).longValue();
            return QueryServiceHelper.exists(refEntity, id) ? id : null;
        }
        DynamicObject ref = QueryServiceHelper.queryOne(refEntity, "id", new QFilter[]{new QFilter("number", "=", number)});
        return ref == null ? null : ref.get("id");
    }

    /** The host's import run: the rows in batches, each through beforeSave and save; the results of the batches. */
    public List<ApiResult> importData(List<ImportBillData> rows, ImportLogger logger) {
        int size = isForceBatch() ? Math.max(1, getBatchImportSize()) : Math.max(1, rows.size());
        List<ApiResult> results = new ArrayList<>();
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
            beforeSave(batch, logger);
            if (!batch.isEmpty()) {
                results.add(save(batch, logger));
            }
        }
        return results;
    }
}
