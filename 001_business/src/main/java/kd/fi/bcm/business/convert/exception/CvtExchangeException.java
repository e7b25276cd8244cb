package kd.fi.bcm.business.convert.exception;

import kd.bos.exception.KDBizException;

/**
 * Exchange rates needed by a conversion are missing or wrong.
 */
public class CvtExchangeException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * ConvertServiceHelper.convert catches this, reports its message and saves nothing.
     */
    public CvtExchangeException(String message) {
        super(message);
    }
}
