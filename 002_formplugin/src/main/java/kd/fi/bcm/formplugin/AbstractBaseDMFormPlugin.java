package kd.fi.bcm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Base of the disclosure (FIDM/FAR) forms: resolves the disclosure model the page works on and the
 * consolidation model behind it.
 */
public abstract class AbstractBaseDMFormPlugin extends AbstractBaseFormPlugin {

    /**
     * The disclosure model: the opener's "dmmodelid" or "KEY_MODEL_ID" parameter, else the one
     * cached on the page; 0 when the page was given none.
     */
    public Long getDMModelId() {
        return DMModelContext.resolve(getFormCustomParam("dmmodelid"), getFormCustomParam("KEY_MODEL_ID"),
                getPageCache().get("dmmodelid"));
    }

    /**
     * Null when no valid id resolves; otherwise the model is read through the entity cache.
     */
    public DynamicObject getDMModel() {
        Long id = getDMModelId();
        return LongUtil.isvalidLong(id) ? BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model") : null;
    }

    /**
     * Unboxes to 0 when no id resolves, so permission checks and queries then run against model 0.
     */
    public long getModelId() {
        Long id = getDMModelId();
        return id == null ? 0L : id;
    }

    /**
     * Empty when the current user may write the report given by the opener ("report_id"),
     * otherwise the message to show.
     */
    protected String checkReportPerm() {
        Long reportId = LongUtil.toLong(getFormCustomParam("report_id"));
        // Only the read-write class passes; read-only access still gets the message.
        return writable("fidm_report", reportId) ? ""
                : ResManager.loadKDString("您没有该报告的读写权限。", "AbstractReportPlugin_2", "fi-bcm-formplugin");
    }

    /**
     * Empty when the current user may write the template the opener's report was generated from,
     * otherwise the message to show.
     */
    protected String checkAnalysisTemplatePerm() {
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "template",
                new QFilter("id", "=", LongUtil.toLong(getFormCustomParam("report_id"))).toArray());
        // A report that cannot be found gives no message.
        return report == null || writable("fidm_template", report.getLong("template")) ? ""
                : ResManager.loadKDString("您没有该报告模板的读写权限。", "AbstractBaseDMFormPlugin_0", "fi-bcm-formplugin");
    }

    private boolean writable(String entity, Long id) {
        // Any permission class other than read-write, including none, counts as not writable. The
        // check runs under the disclosure model from getModelId.
        return PermClassEntityHelper.PermClassEnum.READWRITE.getValue().equals(PermClassEntityHelper.getSingleFIDMPermission(entity, id, getModelId(), getUserId(), "fidmmodel"));
    }

    /**
     * The document editor the page uses, told by its form id (e.g. fidm_wpsplugindesign is the WPS
     * client); the web editor when the id names none.
     */
    protected WordViewEnum getWordView() {
        // A form without an entity id matches no type and falls through to WEB.
        String formId = getView().getEntityId() == null ? "" : getView().getEntityId();
        // The first type contained in the form id wins, so this order decides when one id contains
        // several types.
        for (WordViewEnum view : new WordViewEnum[]{WordViewEnum.WPSPLUGIN, WordViewEnum.WEBOFFICE, WordViewEnum.WPS}) {
            if (formId.contains(view.getType())) {
                return view;
            }
        }
        return WordViewEnum.WEB;
    }

    /**
     * The consolidation/report model the disclosure model takes its data from.
     */
    public Long getSourceModelId() {
        // An unknown disclosure model gives 0.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "model", new QFilter("id", "=", getModelId()).toArray());
        return model == null ? 0L : model.getLong("model");
    }
}
