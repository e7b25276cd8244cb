/*
 * Base for formula calculators that share the context and the batch set by initEvn. initEvn must
 * run before calculate, because calculate reads both fields. The context may be null, and both
 * calculate and getFelEngine allow for that.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Runs a calculator: {@link #initFormula()} first (it may mark formulas as failed), then
 * {@link #execCalculate(List)} with the formulas that have no error and pass the context's check.
 */
public abstract class AbstractCalculate<T extends IFormula> implements ICalculateHandle<T> {

    protected ICalContext _ctx;

    protected List<T> originalFormulas;

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(Boolean.TRUE, getClass());

    @Override
    public void initEvn(ICalContext ctx, List<T> formulaList) {
        this._ctx = ctx;
        this.originalFormulas = formulaList;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void calculate() {
        initFormula();
        // With no context or no check handle, only the formulas' own errors filter the batch. The
        // cast assumes the handle tests IFormula values.
        Predicate<IFormula> check = _ctx == null ? null : (Predicate<IFormula>) _ctx.getCheckFormulaHandle();
        execCalculate(originalFormulas.stream()
                .filter(f -> !f.hasException() && (check == null || check.test(f)))
                .collect(Collectors.toList()));
    }

    /**
     * Uses the engine of the context's calculation service. Without a context or a service, it
     * returns a new engine with no resolver, in which every name evaluates to null.
     */
    protected FelCalculateEngine getFelEngine() {
        CalculateService service = _ctx == null ? null : _ctx.getCalculateService();
        return service != null ? service.getCalculateEngine() : FelCalculateEngine.engine(null);
    }

    protected abstract void execCalculate(List<T> formulas);

    protected abstract void initFormula();
}
