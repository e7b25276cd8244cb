package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/**
 * A formula that sends its parameters to another service in a plain form.
 */
public interface IFormatParam {

    /**
     * What the other service is sent as this formula's parameters.
     */
    List<Object> formatParam();
}
