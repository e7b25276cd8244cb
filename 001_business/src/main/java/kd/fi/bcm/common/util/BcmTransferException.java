package kd.fi.bcm.common.util;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** An error of one step of a merge run, handed on to the run's log. */
public class BcmTransferException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public BcmTransferException(String message) {
        super(message);
    }

    public BcmTransferException(String message, Throwable cause) {
        super(cause, new ErrorCode("", message));
    }
}
