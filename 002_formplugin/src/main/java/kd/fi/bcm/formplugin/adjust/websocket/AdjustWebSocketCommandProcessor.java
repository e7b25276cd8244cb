package kd.fi.bcm.formplugin.adjust.websocket;

import kd.bos.mvc.SessionManager;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

/**
 * Builds and sends the web socket commands between the pages of an adjustment entry.
 */
public class AdjustWebSocketCommandProcessor {

    /**
     * A command of the message type for the pages of the main page, carrying the given command.
     */
    public static BcmWebSocketCommand createBcmWebSocketCommand(String wsMsgType, String receiveFormId, String sourcePageId,
                                                                String mainPageId, CommandParam param) {
        BcmWebSocketCommand command = new BcmWebSocketCommand(wsMsgType);
        command.addCommandTag(param);
        command.setProperity("receiveFormId", receiveFormId);
        command.setProperity("sourcePageId", sourcePageId);
        // If the main page is not found, the command goes out without a view rather than failing.
        IFormView mainView = SessionManager.getCurrent().getView(mainPageId);
        if (mainView != null) {
            command.setWsView(mainView);
        }
        return command;
    }

    /**
     * Sends the command to the current user's registered pages.
     */
    public static void dealProducerWSOrder(BcmWebSocketCommand command) {
        // The identity is built from the message type and the consumer's account, tenant, receiver
        // and user space. With no live socket for it, the command is dropped without notice.
        if (BcmWebSocketManger.isWSAlive(BcmWebSocketManger.buildWSIdentifytype(command.getWsMsgType(),
                command.getConsumer().getAccountId(), command.getConsumer().getTenantId(),
                command.getConsumer().getReceiver(), command.getConsumer().getUserSpceKey()))) {
            BcmWebSocketManger.sendMsg(command);
        }
    }
}
