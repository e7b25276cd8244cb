package kd.fi.bcm.business.formula.util;

import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * Helpers for the intercompany formulas, whose last parameter is the key of the row they run on.
 */
public class FormulaUtils {

    public static final String CONTEXT_DATA = "INTR_FORMULA_CONTEXT_DATA";

    /** The previous period's merge row (an IntrRow) in the data of a row. */
    public static final String LAST_MERGE_ROW = "INTR_FORMULA_LAST_MERGEROW";

    public static String getRowKey(ParamList paramList) {
        // An empty list throws IndexOutOfBoundsException. The key is the last parameter's text
        // with quotes stripped.
        return paramList.get(paramList.size() - 1).toString();
    }

    /** The data of one model (or "model_list" rows) that the given row refers to. */
    @SuppressWarnings("unchecked")
    public static Object getModelData(ICalContext ctx, String rowKey, String model) {
        Map<String, Map<String, Object>> data = ctx.getProperty(CONTEXT_DATA);
        // Missing context data or no entry for the row gives null, not an error.
        Map<String, Object> row = data == null ? null : data.get(rowKey);
        return row == null ? null : row.get(model);
    }

    /** The value of a "model@field" parameter in the given row's data of that model. */
    public static Object getFieldValue(ICalContext ctx, String rowKey, String modelAndField) {
        // There must be exactly one '@'. "a@b@c" throws, and so does "model@", because split drops
        // the trailing empty part. "@field" passes with an empty model name.
        String[] split = modelAndField.split("@");
        if (split.length != 2) {
            throw new InvalidParamException(String.format("parameter %s is not model@field", modelAndField));
        }
        Object row = getModelData(ctx, rowKey, split[0]);
        // Data that is not a map, such as "model_list" rows, gives null.
        return row instanceof Map ? ((Map<?, ?>) row).get(split[1]) : null;
    }
}
