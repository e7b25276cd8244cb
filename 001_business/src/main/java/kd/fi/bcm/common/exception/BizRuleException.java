package kd.fi.bcm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** An error in a business rule (script) that is reported to the user. */
public class BizRuleException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public BizRuleException(String message) {
        super(message);
    }

    public BizRuleException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
