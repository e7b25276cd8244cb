/*
 * Base for the invest-sheet function handlers. By default float handling returns the node
 * unchanged and the before-calculation step does nothing, so a subclass must supply only
 * dealFormula and getName. Walks go back through InvestFormulaParseHelper, so nested nodes reach
 * their own handlers recursively. engineExpr pre-evaluates a parameter by walking it and running
 * its text through a per-thread calculation engine. The deprecated token resolver turns
 * placeholders such as $HOLDERORG into values from the line's holder and invest organisations and
 * the entity member tree, using a thread-cached lookup of holder nodes under the current merge
 * organisation.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class AbstractFormulaHandler implements IFormulaHandler {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);
    /**
     * Tokens are compared after upper-casing in walkSpecialExpress, so they match in any case.
     */
    public static final String HOLDERORG = "$HOLDERORG";
    public static final String INVESTORG = "$INVESTORG";
    public static final String INVESTORGEC = "$INVESTORGEC";
    public static final String INVESTORGPC = "$INVESTORGPC";
    public static final String HOLDERORGEC = "$HOLDERORGEC";
    public static final String HOLDERORGPC = "$HOLDERORGPC";
    public static final String COMMONORGEC = "$COMMONORGEC";

    protected AbstractFormulaHandler() {
    }


    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return expr;
    }

    @Override
    public abstract Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f) {

    }

    /**
     * 函数param 尽可能预计算
     *
     * @param ctx
     * @param line
     * @param expr
     * @return
     */
    protected Object engineExpr(InvestFormulaContext ctx, InvCalcLine line, Expression expr) {
        // A string literal is returned as its raw value without walking or evaluation.
        if (expr instanceof StringExpr) {
            return ((StringExpr) expr).getValue();
        }
        // The force-walk flag stays on only while this parameter is walked and evaluated, and is
        // cleared before returning.
        line.setForceWalkPass(true);
        Object val = walkExpress(ctx, expr, line);
        try {

            // One engine per thread is cached under "engineExpr" and built on first use, then
            // reused; it evaluates the text form of the walked expression.
            val = ((FelCalculateEngine) ThreadCache.get("engineExpr", () -> FelCalculateEngine.engine(Value::new)))
                    .calculate(val.toString());

            // calculate can report failure by returning a Throwable; the result then falls back to
            // the text of a second walk of the same expression.
            if (val instanceof Throwable) {
                LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]) + val);
                val = walkExpress(ctx, expr, line).toString();
            }
        } catch (Throwable t) {
            // After a thrown failure val still holds the walked Expression, so the returned Object
            // may be an evaluated value, a String or an Expression.
            LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]), t);
        }
        line.setForceWalkPass(false);
        return val;
    }

    protected Expression parseFormula(String formula) {
        return InvestFormulaParseHelper.parseFormula(formula);
    }


    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, false);
    }

    protected Expression walkFloatExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, true);
    }

    /**
     * isFloatWalk only chooses which helper walk runs; both re-enter the handler dispatch for
     * every nested node.
     */
    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (isFloatWalk) {
            return InvestFormulaParseHelper.walkFloatExpress(ctx, expr, line);
        }
        return InvestFormulaParseHelper.walkExpress(ctx, expr, line);
    }


    /**
     * 获取特殊的表达式
     * 需要查询关联单元格信息时,把line的hasRelativeCell属性置为true
     *
     * @param specialExpress
     * @return
     */
    @Deprecated
    protected String walkSpecialExpress(InvestFormulaContext ctx, String specialExpress, InvCalcLine line) {
        // null and unrecognised tokens come back unchanged; the bare HOLDER, INVESTORG and
        // HOLDEREC spellings are aliases of the $ forms.
        if (specialExpress != null) {
            switch (specialExpress.toUpperCase(Locale.ENGLISH)) {
                case (HOLDERORG):
                case ("HOLDER"):
                    specialExpress = line.getHolder();
                    line.setHasRelativeCell(true);
                    break;
                case (INVESTORG):
                case ("INVESTORG"):
                    specialExpress = line.getInvest();
                    line.setHasRelativeCell(true);
                    break;
                case (INVESTORGEC):
                    // EC takes the currency of the entity member numbered as the line's invest
                    // org; PC takes the currency of that member's parent.
                    specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest()).getCurrency();
                    line.setHasRelativeCell(true);
                    break;
                case (INVESTORGPC):
                    specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest()).getParent().getCurrency();
                    line.setHasRelativeCell(true);
                    break;
                case (HOLDERORGEC):
                case ("HOLDEREC"):
                    // The holder is looked up only below the merge organisation; when none is
                    // found the error message text itself becomes the resolved value.
                    IDNumberTreeNode holderOrg = queryHolderNode(ctx, line.getHolder());
                    if (holderOrg == null) {
                        specialExpress = getSpecialExpress1();
                    } else {
                        specialExpress = holderOrg.getCurrency();
                    }
                    line.setHasRelativeCell(true);
                    break;
                case (HOLDERORGPC):
                    IDNumberTreeNode holderOrgPc = queryHolderNode(ctx, line.getHolder());
                    if (holderOrgPc == null) {
                        specialExpress = getSpecialExpress1();
                    } else {
                        specialExpress = holderOrgPc.getParent().getCurrency();
                    }
                    line.setHasRelativeCell(true);
                    break;
                // Resolves the currency of the nearest common ancestor of the invest and holder
                // organisations. If the common path is just "Entity", the invest org is looked up
                // again below the merge organisation and compared once more. If the path is still
                // only "Entity", an error message is returned.
                case (COMMONORGEC):
                    IDNumberTreeNode holderOrgCommon = queryHolderNode(ctx, line.getHolder());
                    if (holderOrgCommon == null) {
                        // Only the COMMONORGEC failure paths set the parse-error flag; the
                        // HOLDERORGEC and HOLDERORGPC failure paths do not.
                        line.setHasInvParseErr(true);
                        specialExpress = getSpecialExpress1();
                    } else {
                        IDNumberTreeNode investOrg = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getInvestId());
                        String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(), holderOrgCommon.getLongNumber());
                        if ("Entity".equals(theSameParentLongNum)) {
                            investOrg = queryHolderNode(ctx, line.getInvest());
                            if (investOrg == null || IDNumberTreeNode.NotFoundTreeNode == investOrg) {
                                line.setHasInvParseErr(true);
                                // This early return also skips setHasRelativeCell, unlike the
                                // other outcomes of this branch.
                                return getSpecialExpress2();
                            }
                            theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(), holderOrgCommon.getLongNumber());
                        }
                        if ("Entity".equals(theSameParentLongNum)) {
                            line.setHasInvParseErr(true);
                            specialExpress = getSpecialExpress2();
                        } else {
                            // The member number is the part after the last "!", e.g. "Entity!A"
                            // gives "A"; with no "!" the index becomes 0 and the whole string is
                            // used.
                            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(ctx.getModelNum(),
                                    theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1));
                            if (node == null || IDNumberTreeNode.NotFoundTreeNode == node) {
                                line.setHasInvParseErr(true);
                                return getSpecialExpress2();
                            }
                            specialExpress = node.getCurrency();
                        }
                    }
                    line.setHasRelativeCell(true);
                    break;
                default:
                    break;
            }
        }
        return specialExpress;
    }

    @Deprecated
    protected IDNumberTreeNode queryHolderNode(InvestFormulaContext ctx, String number) {
        // Cached per thread by merge-org id and number. The match must lie strictly below the
        // merge organisation, because its long number has to start with the merge org's long
        // number plus "!", and it must pass the access check. The first match wins, and null is
        // returned when none qualifies.
        return (IDNumberTreeNode) ThreadCache.get("queryHolderNode_" + ctx.getMergeOrgId() + "_" + number,
                () -> {
                    List<kd.fi.bcm.common.cache.IDNumberTreeNode> resultList = MemberReader
                            .findEntityMemberByPredicate(ctx.getModelNum(), number,
                                    p -> p.getLongNumber().startsWith(ctx.queryMergeOrg().getLongNumber() + "!")
                                            && InvestServiceHelper.checkOrgAccessFromPath(ctx.getModelId(),
                                                                                          ctx.getScenarioId(),
                                                                                          ctx.getFyId(),
                                                                                          ctx.getPeriodId(),
                                                                                          ctx.getMergeOrgId(),
                                                                                          p.getId()));
                    return resultList.isEmpty() ? null : resultList.get(0);
                });
    }

    protected String handelParam(Object p) {
        return InvestFormulaParseHelper.handelParam(p);
    }

    /**
     * Blankness is judged after trimming and quote removal, so "\"\"" counts as blank.
     */
    protected boolean isBlank(Object param) {
        String temp = handelParam(param);
        return StringUtils.isBlank(temp);
    }

    @Deprecated
    private String getSpecialExpress2() {
        return ResManager
                .loadKDString("无法找到共同父级", "AbstractFormulaHandler_2", "fi-bcm-business", new Object[0]);
    }

    @Deprecated
    private String getSpecialExpress1() {
        return ResManager.loadKDString(
                "投资公司为外部往来组织或者当前合并节点下找不到可用投资公司,请检查是否存在或者是否参与合并",
                "AbstractFormulaHandler_3",
                "fi-bcm-business",
                new Object[0]);
    }

    /**
     * This name is the registry key used by InvestFormulaParseHelper for dispatch.
     */
    public abstract String getName();


}
