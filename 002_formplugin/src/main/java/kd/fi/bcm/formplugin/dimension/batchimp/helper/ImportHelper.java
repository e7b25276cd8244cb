package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * Reads the import options and the imported rows.
 */
public class ImportHelper {

    /**
     * The import type chosen on the import form (option "importtype": "new" or "override").
     */
    public static ImportOperateType getImportType(ImportContext ctx) {
        Object type = ctx.getOption().get("importtype");
        // The match ignores case. Any other value, or none, gives NEW.
        return type != null && "override".equalsIgnoreCase(type.toString()) ? ImportOperateType.OVERRIDE : ImportOperateType.NEW;
    }

    /**
     * A value of the row by property path ("model.shownumber" reads the nested object); an absent
     * value reads as empty text.
     */
    public static Object getImportBillProp(ImportBillData bill, String path) {
        Object value = bill.getData();
        for (String key : path.split("\\.")) {
            // Once a step is not a JSON object, the value stays null for the rest of the path. A
            // missing level therefore reads as empty text, but 0 or false come back as they are.
            value = value instanceof JSONObject ? ((JSONObject) value).get(key) : null;
        }
        return value == null ? "" : value;
    }
}
