package kd.fi.bcm.business.formula.calculate;

/**
 * Values the expression engine reads for names that are not formulas (e.g. cell references).
 */
public interface IExternalDataProvider {

    /**
     * Check containsKey when a stored null must differ from a missing key.
     */
    Object get(String key);

    boolean containsKey(String key);
}
