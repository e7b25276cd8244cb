package kd.fi.bcm.business.convert.convertor.calculate;

/**
 * Stands between a convertor and its engine, so a convertor can change how expressions are
 * evaluated.
 */
public abstract class CalculateEngineProxy {

    /**
     * Set once at construction. Subclasses may evaluate through it or in its place.
     */
    protected final CalculateEngine engine;

    protected CalculateEngineProxy(CalculateEngine engine) {
        this.engine = engine;
    }

    public abstract Object calculate(String express);
}
