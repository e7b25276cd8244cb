/*
 * Edits one disclosure config item whose JSON value holds two prompt settings, keyed by the
 * numbers of GPTPromptEnum.Text and GPTPromptEnum.Module. Opening the form loads the item by the
 * modelId and paramNumber custom params and locks number, name and description. It then fills the
 * two prompt fields from configtext when that text is not empty. Save writes both trimmed fields
 * back as JSON with an empty plain config value, returns the success flag to the parent and
 * closes. Save is disabled for users without admin models for "fidm".
 */
package kd.fi.bcm.formplugin.disclosure.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.fi.bcm.business.disclosure.enums.GPTPromptEnum;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DMConfigEditFIDM04Plugin extends AbstractBaseBasicPlugIn {

    private static final String BTNSAVE = "btnsave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNSAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(this.getCustomModelId(), this.geCustomtNumber());
        if (item != null){
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("description", item.get("description").toString());
            this.getView().setEnable(Boolean.FALSE, new String[]{"name", "number", "description"});

            String configtext = item.get("configtext").toString();
            // With empty configtext both prompt fields stay blank; unlike the connection editor
            // there is no default JSON.
            if (!StringUtil.isEmptyString(configtext)){
                JSONObject jsonObject = JSON.parseObject(configtext);
                // Each enum number serves as both the model field key and the JSON key, so save()
                // can write back exactly what was read.
                this.getModel().setValue(GPTPromptEnum.Text.getNumber(), jsonObject.getString(GPTPromptEnum.Text.getNumber()));
                this.getModel().setValue(GPTPromptEnum.Module.getNumber(), jsonObject.getString(GPTPromptEnum.Module.getNumber()));
            }
        }

        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        if(modelIds == null || modelIds.size() == 0) {
            // Only the button is disabled here; the loaded prompts remain readable.
            this.getView().setEnable(Boolean.FALSE, new String[]{BTNSAVE});
        }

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
        // The new configtext holds just these two keys and replaces the stored text as a whole.
        JSONObject jsonObject = JSON.parseObject("{}");
        jsonObject.put(GPTPromptEnum.Text.getNumber(), this.getValue(GPTPromptEnum.Text.getNumber()).toString().trim());
        jsonObject.put(GPTPromptEnum.Module.getNumber(), this.getValue(GPTPromptEnum.Module.getNumber()).toString().trim());

        // The config argument is empty because the prompts live only in the JSON text.
        boolean is_sucess = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), "", jsonObject.toJSONString());
        this.getView().returnDataToParent(is_sucess);
        this.getView().close();
    }

    private Long getCustomModelId(){
        // LongUtil.toLong converts the modelId custom param into the id used for both lookup and
        // save.
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber(){
        return (String) this.getFormCustomParam("paramNumber");
    }

}
