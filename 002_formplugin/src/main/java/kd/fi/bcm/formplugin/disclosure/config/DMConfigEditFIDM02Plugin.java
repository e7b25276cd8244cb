/*
 * Runs an edit dialog for one disclosure config item whose value is a JSON object with the keys
 * domain, appid and appsecrect. When the form opens, it loads the item by the model id and
 * parameter number passed in as custom form params. It shows number, name and description as
 * read-only fields and spreads the stored configtext JSON over three editable fields. Save packs
 * the three trimmed fields back into JSON, stores it, passes the success flag to the parent view
 * and closes the dialog.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DMConfigEditFIDM02Plugin extends AbstractBaseBasicPlugIn {

    private static final String BTNSAVE = "btnsave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the save button here is what routes its clicks into click(); without it
        // save() is never reached.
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
            // The identity fields come from the stored item and are locked, so only the connection
            // settings can change.
            this.getView().setEnable(Boolean.FALSE, new String[]{"name", "number", "description"});

            String configtext = item.get("configtext").toString();
            // fall back to the default online office domain with empty credentials
            if (StringUtil.isEmptyString(configtext)){
                configtext = "{\"appsecrect\":\"\",\"domain\":\"https://wwo.wps.cn/office/\",\"appid\":\"\"}";
            }
            // getString returns null for a missing key, so stored JSON that lacks appid leaves
            // that field empty instead of failing.
            JSONObject jsonObject = JSON.parseObject(configtext);
            this.getModel().setValue("domain", jsonObject.getString("domain"));
            this.getModel().setValue("appid", jsonObject.getString("appid"));
            this.getModel().setValue("appsecrect", jsonObject.getString("appsecrect"));
        }

        // Save is disabled when getDisModelAdmin("fidm") returns null or an empty set; the fields
        // still load, so the values stay visible.
        Set<Long> modelIds = MemberPermHelper.getDisModelAdmin("fidm");
        if(modelIds == null || modelIds.size() == 0) {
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
        // Parsing "{}" yields an empty JSONObject to fill.
        JSONObject jsonObject = JSON.parseObject("{}");
        // Each value is trimmed, so " abc " is stored as "abc".
        jsonObject.put("domain", this.getValue("domain").toString().trim());
        jsonObject.put("appid", this.getValue("appid").toString().trim());
        jsonObject.put("appsecrect", this.getValue("appsecrect").toString().trim());

        // The plain config argument is empty because this item keeps its whole value in the JSON
        // text; the flag reaches the parent before the view closes.
        boolean is_sucess = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), "", jsonObject.toJSONString());
        this.getView().returnDataToParent(is_sucess);
        this.getView().close();
    }

    private Long getCustomModelId(){
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber(){
        // Both loading and saving read this same param, so they address the same record.
        return (String) this.getFormCustomParam("paramNumber");
    }

}
