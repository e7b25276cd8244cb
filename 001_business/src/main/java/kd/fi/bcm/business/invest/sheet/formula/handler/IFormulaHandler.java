package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Handlers for one function kind: one path for float rows, one for normal rows, and a hook run on
 * the formula before calculation.
 */
public interface IFormulaHandler {

    /**
     * 处理浮动表达式
     *
     * @param ctx
     * @param expr
     * @param line
     * @return expr
     */
    Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);

    /**
     * 处理表达式
     *
     * @param ctx
     * @param expr
     * @param line
     * @return expr
     */
    Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);

    /**
     * 公式处理
     *
     * @param _ctx
     * @param f
     */
    void dealBeforeCalFormula(ICalContext _ctx, IFormula f);
}
