package kd.fi.bcm.common.mq;

import kd.bos.exception.KDBizException;

/** Messages to the message queue; no queue service runs here. */
public class MQCommonPublisher {
    private MQCommonPublisher() {
    }

    public static void publishDataIntegration(String message, boolean isEntryIntegrate, boolean isUseSpecialService) {
        throw new KDBizException("service not available: message queue (data integration)");
    }
}
