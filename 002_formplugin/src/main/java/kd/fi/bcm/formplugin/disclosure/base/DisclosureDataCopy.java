/*
 * Form plugin for a copy dialog that duplicates either a disclosure variable or a template under a
 * new number and name. Clicking the OK button validates the inputs and checks that the number is
 * unique within the model. It then copies according to the copyType parameter passed by the
 * opening form, returns TRUE to the parent and closes the dialog. The outcome is recorded as
 * success or failure in the operation-log parameter that the parent view stored under COPY_LOG.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisclosureCopyEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateUtil;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogHelper;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogParam;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogUtil;
import kd.fi.bcm.formplugin.faranalysis.log.OperationResult;

/**
 * 附注 数据复制（变量、模板）
 *
 */
public class DisclosureDataCopy extends AbstractFormPlugin {

    /** 复制日志 */
    private static final String COPY_LOG = "COPY_LOG";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is listened to, so any other click reaching click() falls into the
        // default branch.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                // The log parameter comes from the parent view. The outcome is written whether the
                // save succeeds or fails, but an exception thrown from Save skips the write.
                AnalysisOpLogParam logParam = AnalysisOpLogUtil.getLogParamFromView(this.getView().getParentView(), COPY_LOG);
                if (this.Save()) {
                    logParam.buildOpResult(OperationResult.SUCCESS);
                } else {
                    logParam.buildOpResult(OperationResult.FAILURE);
                }
                AnalysisOpLogHelper.writeOperationLog(logParam);
                break;
            default:
                break;
        }
    }

    private boolean Save() {
        String newNumber = getModel().getValue("number").toString();
        String newName = getModel().getValue("name").toString();
        if (StringUtils.isEmpty(newNumber) || StringUtils.isEmpty(newName)) {
            getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "DisclosureDataCopy_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Allows only letters, digits, dots and hyphens; the checks below also reject "..", a
        // leading dot and a leading hyphen. For example, "A-1.2" passes, while ".A", "-A" and
        // "A..B" fail.
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if (!matcher.matches() || newNumber.contains("..") || newNumber.startsWith(".") || newNumber.startsWith("-")) {
            getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DisclosureDataCopy_0", "fi-bcm-formplugin", new Object[0]), 5000);
            return false;
        }
        // If the copy is refused, the dialog stays open and the caller records a failure.
        if (!copyData(newNumber, newName)) {
            return false;
        }
        getView().returnDataToParent(Boolean.TRUE);
        getView().close();
        return true;
    }

    private boolean copyData(String newNumber, String newName) {
        // The opening form supplies the model id, the copy type and the id of the record to copy
        // as custom parameters.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodelid");
        String type = (String) getView().getFormShowParameter().getCustomParam("copyType");
        Long copyId = (Long) getView().getFormShowParameter().getCustomParam("copyId");
        // Uniqueness is checked by number within the same model, in the target entity for the
        // chosen type.
        if (DisclosureCopyEnum.Variable.getType().equals(type)) {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", newNumber);
            if (QueryServiceHelper.exists("fidm_disc_variable", qf.toArray())) {
                getView().showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请修改。", "DisclosureDataCopy_1", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            DisclosureCopyHelper.copyVariable(copyId, newNumber, newName);
        } else if (DisclosureCopyEnum.Template.getType().equals(type)) {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", newNumber);
            if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                getView().showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请修改。", "DisclosureDataCopy_1", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(copyId, "fidm_template");
            // If the template no longer exists, nothing is copied, yet the method still reports
            // success.
            if (templateDy != null) {
                DiscTemplateUtil.copyTempalte(templateDy, newNumber, newName);
            }
        } else {
            // An unknown copy type throws instead of returning false, so the exception propagates
            // out of click.
            throw new KDBizException(ResManager.loadKDString("未实现此实体复制业务。", "DisclosureDataCopy_3", "fi-bcm-formplugin", new Object[0]));
        }
        return true;
    }
}
