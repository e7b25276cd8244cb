/*
 * Runs row-by-row imports for the module and opens the import form that drives them. Subclasses
 * supply four hooks: validation, lookup of the existing record, and builders for new and
 * overriding records. save calls them in that order for each row. The import type from the context
 * decides whether a found record is a conflict or the target of an update.
 */
package kd.fi.bcm.formplugin.importhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

/**
 * Base of the module's imports. Each row is validated, matched with its existing record, and
 * then inserted (import type NEW) or updated (OVERRIDE); a failing row is logged with its message
 * and the other rows go on.
 */
public abstract class AbsCommonImport extends BatchImportPlugin {

    /**
     * The entity the import writes, when it differs from the import form's bill.
     */
    protected String entityName;

    /**
     * Opens the import form for the entity, with the import plugin to run and the model.
     */
    public static void invokeOperation(String entityNumber, String pluginClass, CloseCallBack closeCallBack, long modelId,
                                       ApplicationTypeEnum appType, IFormView view, String listName) {
        // The import form reads these custom parameters: the bill to import, the plugin class to
        // run, the model and the application.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_import");
        parameter.setCaption(listName);
        Map<String, Object> option = new HashMap<>(8);
        option.put("BillFormId", entityNumber);
        option.put("ImportPlugin", pluginClass);
        option.put("BcmModelId", modelId);
        // A null application type passes AppId as null instead of failing on getOIndex.
        option.put("AppId", appType == null ? null : appType.getOIndex());
        parameter.getCustomParams().putAll(option);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Returns the message that rejects a row, or empty when the row may be saved.
     */
    protected abstract Optional<String> validateBillData(ImportBillData bill);

    /**
     * Returns the stored record the row matches, or empty when the row is new.
     */
    protected abstract Optional<DynamicObject> getDbOld(ImportBillData rowData);

    protected abstract DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList);

    protected abstract DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList);

    /**
     * Inserts go through this method so a subclass can change how new records are written. Updates
     * are always saved directly in save.
     */
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        SaveServiceHelper.save(buildInsertDynamicObject(billDataList));
    }

    @Override
    public ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        // The import type is read once and applies to every row of this call.
        ImportOperateType type = ImportHelper.getImportType(ctx);
        List<ImportBillData> inserts = new ArrayList<>(rows.size());
        List<ImportBillData> updates = new ArrayList<>(rows.size());
        // The loop index is what the logger reports, so messages point at the row's place in this
        // batch.
        for (int i = 0; i < rows.size(); i++) {
            ImportBillData row = rows.get(i);
            Optional<String> error = validateBillData(row);
            if (error.isPresent()) {
                logger.log(i, error.get());
                continue;
            }
            Optional<DynamicObject> old = getDbOld(row);
            boolean exists = old.isPresent();
            // the record a row overrides, for the subclass's update builder
            old.ifPresent(dy -> row.getData().put("existingRecordDy", dy));
            // Under NEW an existing record is an error, and under OVERRIDE a missing one is. Any
            // other type sends a found row to updates and a new one to inserts.
            if (exists && type == ImportOperateType.NEW) {
                logger.log(i, ResManager.loadKDString("数据已存在。", "AbsCommonImport_0", "fi-bcm-formplugin", new Object[0]));
            } else if (!exists && type == ImportOperateType.OVERRIDE) {
                logger.log(i, ResManager.loadKDString("数据不存在，无法覆盖。", "AbsCommonImport_1", "fi-bcm-formplugin", new Object[0]));
            } else {
                (exists ? updates : inserts).add(row);
            }
        }
        // All inserts are saved before any update, each as one batch.
        if (!inserts.isEmpty()) {
            batchInsertDBOpt(inserts);
        }
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(buildUpdateDynamicObject(updates));
        }
        ApiResult result = new ApiResult();
        // Success means no row was rejected. For example, 10 rows with 2 rejected give success
        // false and data 8.
        result.setSuccess(inserts.size() + updates.size() == rows.size());
        result.setData(inserts.size() + updates.size());
        return result;
    }
}
