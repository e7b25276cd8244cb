package kd.fi.bcm.business.bizstatus.access;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

/**
 * Hands out the status check of a status kind.
 */
public class BizStatusAccessFactory {

    /** Status kinds. */
    public enum StatusCodeEnum {
        PCControl(1),
        ExtBizControl(2);

        private final int code;

        StatusCodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** The check of a kind, or null when no check of that kind is installed. */
    public static AbstractBizStatusAccess getAccess(int statusCode, BizStatusContext ctx) {
        // Only PCControl has a check; ExtBizControl and unknown codes give null, which
        // BizStatusServer skips.
        return statusCode == StatusCodeEnum.PCControl.getCode() ? new ConversionPCControlBizAccess(ctx) : null;
    }
}
