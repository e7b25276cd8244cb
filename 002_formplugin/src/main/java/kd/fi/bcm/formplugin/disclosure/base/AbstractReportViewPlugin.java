package kd.fi.bcm.formplugin.disclosure.base;

import java.util.EventObject;

import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;

/**
 * Base of the report view pages: once the page is created, the subclass loads the report given by
 * the opener ("report_id") into the viewer.
 */
public abstract class AbstractReportViewPlugin extends AbstractBaseDMFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Base setup runs first; then the subclass loads the report.
        dataInit();
    }

    protected abstract void dataInit();

    protected Long getReportId() {
        Object reportId = getFormCustomParam("report_id");
        // An absent report_id gives null; getDmModelId instead passes the absent value to
        // LongUtil.toLong.
        return reportId == null ? null : LongUtil.toLong(reportId);
    }

    public Long getDmModelId() {
        return LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
    }
}
