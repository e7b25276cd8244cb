package kd.fi.bcm.business.formula.calculate.innertrade;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.innertrade.GevFormula;
import kd.fi.bcm.business.formula.model.innertrade.LyvFormula;
import kd.fi.bcm.business.formula.model.innertrade.MfFormula;
import kd.fi.bcm.business.formula.model.innertrade.PnFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The intercompany worksheet formulas read on one worksheet row: their last parameter is the row's
 * key, by which the row's data (seller, buyer and merge sides, previous merge row) is found in the
 * context. A formula whose value cannot be read reports its error alone.
 */
public abstract class IntrRowCalculate<T extends IFormula> extends AbstractCalculate<T> {

    @Override
    protected void execCalculate(List<T> formulas) {
        // Each formula is read on its own, so one error does not stop the others.
        for (T f : formulas) {
            try {
                // A failure to get the row key is caught here too and set on that formula.
                f.setValue(value(f.getParamList(), FormulaUtils.getRowKey(f.getParamList())));
            } catch (RuntimeException e) {
                f.setException(e);
            }
        }
    }

    protected abstract Object value(ParamList params, String rowKey);

    @Override
    protected void initFormula() {
    }

    private static String param(ParamList params, int index) {
        // the row key is the last parameter, so the formula's own ones come before it
        if (index >= params.size() - 1) {
            throw new InvalidParamException(String.format("parameter %s is missing", index + 1));
        }
        return params.get(index).toString();
    }

    /** Gev("model@field"): the field's value on that side of the row. */
    public static class GevCalculate extends IntrRowCalculate<GevFormula> {
        @Override
        protected Object value(ParamList params, String rowKey) {
            return FormulaUtils.getFieldValue(_ctx, rowKey, param(params, 0));
        }
    }

    /** Lyv("model@field" or "field"): the field's value in the previous period's merge row, null without one. */
    public static class LyvCalculate extends IntrRowCalculate<LyvFormula> {
        @Override
        protected Object value(ParamList params, String rowKey) {
            String field = param(params, 0);
            Object last = FormulaUtils.getModelData(_ctx, rowKey, FormulaUtils.LAST_MERGE_ROW);
            // The field is the text after the first @, so "model@field" and "field" read the same
            // key.
            return last instanceof IntrRow ? ((IntrRow) last).getData().get(field.substring(field.indexOf('@') + 1)) : null;
        }
    }

    /** Mf(bill type, ..., "seller@field", "buyer@field"): what the seller's base field exceeds the buyer's by on the row. */
    public static class MfCalculate extends IntrRowCalculate<MfFormula> {
        @Override
        protected Object value(ParamList params, String rowKey) {
            // Indexes 2 and 3 are the seller and buyer fields. The row key must follow them, so at
            // least five parameters are needed.
            return num(FormulaUtils.getFieldValue(_ctx, rowKey, param(params, 2)))
                    .subtract(num(FormulaUtils.getFieldValue(_ctx, rowKey, param(params, 3))));
        }

        private static BigDecimal num(Object v) {
            // A null or empty value counts as zero, so seller 100 and buyer empty gives 100.
            return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
        }
    }

    /** Pn(): the month of the context's period (its expmonth). */
    public static class PnCalculate extends IntrRowCalculate<PnFormula> {
        @Override
        protected Object value(ParamList params, String rowKey) {
            // This reads the context's period, not a parameter, so the row key is unused.
            IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(_ctx.getCubeNumber(), _ctx.getPeriod());
            Object month = period == null ? null : period.getProperty("expmonth");
            // A missing period or month fails the formula instead of giving null.
            if (month == null) {
                throw new InvalidParamException(String.format("period %s has no month", _ctx.getPeriod()));
            }
            return new BigDecimal(month.toString());
        }
    }
}
