package kd.fi.bcm.business.formula.calculate.refrence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * The formulas of one expression, in levels: a formula nested in another's parameter sits one
 * level deeper and is handed out first. A level that refers to a cell whose own expression is not
 * computed yet waits. The queue's value is its expression evaluated once every level is done.
 */
public class CalcQueue {

    private final ExpressStatus status;
    private final ICalContext ctx;
    private final List<List<IFormula>> levels = new ArrayList<>();
    private int currentLevel;
    private boolean hasCalc;
    private Exception cycleRefrenceCalcException;

    public CalcQueue(ExpressStatus status, List<IFormula> formulas, ICalContext ctx) {
        this.status = status;
        this.ctx = ctx;
        // Nested formulas must come before their users in the list, as the parser adds them. A
        // formula not seen yet counts as depth 0.
        Map<IFormula, Integer> depth = new HashMap<>();
        TreeMap<Integer, List<IFormula>> byDepth = new TreeMap<>();
        for (IFormula f : formulas) {
            int d = 0;
            for (ParamItem p : f.getParamList()) {
                if (p.getParam() instanceof IFormula) {
                    // A formula is one deeper than its deepest nested formula. In ROUND(V(...)), V
                    // has depth 0 and ROUND has depth 1.
                    d = Math.max(d, depth.getOrDefault(p.getParam(), 0) + 1);
                    continue;
                }
                // a formula nested in an expression parameter, e.g. ROUND(V(...)/3,1), is named there by its UUID
                for (Map.Entry<IFormula, Integer> inner : depth.entrySet()) {
                    // A nested formula's UUID found anywhere in the parameter's text counts as a
                    // use.
                    if (String.valueOf(p.getParam()).contains(inner.getKey().getUUID())) {
                        d = Math.max(d, inner.getValue() + 1);
                    }
                }
            }
            depth.put(f, d);
            byDepth.computeIfAbsent(d, k -> new ArrayList<>()).add(f);
        }
        // levels[0] holds the highest depth and the last entry holds depth 0. For ROUND(V(...))
        // that is [[ROUND],[V]], with currentLevel 1.
        levels.addAll(byDepth.descendingMap().values());
        currentLevel = levels.size() - 1;
    }

    /** Deepest level first; null when nothing is left or the next level waits on another cell. */
    public List<IFormula> getNextCalcFormulas() {
        if (currentLevel < 0) {
            return null;
        }
        List<IFormula> next = levels.get(currentLevel);
        CalculateService service = ctx == null ? null : ctx.getCalculateService();
        for (IFormula f : next) {
            if (f instanceof ReferenceFormula && service != null) {
                Object ref = service.getResultMap().get(((ReferenceFormula) f).getCell());
                // Only another queue not yet computed blocks. A reference to this queue, or to a
                // plain value, does not.
                if (ref instanceof CalcQueue && ref != this && !((CalcQueue) ref).hasCalc) {
                    return null;
                }
            }
        }
        // The level is used up only when it is handed out, so a waiting level is offered again on
        // the next call.
        currentLevel--;
        return next;
    }

    /** Index of the level handed out next, counted from the outermost; -1 once all are out. */
    public int getCurrentCalcLevel() {
        return currentLevel;
    }

    public void setHasCalc(boolean hasCalc) {
        this.hasCalc = hasCalc;
    }

    public void setCycleRefrenceCalcException(Exception e) {
        this.cycleRefrenceCalcException = e;
        // The expression status gets the error as well.
        status.setException(e);
    }

    public Object getValue() {
        // A cycle error is returned as the value, not thrown.
        if (cycleRefrenceCalcException != null) {
            return cycleRefrenceCalcException;
        }
        // Nothing is evaluated until setHasCalc(true).
        if (!hasCalc || ctx == null || ctx.getCalculateService() == null) {
            return null;
        }
        return ctx.getCalculateService().evalExpress(status);
    }
}
