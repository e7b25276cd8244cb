/*
 * Edits one disclosure config item whose value is chosen from a combo list instead of typed as
 * JSON. Opening the form first fills the combo with options for the parameter number passed in,
 * then loads the item and sets its stored config value. It locks number, name and description and
 * hides the model and configtext fields. Save requires a selection and stores it as the plain
 * config value with empty configtext. It then returns the success flag to the parent and closes.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

public class DMConfigEditPlugin extends AbstractBaseBasicPlugIn {

    private static final String BTNSAVE = "btnsave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNSAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The options are loaded before the stored config value is set below, so that value can
        // match one of the listed items.
        this.resetConfigComItems(this.geCustomtNumber());

        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(this.getCustomModelId(), this.geCustomtNumber());
        if (item != null){
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("config", item.get("config").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(Boolean.FALSE, new String[]{"name", "number", "description"});
            // Items edited here keep a plain value, so the JSON-related fields are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"model", "configtext"});
        }

        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        if(modelIds == null || modelIds.size() == 0) {
            // Users with no admin models for "fidm" can view the selection but cannot save it.
            this.getView().setEnable(Boolean.FALSE, new String[]{BTNSAVE});
        }
    }

    private void resetConfigComItems(String number){
        // The cast assumes the "config" control is a ComboEdit.
        ComboEdit comboEdit = (ComboEdit) this.getControl("config");

        // Options are fetched per parameter number, so each item offers its own list.
        List<ComboItem> items = DMConfigServiceHelper.getConfigItem(number);
        comboEdit.setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNSAVE.equals(key)) {
            save();
        }
    }

    private void save(){
        Object configVal = this.getModel().getValue("config");
        // With no selection, the thrown KDBizException stops the save and shows the message;
        // nothing is written and the dialog stays open.
        if (configVal == null){
            throw new KDBizException(ResManager.loadKDString("请选择参数值", "DMConfigEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        // configtext is passed empty because this item's value is only the selected option.
        boolean is_sucess = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), configVal.toString(), "");
        this.getView().returnDataToParent(is_sucess);
        this.getView().close();
    }

    private Long getCustomModelId(){
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber(){
        // The same paramNumber selects the combo options, the item to load and the record to save.
        return (String) this.getFormCustomParam("paramNumber");
    }

}
