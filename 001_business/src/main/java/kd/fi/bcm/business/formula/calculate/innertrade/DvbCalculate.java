/*
 * Allocates a value from one extended model in proportion to another model's share of its
 * detail-list total. Each of the first two parameters has the form model@dim. The first gives d
 * from the current row of its model. The second gives e from the current row of its model and the
 * sum of that column over the model's "_list" rows. For example, d=100, e=30 and a list total of
 * 120 give 100 × 0.25 = 25.0000000000.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.DvbFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.util.FormulaUtils;

/**
 * 按第二个参数在明细行合计中的占比分摊第一个参数的值
 */
public class DvbCalculate extends AbstractCalculate<DvbFormula>{
    @Override
    protected void execCalculate(List<DvbFormula> formulas) {
        formulas.forEach(formula -> {
            ParamList paramList = formula.getParamList();
            String paramItem = paramList.get(0).toString();
            // A parameter without "@" leaves split with one element, and reading index 1 then
            // throws.
            String[] split = paramItem.split("@");
            String extModel = split[0];
            String extDim = split[1];
            String rowKey = FormulaUtils.getRowKey(paramList);
            Map<String,Object> intrRow = (Map<String, Object>) FormulaUtils.getModelData(_ctx, rowKey, extModel);

            String paramItem2 = paramList.get(1).toString();
            String[] split2 = paramItem2.split("@");
            String extModel2 = split2[0];
            String extDim2 = split2[1];
            Map<String,Object> intrRow2 = (Map<String, Object>) FormulaUtils.getModelData(_ctx, rowKey, extModel2);
            List<Map<String,Object>>rowList = (List<Map<String,Object>>) FormulaUtils.getModelData(_ctx, rowKey, extModel2+"_list");

            BigDecimal dValue = (BigDecimal) intrRow.get(extDim);
            BigDecimal eValue = (BigDecimal) intrRow2.get(extDim2);
            // Missing e values, in the current row and in each list row, count as zero.
            eValue = eValue == null ? BigDecimal.ZERO:eValue;

            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String,Object> rowMap:rowList) {
                BigDecimal v = (BigDecimal) rowMap.get(extDim2);
                v = v == null ? BigDecimal.ZERO : v;
                sum = sum.add(v);
            }

            BigDecimal result;
            // When d is absent, e is returned unchanged, even if the list total is zero.
            if (dValue == null) {
                result = eValue;
            } else if (sum.signum() == 0) {
                // With no total to compute the ratio against, nothing is allocated.
                result = BigDecimal.ZERO;
            } else {
                // The ratio is kept at 15 decimal places and the product at 10, both rounded
                // HALF_DOWN.
                result = dValue.multiply(eValue.divide(sum, 15, RoundingMode.HALF_DOWN)).setScale(10,RoundingMode.HALF_DOWN);
            }
            formula.fillBack(result);
        });
    }

    @Override
    protected void initFormula() {

    }
}
