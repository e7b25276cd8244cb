// Stand-in for the host platform's kd.bos.mvc.form.helper.WebOfficeBrowserHelper: builds the url of a web-office browser
// page (the server is never contacted).
package kd.bos.mvc.form.helper;

import com.alibaba.fastjson.JSON;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebOfficeBrowserHelper {
    private WebOfficeBrowserHelper() {
    }

    public static String buildUrl(WebOfficeBrowserParam param) {
        try {
            return "weboffice://open?formId=" + URLEncoder.encode(param.getFormId(), "UTF-8")
                    + "&params=" + URLEncoder.encode(JSON.toJSONString(param.getParams()), "UTF-8")
                    + "&hideAddressBar=" + param.isHideAddressBar();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
