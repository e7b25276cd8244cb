/*
 * Provides the form for saving a theme analysis board under the current model. On creation it
 * stores the model and the incoming view data, then builds parameter controls from that data's
 * dimension list. F7 pickers for the theme analysis field and for the dynamic dimension fields are
 * filtered by model, permission and the selected scenario. On the save button it validates the
 * code, appends a new far_themeanalysisboard record plus a publish log in one transaction, and
 * returns the new id to the parent before closing.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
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
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class ThemeAnalysisBoardPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    private static final String MODEL = "model";

    private static final String THEMEANALYSIS = "themeanalysis";

    private static final String VIEWDATA = "viewdata";

    private static final String BTN_SAVE = "btn_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the theme analysis field is hooked here; dimension F7s reach beforeF7Select through
        // the dynamically created controls.
        BasedataEdit datasetBasedata = (BasedataEdit)this.getControl(THEMEANALYSIS);
        datasetBasedata.addBeforeF7SelectListener(this);
        addClickListeners(BTN_SAVE);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The model id comes from the form custom parameter, not from any saved record, so a new
        // form always starts on the caller's model.
        Long dmModelId = getDmModelId();

        this.getModel().setValue(MODEL, dmModelId);
        //获取参数化界面传递过来的参数
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(VIEWDATA);
        // The raw view-data JSON is kept in the model, and click later reads the same custom
        // parameter again when it saves.
        this.getModel().setValue(VIEWDATA, eventArgs);
        //构造默认参数
        JSONArray transferDimList = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList");
        // With no dimensions the default-parameter panel is hidden and no dynamic controls are
        // built.
        if (!Objects.nonNull(transferDimList) || transferDimList.size() <= 0) {
            this.getView().setVisible(Boolean.FALSE, "defaultparamflex");
            return;
        } else {
            List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);

            // 生成动态控件
            AnalysisCommonOperateHelper.createDynamicControl(dimList, this.getView(), this, getPageCache());

            //设置默认值
            AnalysisCommonOperateHelper.setDefaultValue(dimList, this.getView(), this.getModel(), "");
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic controls are resolved by matching the requested control key against an element
        // sign on the page; keys with no matching element fall through untouched.
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (Objects.nonNull(c)) {
                Long dmModelId = getDmModelId();
                AnalysisCommonOperateHelper.getControl(e, c, dmModelId, this.getView(), this.getModel(), this.getPageCache(), this, this);
            }
        }
    }

    /**
     * F7维度过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Which field opened the F7 decides the route: the theme analysis field gets a catalogue
        // filter, and every other field is treated as a dimension.
        String key = evt.getProperty().getName();
        if (key.equals(THEMEANALYSIS))
            setCatalogQfilter(evt);
        else {
            Control scenarioControl = this.getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
            String dimKey =((BasedataEdit) evt.getSource()).getKey();
            // A period picker depends on the scenario, so if a scenario control exists but has no
            // value, opening the period F7 is refused with a message.
            if(DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl) && this.getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH))==null){
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
            }
            Long dmModelId = getDmModelId();
            // Dimension filtering is left to the shared helper, keyed by the dimension field key
            // and the current model.
            AnalysisCommonOperateHelper.addF7Filter(evt, this.getModel(), this.getPageCache(), this.getView(), dimKey, dmModelId);
        }
    }

    /**
     * 主题分析F7：设置标题和过滤条件
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        fsp.setCaption(ResManager.loadKDString("主题分析列表",  "ThemeAnalysisListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        // The list shows only theme analyses of the current model, minus those the user lacks
        // permission for.
        QFilter qFilter = new QFilter(MODEL, "=", this.getDmModelId());
        List<QFilter> qFilters = new ArrayList<>();
        //排除无权限分析包数据
        qFilter.and(addNoPermAnalysisPackage(getDmModelId(), getUserId()));
        qFilters.add(qFilter);
        // The same filter is applied to both the list and its tree so the two panes agree.
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    public Long getDmModelId() {
        Long modelId = null;
        Object temp = getFormCustomParam("dmmodelid");
        // The custom parameter may arrive as an Integer after serialization, so it is widened to
        // Long; a Long or null passes through the cast.
        if(temp instanceof Integer){
            modelId=((Integer)temp).longValue();
        }else{
            modelId=(Long)temp;
        }
        return modelId;
    }

    /**
     * 校验编码格式及唯一性
     */
    private boolean validateNumber(){
        // The format checks run only for a non-empty code, but the uniqueness query below runs
        // regardless.
        String number = (String)getValue("number");
        if(StringUtils.isNotEmpty(number)){
            //编码必须：不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符
            String regEx="^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "ThemeAnalysisBoardPlugin_0", "fi-bcm-formplugin", new Object[0]), number);
            if(!matcher.matches()){
                this.getView().showErrorNotification(showMsg);
                return false;
            }
            // These are the rules the regex does not cover: "a..b" and ".ab" both match the
            // pattern but are rejected here, and so is "-ab".
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-") ){
                this.getView().showErrorNotification(showMsg);
                return false;
            }
        }
        Long pkId = null;
        // When an existing bill is being edited, its own id is excluded so it does not count as a
        // duplicate of itself.
        if(this.getView().getFormShowParameter() instanceof BillShowParameter){
            pkId = (Long)((BillShowParameter)this.getView().getFormShowParameter()).getPkId();
        }
        Long modelId = ((DynamicObject)getModel().getValue(MODEL)).getLong("id");
        // Uniqueness is per model; a null model id falls back to 0.
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0l);
        filter.and("number", "=", number);
        if(Objects.nonNull(pkId)){
            filter.and("id", "!=", pkId);
        }
        // Any other board in the same model with the same code blocks the save.
        int count = QueryServiceHelper.queryOne("far_themeanalysisboard", "count(id) num", new QFilter[]{filter}).getInt("num");
        if(count > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s: “编码” 已存在。",  "ThemeAnalysisBoardPlugin_1", "fi-bcm-formplugin", new Object[0]), number));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            if(!validateNumber())
                return;
            Long modelId = ((DynamicObject)getModel().getValue(MODEL)).getLong("id");
            // The sequence is scoped to the model and the chosen theme analysis; no selection is
            // treated as id 0.
            QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0l);
            DynamicObject themeAnalysis = (DynamicObject)getModel().getValue(THEMEANALYSIS);
            filter.and(THEMEANALYSIS, "=", Objects.nonNull(themeAnalysis) ? themeAnalysis.getLong("id") : 0L);
            // The new board goes after the current maximum, so if the existing maximum is 4 the
            // new one gets 5.
            int sequence = QueryServiceHelper.queryOne("far_themeanalysisboard", "max(sequence) num", new QFilter[]{filter}).getInt("num");

            boolean isSuccess = false;
            long id = 0;
            // The board save and the publish log insert share one transaction, so either both
            // persist or neither does.
            try (final TXHandle tx = TX.required()){
                try {
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
                    newMyAnalysis.set("number", this.getModel().getValue("number"));
                    newMyAnalysis.set("name", this.getModel().getValue("name"));
                    newMyAnalysis.set("description", this.getModel().getValue("description"));
                    newMyAnalysis.set(THEMEANALYSIS, this.getModel().getValue(THEMEANALYSIS));
                    // The view data is taken from the form parameter itself rather than from the
                    // model field set at creation.
                    newMyAnalysis.set(VIEWDATA, this.getView().getFormShowParameter().getCustomParam(VIEWDATA));
                    newMyAnalysis.set(MODEL, this.getModel().getValue(MODEL));
                    newMyAnalysis.set("status", this.getModel().getValue("status"));
                    newMyAnalysis.set("enable", this.getModel().getValue("enable"));
                    // Each new board gets a fresh global id as its master id.
                    newMyAnalysis.set("masterid", (Object)GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", (Object)TimeServiceHelper.now());
                    newMyAnalysis.set("creator", (Object)Long.valueOf(RequestContext.get().getCurrUserId()));
                    newMyAnalysis.set("modifier", (Object)Long.valueOf(RequestContext.get().getCurrUserId()));
                    newMyAnalysis.set("modifytime", (Object)TimeServiceHelper.now());
                    newMyAnalysis.set("sequence", Integer.valueOf(sequence + 1));

                    List<DynamicObject> logs = new ArrayList<>();
                    Long templateID = (Long) getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = (DynamicObject)getModel().getValue(THEMEANALYSIS);
                    // The log path is the localized name of the selected theme analysis, or an
                    // empty string when none is chosen.
                    String path = Objects.nonNull(dy)?dy.getLocaleString("name").getLocaleValue():"";
                    // The log is tied to the template id passed in by the caller and to the board
                    // name, with type "2".
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID,getModel().getValue("name").toString(), path, "2");
                    logs.add(dylog);

                    SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                    // The id is read only after save, because it is assigned during persistence.
                    id = newMyAnalysis.getLong("id");
                    isSuccess = true;
                } catch (Exception e) {
                    // Any failure is shown to the user and the transaction is marked for rollback,
                    // so no partial board or log remains.
                    this.getView().showErrorNotification(e.getMessage());
                    tx.markRollback();
                }
            }
            // The parent receives the new id and the form closes only after a successful commit;
            // on failure the form stays open for correction.
            if(isSuccess){
                this.returnDataToParent(id);
                this.getView().close();
            }
        }
    }

    private static QFilter addNoPermAnalysisPackage(Long modelId, Long userId){
        Set<Long> noPermsDataSet = new HashSet<>(16);
        // The map entry under key "1" supplies the ids collected into the no-permission set for
        // this model, user and FAR application.
        noPermsDataSet.addAll(PermClassEntityHelper.getDiscPermissionMap("far_themeanalysis",
                modelId, userId, ApplicationTypeEnum.FAR.getAppnum()).get("1"));
        // The returned filter excludes those ids and is ANDed into the catalogue filter by
        // setCatalogQfilter.
        QFilter qFilter = new QFilter("id","not in", noPermsDataSet);
        return qFilter;
    }
}
