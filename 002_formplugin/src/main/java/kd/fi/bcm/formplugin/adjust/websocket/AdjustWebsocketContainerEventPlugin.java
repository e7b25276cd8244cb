/*
 * Hosts the adjustment-scheme page that sits beside a main report page in split-screen mode. On
 * creation it shows the scheme's number and name in a label, links the split-screen and main page
 * ids, and embeds the bcm_adjustoffset_bottom form in the flexpanelap panel. Toolbar clicks either
 * dispatch an add-entry WebSocket command or close the view. Before closing, the view asks the
 * main page's RptAdjustOffsetTemplatePlugin whether report data is still pending, and if so it
 * asks the user whether to generate entries first.
 */
package kd.fi.bcm.formplugin.adjust.websocket;

import java.util.EventObject;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.websocket.IAdjustSpiltScrean;
import kd.fi.bcm.formplugin.websocket.WebsocketCustomEventPlugin;

/**
 * 调整方案目标页签容器联动插件
 */
public class AdjustWebsocketContainerEventPlugin extends WebsocketCustomEventPlugin implements IAdjustSpiltScrean {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering toolbarap routes its button clicks to itemClick below.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setTitle();
        // The page relation is set before getMainPageId is read further down in this method.
        setPageRelation((String) getFormCustomParam("spiltscrean_pageId"), (String) getFormCustomParam("mainview_pageId"));
        //调整方案底层右侧录入，注意这个父页面和当前页面设置是一样
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_adjustoffset_bottom");
        // The embedded form reuses the main page id as its own page id, as the comment above
        // notes.
        formShowParameter.setPageId(getMainPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        // Copies every custom parameter, so the embedded form gets the same number, name and page
        // ids this view received.
        formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        getView().showForm(formShowParameter);
    }

    private void setTitle() {
        Label label = this.getControl("labelap");
        // For number A01 and name Cash, the label reads 编码|A01 ； 名称|Cash.
        label.setText(new StringJoiner(" ； ").add(
                ResManager.loadKDString("编码|", "AdjustWebsocketContainerEventPlugin_1", "fi-bcm-formplugin", new Object[0]).concat((String) this.getFormCustomParam("number")))
                .add(ResManager.loadKDString("名称|", "AdjustWebsocketContainerEventPlugin_2", "fi-bcm-formplugin", new Object[0])
                        .concat((String) this.getFormCustomParam("name"))).toString());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_addentry":
                disPatchAddEntryCommand();
                break;
             case "btn_close":
                // The main report view is looked up in the current session by the main page id.
                IFormView mainView = SessionManager.getCurrent().getView(getMainPageId());
                FormViewPluginProxy proxy = mainView.getService(FormViewPluginProxy.class);
                // Only the first plugin of type RptAdjustOffsetTemplatePlugin on the main view is
                // checked.
                Optional<IFormPlugin> pluginOp=  proxy.getPlugIns().stream().filter(plugin -> plugin instanceof RptAdjustOffsetTemplatePlugin).findFirst();
                if (pluginOp.isPresent()){
                    RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin)pluginOp.get();
                    //检查一下父页面
                    if (plugin.needUpdateListToMainPage()){
                        getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "AdjustWebsocketContainerEventPlugin_3", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("addEntry_comfirm", this));
                        return;
                    }
                }
                 // Reached when no matching plugin exists or nothing needs to be pushed back to
                 // the main page.
                 getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("addEntry_comfirm".equals(callBackId)){
            // Yes generates entries before closing, while No closes without generating any.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                //生成分录
                disPatchAddEntryCommand();
            }
            getView().close();
        }
    }

    private void disPatchAddEntryCommand() {
        // 发起添加分录
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
        // Both page-id arguments are the main page id, so the command is addressed within the main
        // page's space.
        BcmWebSocketCommand webSocketOrder = AdjustWebSocketCommandProcessor.createBcmWebSocketCommand("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom",  this.getMainPageId(), this.getMainPageId(), com);
        AdjustWebSocketCommandProcessor.dealProducerWSOrder(webSocketOrder);
        // After the processor handles the command, this plugin also consumes the same command
        // itself.
        consumerBcmWebSocketCommand(webSocketOrder);
    }

    @Override
    protected String getApplyWSMsgType() {
        // Marks WebSocket messages from this plugin with the bottom form's type.
        return "bcm_adjustoffset_bottom";
    }

    @Override
    protected String getUserSpceKey() {
        // The user space key is the main page id, so messages are grouped per main page.
        return this.getMainPageId();
    }

    @Override
    public boolean isSpiltScreanModel() {
        // Split-screen mode is on only when a split-screen page id is present.
        return StringUtils.isNotEmpty(getSpiltScreanPageId());
    }
}
