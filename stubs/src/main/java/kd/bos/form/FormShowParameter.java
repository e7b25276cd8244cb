// Stand-in for the host platform's kd.bos.form.FormShowParameter: which form to show, how, with what custom parameters
// and close callback.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    /** A show parameter from a map with formId, caption and, for a record to edit, pkId. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p;
        if (params.get("pkId") != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(params.get("pkId"));
            bill.setStatus(OperationStatus.EDIT);
            p = bill;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId((String) params.get("formId"));
        p.setCaption((String) params.get("caption"));
        return p;
    }

    /** A show parameter from its JSON form: formId, caption, appId, customParams, showType, pkId. */
    public static FormShowParameter fromJsonString(String json) {
        JSONObject obj = JSON.parseObject(json);
        FormShowParameter p = createFormShowParameter(obj);
        p.setAppId(obj.getString("appId"));
        JSONObject custom = obj.getJSONObject("customParams");
        if (custom != null) {
            p.setCustomParams(new HashMap<>(custom));
        }
        if (obj.getString("showType") != null) {
            p.getOpenStyle().setShowType(ShowType.valueOf(obj.getString("showType")));
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
