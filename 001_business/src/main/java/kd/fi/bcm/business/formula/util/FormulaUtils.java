package kd.fi.bcm.business.formula.util;

import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * Helpers for the intercompany formulas, whose last parameter is the key of the row they run on.
 */
public class FormulaUtils {

    public static final String CONTEXT_DATA = "INTR_FORMULA_CONTEXT_DATA";

    public static String getRowKey(ParamList paramList) {
        return paramList.get(paramList.size() - 1).toString();
    }

    /** The data of one model (or "model_list" rows) that the given row refers to. */
    @SuppressWarnings("unchecked")
    public static Object getModelData(ICalContext ctx, String rowKey, String model) {
        Map<String, Map<String, Object>> data = ctx.getProperty(CONTEXT_DATA);
        Map<String, Object> row = data == null ? null : data.get(rowKey);
        return row == null ? null : row.get(model);
    }
}
