/*
 * Backs a dialog that saves the current analysis view as a new far_myanalysis record. When the
 * form opens, it stores the model id from the "dmmodelid" custom parameter in the form's model
 * field and reads the "viewdata" JSON. If that JSON's queryConfig holds a non-empty dimList, it
 * builds dimension controls with default values; otherwise it hides the parameter panel. F7
 * lookups on the catalog are limited to the model and to permitted catalogs, while other lookups
 * get dimension filters. Clicking btn_save checks the number, then saves the record, a publish log
 * and the permission-class assignment in one transaction, returns the new id to the parent and
 * closes.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description:我的分析-另存为 MyAnalysisPlugin
 *
 */
public class MyAnalysisPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    private static final String ID = "id";
    /**
     * Key in the map from getFARPermissionMap whose list holds the catalog ids this user may not
     * see.
     */
    private static final String FAR_NO_PERM = "1";
    private static final String MODEL = "model";
    private static final String CATALOG = "catalog";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String BTN_SAVE = "btn_save";
    /**
     * Attaches the before-F7 hook to the catalog field, limits permission-class choices to this
     * model and app, and listens for the save button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = (BasedataEdit) getControl(CATALOG);
        datasetBasedata.addBeforeF7SelectListener(this);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl(PERMCLASS), getDMModelId(), FIDMMODEL, getBizAppId());
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmModelId = getDmModelId();
        getModel().setValue(MODEL, dmModelId);
        String eventArgs = (String) getView().getFormShowParameter().getCustomParam("viewdata");
        // Expects viewdata to be JSON with a queryConfig object; without one, getJSONObject
        // returns null and this chain throws.
        JSONArray transferDimList = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList");
        if (Objects.nonNull(transferDimList) && transferDimList.size() > 0) {
            // The helper re-parses the whole viewdata string into its own ParamData list. The
            // JSONArray above only decides whether any dimensions exist.
            List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
            // Controls are created before defaults are set so the default values are applied to
            // controls that already exist.
            AnalysisCommonOperateHelper.createDynamicControl(dimList, getView(), this, getPageCache());
            AnalysisCommonOperateHelper.setDefaultValue(dimList, getView(), getModel(), "");
        } else {
            // With no dimensions there is nothing to show in the parameter panel, so it is hidden.
            getView().setVisible(Boolean.FALSE, new String[]{"defaultparamflex"});
        }
    }

    /**
     * Answers control requests for dynamically built keys. If the page has an element whose sign
     * equals the requested key, the helper builds that control for the current model. Other keys
     * get no special handling here.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (Objects.nonNull(c)) {
                Long dmModelId = getDmModelId();
                AnalysisCommonOperateHelper.getControl(e, c, dmModelId, getView(), getModel(), getPageCache(), this,this);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        //目录的值
        if (key.equals(CATALOG)) {
            setCatalogQfilter(beforeF7SelectEvent);
        } else {
            //只有维度时期选择时需要主表单上的场景
            Control scenarioControl = getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
            String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
            // The check blocks only when the form has a scenario control and that control is still
            // empty. If the form has no scenario control, period selection goes ahead unchecked.
            if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl) && getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
            }
            Long dmModelId = getDmModelId();
            // Every F7 lookup other than the catalog, including the period, receives its dimension
            // filter from the helper, keyed by the control's key.
            AnalysisCommonOperateHelper.addF7Filter(beforeF7SelectEvent, getModel(), getPageCache(),getView(), dimKey,dmModelId);
        }

    }


    /**
     * 设置目录列表过滤
     *
     * @param evt 事件对象
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        // One filter limits catalogs to the current model. When the permission map lists forbidden
        // ids under "1", the filter also excludes them. With no forbidden ids, only the model
        // condition applies.
        QFilter qFilter = new QFilter(MODEL, "=", getDmModelId());
        List<QFilter> qFilters = new ArrayList<>();
        Map<String, List<Long>> noPermMap = PermClassEntityHelper.getFARPermissionMap("far_myanalysiscatalog", getDmModelId(), getUserId());
        List<Long> list = noPermMap.get(FAR_NO_PERM);
        if (CollectionUtils.isNotEmpty(list)) {
            qFilter.and(new QFilter(ID, "not in", list));
        }
        qFilters.add(qFilter);

        // The same filter is added to the list filters and also replaces the tree's filter list,
        // so the list and the tree views show the same catalogs.
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * The custom parameter may arrive as an Integer or a Long. An Integer is widened, and a null
     * value stays null.
     */
    public Long getDmModelId() {
        Long modelId = null;
        Object temp = getFormCustomParam("dmmodelid");
        if (temp instanceof Integer) {
            modelId = ((Integer) temp).longValue();
        } else {
            modelId = (Long) temp;
        }
        return modelId;
    }


    /**
     * Returns false after showing an error notification. It fails when the number breaks the
     * format rules or already exists in this model.
     */
    private boolean validateNumber(){

        String number = (String) getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            // The regex allows letters, digits, '-', '_' and '.', and the lookahead forbids a
            // leading '_'. For example, "ab_1.c" passes.
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "MyAnalysisPlugin_0", "fi-bcm-formplugin", new Object[0]), number);
            if (!matcher.matches()) {
                getView().showErrorNotification(showMsg);
                return false;
            } else if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                //第一层 正则式拦截不会校验到
                getView().showErrorNotification(showMsg);
                return false;
            }
        }

        // When the form is opened as a bill, the current record's id is excluded, so a record does
        // not count as its own duplicate.
        Long pkId = null;
        if (getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) getView().getFormShowParameter()).getPkId();
        }
        // Relies on the model field set in afterCreateNewData. If that field were empty, this line
        // would throw before the query runs.
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and(ID, "!=", pkId);
        }
        // Counts records in the same model that already use this number. An empty number skips the
        // format checks above but is still checked here.
        int count = QueryServiceHelper.queryOne("far_myanalysis", "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count > 0) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("%s: “编码” 已存在。", "MyAnalysisPlugin_3", "fi-bcm-formplugin", new Object[0]), number));
            return false;
        }

        return true;




    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            //校验编码
            if(!validateNumber()){
                return;
            }
            // Both values are read after the transaction block closes. On failure isSuccess stays
            // false, so the dialog stays open and shows the error.
            boolean isSuccess = false;
            long id = 0L;
            // An exception inside the block is caught, shown to the user and marked for rollback.
            // The record, the log and the permission assignment are therefore kept together or
            // dropped together.
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_myanalysis");
                    newMyAnalysis.set("number", getModel().getValue("number"));
                    newMyAnalysis.set("name", getModel().getValue("name"));
                    newMyAnalysis.set("description", getModel().getValue("description"));
                    newMyAnalysis.set(CATALOG, getModel().getValue(CATALOG));
                    newMyAnalysis.set("viewdata", getView().getFormShowParameter().getCustomParam("viewdata"));
                    newMyAnalysis.set(MODEL, getModel().getValue(MODEL));
                    newMyAnalysis.set("status", getModel().getValue("status"));
                    newMyAnalysis.set("enable", getModel().getValue("enable"));
                    // The new record gets its own global master id.
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                    newMyAnalysis.set(PERMCLASS, getModel().getValue(PERMCLASS));
                    List<DynamicObject> logs = new ArrayList<>();
                    // templateID must be a Long custom parameter for this cast to succeed. It ties
                    // the publish log entry to the source template.
                    Long templateID = (Long) getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = (DynamicObject) getModel().getValue("catalog");
                    // The log path is the selected catalog's name in the current locale, or an
                    // empty string when no catalog is chosen.
                    String path = Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue() : "";
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID, getModel().getValue("name").toString(), path, "1");
                    logs.add(dylog);
                    // The record is saved before its log is inserted and before permission classes
                    // are saved for it, and its id is read after these calls.
                    SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                    //点击保存时需进行赋值、保存权限分配表
                    PermClassEntityHelper.saveDiscPermClass(newMyAnalysis, FIDMMODEL, getBizAppId());
                    id = newMyAnalysis.getLong("id");
                    isSuccess = true;
                } catch (Exception e) {
                    getView().showErrorNotification(e.getMessage());
                    tx.markRollback();
                }
            }
            if (isSuccess) {
                // Only runs after a successful save, handing the new record's id back to the
                // parent before closing.
                returnDataToParent(id);
                getView().close();
            }

        }
    }


}
