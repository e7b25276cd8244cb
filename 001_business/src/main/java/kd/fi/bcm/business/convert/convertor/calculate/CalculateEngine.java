package kd.fi.bcm.business.convert.convertor.calculate;

import java.util.function.Function;

import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;

/**
 * Evaluates conversion formulas; factor names are read through the given lookup.
 */
public class CalculateEngine {

    private final FelCalculateEngine fel;

    /**
     * Engines are built only through engine(...). Each one wraps its own FelCalculateEngine over
     * the lookup.
     */
    private CalculateEngine(Function<String, Object> lookup) {
        this.fel = FelCalculateEngine.engine(lookup);
    }

    public static CalculateEngine engine(Function<String, Object> lookup) {
        return new CalculateEngine(lookup);
    }

    /** The value, or the error met, of an expression. */
    public Object calculate(String express) {
        return fel.calculate(express);
    }
}
