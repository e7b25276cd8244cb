/*
 * Builds row checks that read import rows (JSONObject) and relation objects (DynamicObject) alike
 * through the private readers value, text, decimal and id. Each public method returns a Function
 * that is applied per row and gives null on pass or a localised message on failure. Checks that
 * query the entity tree or permissions run once per row. uniqueComboByKey keeps state in combos
 * across every row this instance sees.
 */
package kd.fi.bcm.business.invest.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Checks of static shareholding rows, read either from an import row (JSONObject, nested
 * "a.b" paths) or from a relation object (DynamicObject). Each check gives a function from the
 * row to its message, or null when the row passes.
 */
public class InvShareholdingValidator<T> {

    private static final String RES = "fi-bcm-business";
    private final long modelId;
    /** combinations seen in this batch, for uniqueComboByKey */
    private final Set<String> combos = new HashSet<>(16);

    public InvShareholdingValidator(long modelId) {
        this.modelId = modelId;
    }

    /**
     * A DynamicObject takes the whole path in one get call. Any other row is walked one dotted
     * segment at a time, and a segment that is not a JSONObject gives null: "a.b" on {a:1} yields
     * null.
     */
    private Object value(T data, String path) {
        if (data instanceof DynamicObject) {
            return ((DynamicObject) data).get(path);
        }
        Object cur = data;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).get(part);
        }
        return cur;
    }

    /**
     * A referenced base data object turns into its number; any other value uses toString.
     */
    private String text(T data, String path) {
        Object v = value(data, path);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("number");
        }
        return v == null ? null : v.toString();
    }

    /**
     * Null or blank text gives null. Other text is trimmed and must parse, or new BigDecimal
     * throws NumberFormatException.
     */
    private static BigDecimal decimal(Object v) {
        return v == null || v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim());
    }

    /**
     * A reference gives its id, and null or empty text gives 0. Other text is not trimmed and must
     * parse as a long, or Long.parseLong throws.
     */
    private long id(T data, String path) {
        Object v = value(data, path);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public Function<T, String> ratioBetween0To100(String prop, String name) {
        return data -> {
            BigDecimal v = decimal(value(data, prop));
            // Bounds are inclusive: 0 and 100 pass, -0.01 and 100.01 fail, and a blank value
            // passes.
            if (v != null && (v.compareTo(BigDecimal.ZERO) < 0 || v.compareTo(new BigDecimal(100)) > 0)) {
                return String.format(ResManager.loadKDString("%s必须在0到100之间。", "InvShareholdingValidator_0", RES), name);
            }
            return null;
        };
    }

    /** The organisation must be a leaf or independent entity of the model. */
    public Function<T, String> independentOrg(String prop, String name) {
        return data -> {
            String number = text(data, prop);
            // An empty organisation number passes here; presence is left to other checks.
            if (number == null || number.isEmpty()) {
                return null;
            }
            // Issues one exists query per row against the model's entity tree members.
            QFilter qf = new QFilter("model", "=", modelId).and("number", "=", number)
                    .and(new QFilter("isleaf", "=", "1").or("isindependentorg", "=", "1"));
            return QueryServiceHelper.exists("bcm_entitymembertree", qf.toArray()) ? null
                    : String.format(ResManager.loadKDString("%1$s【%2$s】不存在或不是明细/独立法人组织。", "InvShareholdingValidator_1", RES), name, number);
        };
    }

    public Function<T, String> notEquals(String propA, String propB) {
        return data -> {
            String a = text(data, propA);
            // Fails only when the first value is non-empty and equal to the second; the message
            // text is fixed whichever props are compared.
            return a != null && !a.isEmpty() && a.equals(text(data, propB))
                    ? ResManager.loadKDString("投资单位与被投资单位不能相同。", "InvShareholdingValidator_2", RES) : null;
        };
    }

    /** The key and the given values may appear once in the batch. */
    public Function<T, String> uniqueComboByKey(String keyProp, String[] props) {
        return data -> {
            // Null values become the text "null", so two rows missing the same values still
            // collide; key K with values a and b gives "K&a&b".
            StringJoiner key = new StringJoiner("&").add(String.valueOf(text(data, keyProp)));
            for (String p : props) {
                key.add(String.valueOf(text(data, p)));
            }
            // Set.add returns false on a repeat, so the first row with a key passes and every
            // later one fails. The set lives as long as this validator.
            return combos.add(key.toString()) ? null
                    : String.format(ResManager.loadKDString("导入数据中【%s】重复。", "InvShareholdingValidator_3", RES), key);
        };
    }

    /** Confirmed and minority ratios together may not pass 100. */
    public Function<T, String> staticStockRadioRelation(String typeProp, String equvProp, String confirmProp, String minConfirmProp) {
        return data -> {
            BigDecimal confirm = decimal(value(data, confirmProp));
            BigDecimal minConfirm = decimal(value(data, minConfirmProp));
            // Skipped when either ratio is blank; 60 and 40 pass (sum 100), while 60 and 40.01
            // fail.
            if (confirm != null && minConfirm != null && confirm.add(minConfirm).compareTo(new BigDecimal(100)) > 0) {
                return String.format(ResManager.loadKDString("股比类型【%s】的确认持股比例与少数股东持股比例之和不能超过100。",
                        "InvShareholdingValidator_4", RES), text(data, typeProp));
            }
            return null;
        };
    }

    public Function<T, String> baseDataNotNull(String prop, String name) {
        // An id of 0 covers a missing value, empty text and a reference without an id.
        return data -> id(data, prop) == 0L
                ? String.format(ResManager.loadKDString("%s不能为空或不存在。", "InvShareholdingValidator_5", RES), name) : null;
    }

    /** Preset relation types (direct to multiple) need an investee; custom types may leave it out. */
    public Function<T, String> staticStockInvestedCompanyNotNull(String typeProp, String investProp) {
        return data -> {
            String type = text(data, typeProp);
            // Integer.parseInt runs only after an enum code matches the row's type, so an unknown
            // or null type never throws and leaves preset false.
            boolean preset = false;
            for (InvRelaTypeEnum e : InvRelaTypeEnum.values()) {
                preset |= e.getType().equals(type) && Integer.parseInt(e.getType()) <= 5;
            }
            return preset && id(data, investProp) == 0L
                    ? ResManager.loadKDString("被投资单位不能为空或不存在。", "InvShareholdingValidator_6", RES) : null;
        };
    }

    public Function<T, String> entHaveReadwritePerm(String prop, PermissionService perm, Long dimensionId, String name) {
        return data -> {
            long id = id(data, prop);
            // Skipped when the id is 0; otherwise hasWritePerm decides for that dimension and
            // member id.
            return id != 0L && !perm.hasWritePerm(dimensionId, id)
                    ? String.format(ResManager.loadKDString("没有%s的读写权限。", "InvShareholdingValidator_7", RES), name) : null;
        };
    }

    public Function<T, String> entHavePerm(String prop, PermissionService perm, Long dimensionId, String name) {
        return data -> {
            long id = id(data, prop);
            // Like the read-write check, but fails when hasNoPerm reports true for that dimension
            // and member id.
            return id != 0L && perm.hasNoPerm(dimensionId, id)
                    ? String.format(ResManager.loadKDString("没有%s的权限。", "InvShareholdingValidator_8", RES), name) : null;
        };
    }
}
