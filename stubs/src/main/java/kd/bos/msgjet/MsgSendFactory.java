// Stand-in for the host platform's kd.bos.msgjet.MsgSendFactory: the push-message sender; with no connected clients in-process, sends are logged.
package kd.bos.msgjet;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MsgSendFactory {
    private static final Sender SENDER = new Sender();

    public static Sender getSender() {
        return SENDER;
    }

    public static class Sender {
        private static final Log LOG = LogFactory.getLog(Sender.class);

        public void send(String identifyType, Object message) {
            LOG.info("push message to " + identifyType + ": " + message);
        }
    }
}
