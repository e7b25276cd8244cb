// Stand-in for the host platform's kd.bos.mvc.form.helper.WebOfficeBrowserParam: what a web-office browser page opens
// (form id, parameters, address bar).
package kd.bos.mvc.form.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private Map<String, Object> params = new LinkedHashMap<>();
    private boolean hideAddressBar;

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public boolean isHideAddressBar() {
        return hideAddressBar;
    }

    public void setHideAddressBar(boolean hideAddressBar) {
        this.hideAddressBar = hideAddressBar;
    }
}
