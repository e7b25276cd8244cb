package kd.fi.bcm.business.formula.calculate;

/**
 * Values of formulas already computed, by formula code, for formulas nested in others.
 */
public interface INestDataProvider {

    /**
     * The key is a formula code, as in the calculation service's result map.
     */
    Object get(String key);
}
