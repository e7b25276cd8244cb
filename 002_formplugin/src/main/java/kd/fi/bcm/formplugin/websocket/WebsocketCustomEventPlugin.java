package kd.fi.bcm.formplugin.websocket;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

/**
 * Base of pages that talk to other pages over the web socket: the page registers under its
 * message type and user space while open; commands that reach it (as custom event "websocket")
 * are handed to the page of the command's target form, which runs them as a custom event named
 * by the command.
 */
public abstract class WebsocketCustomEventPlugin extends AbstractBaseFormPlugin {

    private static final String MAIN_PAGE = "ws_mainPageId";
    private static final String SPILT_PAGE = "ws_spiltScreanPageId";
    private static final String WS_EVENT = "websocket";
    private static final String WS_IDENTIFY = "ws_identifyType";

    protected abstract String getApplyWSMsgType();

    protected abstract String getUserSpceKey();

    /**
     * Registers once the subclass has set up the page (and its relation to the main page).
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String identifyType = identifyType();
        getPageCache().put(WS_IDENTIFY, identifyType);
        BcmWebSocketManger.registerWebSocket(identifyType);
    }

    @Override
    public void pageRelease(EventObject e) {
        String identifyType = getPageCache().get(WS_IDENTIFY);
        if (StringUtils.isNotEmpty(identifyType)) {
            BcmWebSocketManger.unRegisterWebSocket(identifyType);
        }
        super.pageRelease(e);
    }

    private String identifyType() {
        BcmWebSocketCommand probe = new BcmWebSocketCommand(getApplyWSMsgType());
        return BcmWebSocketManger.buildWSIdentifytype(probe.getWsMsgType(), probe.getConsumer().getAccountId(),
                probe.getConsumer().getTenantId(), probe.getConsumer().getReceiver(), getUserSpceKey());
    }

    protected void setPageRelation(String spiltScreanPageId, String mainPageId) {
        if (StringUtils.isNotEmpty(spiltScreanPageId)) {
            getPageCache().put(SPILT_PAGE, spiltScreanPageId);
        }
        if (StringUtils.isNotEmpty(mainPageId)) {
            getPageCache().put(MAIN_PAGE, mainPageId);
        }
    }

    /**
     * The page the interaction belongs to; this page when no other was set.
     */
    protected String getMainPageId() {
        String id = getPageCache().get(MAIN_PAGE);
        return StringUtils.isEmpty(id) ? getView().getPageId() : id;
    }

    protected String getSpiltScreanPageId() {
        return getPageCache().get(SPILT_PAGE);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (WS_EVENT.equals(e.getEventName())) {
            BcmWebSocketCommand command = BcmWebSocketCommand.deSerializedBytes(e.getEventArgs());
            if (command != null) {
                consumerBcmWebSocketCommand(command);
            }
        }
    }

    /**
     * Hands each command of the message in turn to the main page: it is put in the page cache
     * ("ws_command") and run there as the custom event named by the command.
     */
    protected void consumerBcmWebSocketCommand(BcmWebSocketCommand command) {
        IFormView mainView = SessionManager.getCurrent().getView(getMainPageId());
        for (Object tag : command.getCommandList()) {
            if (!(tag instanceof CommandParam) || mainView == null) {
                continue;
            }
            String serialized = ObjectSerialUtil.toByteSerialized((CommandParam) tag);
            mainView.getPageCache().put("ws_command", serialized);
            CustomEventArgs event = new CustomEventArgs(mainView, ((CommandParam) tag).getCommand(), serialized);
            mainView.getService(FormViewPluginProxy.class).getPlugIns().forEach(plugin -> plugin.customEvent(event));
        }
    }
}
