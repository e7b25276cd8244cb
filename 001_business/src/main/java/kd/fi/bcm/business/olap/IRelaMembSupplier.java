package kd.fi.bcm.business.olap;

/**
 * Supplies the members relative members (such as LastPeriod) are resolved against: the model and
 * the current scenario and period.
 */
public interface IRelaMembSupplier<S, P> {

    /**
     * The model the current scenario and period belong to, given by number.
     */
    String getModelNumber();

    S getCurrentScenario();

    P getCurrentPeriod();
}
