/*
 * View plugin for a report catalog entry in web mode. dataInit looks up the report by id in
 * "fidm_report" and caches its name under "reportname". It then fetches the preview through
 * WebServiceHelper.dataReportPreview and sends the result, or an error payload, to the custom
 * control.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportViewPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class WebReportCatViewPlugin extends AbstractReportViewPlugin implements MainPage {

    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    protected WordViewEnum getWordView() {
        return WordViewEnum.WEB;
    }

    @Override
    protected void dataInit() {

        Long reportId = getReportId();
        // With no report id the control is left without data.
        if (Objects.isNull(reportId)) {
            return;
        }

        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "name,docurl,isedit",
                new QFilter("id", "=", reportId).toArray());
        // An unknown report id also leaves the control empty, with no error shown.
        if (report != null) {
            String docName = report.getString("name");
            this.getView().getPageCache().put("reportname", docName);
            try {
                Object result = WebServiceHelper.dataReportPreview(getDmModelId(), reportId);
                SendToVue(result);
            } catch (Exception ex) {
                // Preview failures are turned into an error payload for the control rather than
                // thrown.
                SendToVue(DisclosureServiceHelper.dataError(ex));
            }
        }
    }

    protected void SendToVue(Object data) {
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }
}
