/*
 * Rewrites the formula text of each formula field in a merge context, then groups the fields for
 * evaluation. Each formula is parsed into an expression tree, and walkExpress visits it children
 * first. The callback in handleFormula sends function calls to handleEsp or handleIntrFun, which
 * edit the call's parameter list in place, and the printed tree replaces the field's formula.
 * handleEsp fills the scenario, year and period arguments from the context's parameters, while
 * handleIntrFun appends a row-key marker.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 内部交易修改Esp参数
 */
public class IntrCalculateFormulaHelper {

    /**
     * Codes of the functions that get the row-key marker; handleFormula compares them
     * case-insensitively by streaming the set, which a plain contains would not do.
     */
    private static final Set<String>  INTR_FORMULA = Sets.newHashSet( FormulaEnum.Gev.getCode(), FormulaEnum.Lyv.getCode(),
            FormulaEnum.Dvb.getCode(),FormulaEnum.Pn.getCode(), FormulaEnum.Mf.getCode());

    // 处理公式
    public static Map<Integer, List<IntrField>> handleFormula(IntrMergeContext ctx) throws Exception {
        // Fields are changed in place on the context's list, so the grouped map returned below
        // holds these same, already rewritten objects.
        for (IntrField field : ctx.getFormulaFieldList()) {
            // The callback runs after a call's arguments were rewritten, so a function nested
            // inside another function's argument is handled before its parent.
            Expression expression = walkExpress(ExcelFormulaPaserHelper.parse(field.getFormula()), fun -> {
                if (fun instanceof FunctionExpr){
                    String funcName =((FunctionExpr)fun).getFuncionName();
                    if(FormulaEnum.Esp.getCode().equalsIgnoreCase(funcName)){
                        fun = handleEsp((FunctionExpr)fun,ctx);
                    }else if(INTR_FORMULA.stream().anyMatch(e-> e.equalsIgnoreCase(funcName))){
                        fun = handleIntrFun((FunctionExpr)fun);
                    }
                }
                return fun;
            });
            // The stored formula is the toString of the edited tree, so the saved text is whatever
            // the expression classes print.
            field.setFormula(expression.toString());
        }

        // 按公式运算顺序分组 并保持进入集合是按照运算顺序
        return ctx.getFormulaFieldList().stream().collect(Collectors
                .groupingBy(IntrField::getFormulaSeq, () -> new TreeMap<>(Comparator.naturalOrder()),
                        Collectors.toList()));
    }

    /**
     * @Description 递归抽象树所有节点
     * @param expr 解析后的表达式
     * @param fDeal 执行回调
     */
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
        // Binary and unary nodes are never passed to fDeal; only their operands are rebuilt and
        // put back through the setters.
        if (expr instanceof BinaryOperationExpr) {
            ((BinaryOperationExpr) expr).setLeft(walkExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
            ((BinaryOperationExpr) expr).setRight(walkExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
        }
        else if (expr instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) expr).setOperand(walkExpress(((UnaryOperationExpr) expr).getOperand(), fDeal));
        }
        else {
            if (expr instanceof FunctionExpr) {
                // 遍历公式参数
                List<Object> params = ((FunctionExpr) expr).getParameters();
                // Arguments that are not Expression objects are kept unchanged; each Expression
                // argument is replaced by what the recursive walk returns for it.
                for (int i = 0; i < params.size(); i++) {
                    Object childExpr = params.get(i);
                    if (childExpr instanceof Expression) {
                        params.set(i, walkExpress((Expression) childExpr, fDeal));
                    }
                }
            }
            // fDeal may return a different node, and the caller stores the return value in the
            // parent's slot, so swapping a node needs nothing more.
            expr = fDeal.apply(expr);// 执行回调
        }
        return expr;
    }

    /**
     * @Description 内部交易相关公式添加行key参数
     */
    private static Expression handleIntrFun(FunctionExpr fun) {
        // The marker is appended to the list from getParameters, so it is always last; running
        // this twice on one call adds it twice.
        List<Object> paramList = fun.getParameters();
        paramList.add(new StringExpr("####ROW_KEY####"));
        fun.setParameters(paramList);
        return fun;
    }

    /**
     * @Description 模板中的公式存在默认占位的情况，需要替换对应参数为真实值
     */
    private static Expression handleEsp(FunctionExpr fun,IntrMergeContext ctx) {
        // Positions 2 to 6 are read or written, so the call must carry at least seven parameters.
        List<Object> paramList = fun.getParameters();
        // 校验场景，没值的话设置为当前场景
        if (StringUtils.isBlank(handelParam(paramList.get(2)))) {
            paramList.set(2, new StringExpr(ctx.getParam().getScenario().p2));
        }
        // 设置股东占比，投资比例辅助属性标识位，后面写特殊公式解析时用
        paramList.set(5, new StringExpr("####SHAREHOLDER####"));
        paramList.set(6, new StringExpr("####INVEST####"));

        // 校验年份 没值或者是当前年份 ，设置为当年
        String fyNum = handelParam(paramList.get(3));
        String periodNum = handelParam(paramList.get(4));
        if ("CurrentYear".equals(fyNum) || StringUtils.isBlank(fyNum)) {
            paramList.set(3, new StringExpr(ctx.getParam().getYear().p2));
        }

        // 校验期间 ，没值或者是当前期间，设置为当前期间
        if ("CurrentPeriod".equals(periodNum) || StringUtils.isBlank(periodNum)) {
            paramList.set(4, new StringExpr(ctx.getParam().getPeriod().p2));
        }

        // 校验年份和期间对应关系
        if ("LastYear".equals(fyNum) || "LastPeriod".equals(periodNum)) {
            // Either marker replaces both year and period, overriding the fills above. Example:
            // year LastYear with a blank period first gets the current period, then
            // cvtPeriodAndYear receives LastYear and the blank text, and its two ids are turned
            // back into member numbers.
            Tuple<Long, Long> yearAndPeriod = InvElimGenerateService.cvtPeriodAndYear(ctx.getParam().getModel().p1, ctx.getParam().getScenario().p1,
                    ctx.getParam().getYear().p1, ctx.getParam().getPeriod().p1, fyNum, periodNum);
            paramList.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getParam().getModel().p1, yearAndPeriod.item1).getNumber()));
            paramList.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getParam().getModel().p1, yearAndPeriod.item2).getNumber()));
        }
        fun.setParameters(paramList);
        return fun;
    }

    protected static String handelParam(Object p) {
        // Null gives an empty string; otherwise the text is trimmed before the quotes are removed,
        // so spaces inside quotes survive, while a quoted CurrentYear compares equal to
        // CurrentYear.
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }
}
