/*
 * Backs the list of disclosure models (fidm_model rows). It filters which rows a user may see,
 * marks the cached current model, shows each model's admin name, and runs the add, enable,
 * disable, delete and admin-assignment actions from the toolbar. setFilter narrows the list by
 * application type and then by either admin scope or model permission, and beforePackageData fills
 * the display-only columns for each page. Each toolbar click first passes itemClickCheck and is
 * then dispatched. Delete takes two steps: actionDelete validates and asks for confirmation, and
 * confirmCallBack runs the dependency checks, the transactional delete and the operation log.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCardView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.disclosure.DiscModelService;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogHelper;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogParam;
import kd.fi.bcm.formplugin.faranalysis.log.OperationCategory;
import kd.fi.bcm.formplugin.faranalysis.log.OperationName;
import kd.fi.bcm.formplugin.faranalysis.log.OperationResult;

public class DiscModelListPlugin extends AbstractBaseDMListPlugin {
    /**
     * Item keys of toolbar buttons and card actions; BTN_DISTRIBUTE also serves as the
     * close-callback id of the admin form, so closedCallBack can refresh the list.
     */
    private static final String BTN_ADDNEW = "btn_addnew";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_DELETE = "btn_delete";
    /**
     * Key of the list control that itemClick, refreshBillList and the delete flow all read their
     * selection from.
     */
    private static final String BILLSTAP = "billlistap";
    private static final String CARDEDIT = "card_edit";
    private static final String CARDDELETE = "card_delete";
    private static final String BTN_DISTRIBUTE = "btn_distribute";
    /**
     * Custom-parameter key under which the admin form receives this list's entity number.
     */
    private static final String PARENTFORMID = "parentFormId";

    private static final Log LOGGER = LogFactory.getLog(DiscModelListPlugin.class);

    //新增的权限点，maps
    private static final Map<String, String> permItemMap = new ImmutableMap.Builder<String, String>()
            .put(BTN_ADDNEW, "47156aff000000ac").build();
    //需要管理员权限校验的form
    private static final List<String> NEED_ADMIN_FORM = Lists.newArrayList("fidm_user_assignperm",
            "fidm_user_assignrole", "fidm_roleuserorg", "fidm_roleorguser", "fidm_auth");
    //itemkey校验（必须选中一个）
    private static final List<String> CHECK_ITEM_KEY = Lists.newArrayList(BTN_ENABLE, BTN_DISABLE, BTN_DELETE, BTN_DISTRIBUTE);
    //需要管理员权限校验的btn
    private static final List<String> CHECK_ADMIN_KEY = Lists.newArrayList(BTN_ENABLE, BTN_DISABLE, BTN_DELETE, BTN_DISTRIBUTE);
    private static final String FIDM_APP_ID = "2IFNVZ0SS0W4";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Card edit and delete clicks, and clicks on the card view itself, are routed to this
        // plugin's handlers.
        addClickListeners(DiscModelListPlugin.CARDEDIT, DiscModelListPlugin.CARDDELETE);
        BillList billList = (BillList) this.getControl(BILLSTAP);
        ListCardView list = (ListCardView) this.getView().getControl("cardview");
        list.addClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        //从发布卡片内容打开时不过滤
        IFormView parentView = this.getView().getParentView();
        // When the parent is far_publishcardcontent the method returns before adding anything, so
        // neither the application filter nor a permission filter from this method applies.
        if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
            return;
        }

        List<QFilter> qFilters = e.getQFilters();
        // The application filter is added on every other path, before the admin or permission
        // narrowing below.
        qFilters.add(getAppFilter());

        // Admin scope and model permission exclude each other: under one of the NEED_ADMIN_FORM
        // parents, only the models the user administers in this app remain and the permission
        // check is skipped.
        if (needAdmin()) {
            // 管理员,只返回其管理的体系
            String appNumber = this.getView().getFormShowParameter().getAppId();
            qFilters.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(appNumber)));
            return;
        }

        // 模型权限,返回有权限的
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        HasPermDimObjResult result = ModelUtil.getHasPermModel(app);
        // A null result adds no permission filter, and full permission returns early, so in both
        // cases only the application filter applies; otherwise rows are kept by id from the
        // permitted set.
        if (result != null) {
            if (result.hasAllDimObjPerm()) {
                return;
            }
            qFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
        }
    }

    /**
     * 根据应用过滤
     *
     * @return
     */
    private QFilter getAppFilter() {
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        // apptype "3" is in both lists, so such a model shows under FAR and outside it, while "2"
        // shows only under FAR and "1" only outside FAR.
        if (app == ApplicationTypeEnum.FAR) {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
        } else {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
        }
    }

    private boolean needAdmin() {
        // Looks up the parent page by its page id without running its plugins; with no parent,
        // admin scope is off. Returns true only when the parent's entity id is one of the five
        // NEED_ADMIN_FORM forms.
        IFormView parentViewNoPlugin = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (Objects.isNull(parentViewNoPlugin))
            return false;
        return NEED_ADMIN_FORM.contains(parentViewNoPlugin.getEntityId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //以模态方式打开时，默认显示列表视图
        if ("Modal".equals(this.getView().getFormShowParameter().getOpenStyle().getShowType().toString())) {
            BillList list = this.getControl(BILLSTAP);
            list.setDefaultView("gridview");
            return;
        }
        // 缓存当前体系ID
        if (LongUtil.isvalidLong(this.getDMModelId())) {
            this.getPageCache().put("dmmodelid", String.valueOf(this.getDMModelId()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The guide, the model form and the admin form report back here, and each of these ids
        // refreshes the list; other ids are ignored.
        switch (actionId) {
            case "fidm_modelguide":
            case "fidm_model":
            case BTN_DISTRIBUTE:
                refreshBillList();
                break;
        }

    }

    private void refreshBillList() {
        BillList billList = this.getControl(BILLSTAP);
        // setFilter is registered before refresh so the reloaded rows go through the same
        // application and permission filters; the selection is cleared after the reload.
        billList.addSetFilterListener(this::setFilter);
        billList.refresh();
        billList.clearSelection();
    }

    //按钮点击的权限和其他校验
    private String itemClickCheck(String itemKey, ListSelectedRowCollection dys) {
        // Checks run as permission, then selection, then admin, and the first non-empty message
        // wins. adminCheck reads row 0 with no size check and relies on selectCheck, whose key
        // list holds the same four keys, having already required exactly one row.
        String errMsg;
        errMsg = permCheck(itemKey);
        if (StringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }
        errMsg = selectCheck(itemKey, dys);
        if (StringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }
        errMsg = adminCheck(itemKey, dys);
        return errMsg;
    }

    //管理员权限校验
    private String adminCheck(String itemKey, ListSelectedRowCollection dys) {
        if (!CHECK_ADMIN_KEY.contains(itemKey)) {
            return null;
        }
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // The selected row checked here is the single row that selectCheck let through.
        Long primaryKeyValue = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
        return MemberPermHelper.isDiscModelAdmin(primaryKeyValue, appNumber) ? null
                : ResManager.loadKDString("您不是该体系管理员,无法操作。", "DiscModelListPlugin_23", "fi-bcm-formplugin");
    }

    //权限点校验
    private String permCheck(String itemKey) {
        // Only BTN_ADDNEW has an entry, so every other key passes this check without a permission
        // lookup.
        String permItemId = permItemMap.get(itemKey);
        if (StringUtils.isEmpty(permItemId)) {
            return null;
        }
        // Checks the current user's permission item on the fidm_model form, within the app that
        // AppMetadataCache resolves from getBizAppId.
        if (PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), AppMetadataCache.getAppInfo(getBizAppId()).getId(), "fidm_model", permItemId)) {
            return null;
        }
        return ResManager.loadKDString("您没有此操作权限。", "DiscModelListPlugin_18", "fi-bcm-formplugin");
    }

    //选中校验  itemKey ，必须选中数据
    private String selectCheck(String itemKey, ListSelectedRowCollection dys) {
        if (!CHECK_ITEM_KEY.contains(itemKey)) {
            return null;
        }
        // Example: btn_enable with two selected rows fails with the one-model message, with zero
        // rows it fails with the select-a-row message, and btn_addnew skips both checks.
        if (CollectionUtils.isEmpty(dys)) {
            return ResManager.loadKDString("请选择具体行。", "DiscModelListPlugin_0", "fi-bcm-formplugin");
        }
        if (dys.size() != 1) {
            return ResManager.loadKDString("只能选中一个体系。", "DiscModelListPlugin_1", "fi-bcm-formplugin");
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        String errMsg = itemClickCheck(itemKey, dys);
        // Any check message is shown and stops the click before dispatch.
        if (!StringUtils.isEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
            return;
        }
        switch (itemKey) {
            case BTN_ADDNEW:
                openGuidePage();
                break;
            case BTN_ENABLE:
            case BTN_DISABLE:
                // Enable maps to 1 and disable to 0; actionEnable uses this as the target status.
                actionEnable(Objects.equals(BTN_ENABLE, itemKey) ? 1 : 0);
                break;
            case BTN_DELETE:
                actionDelete();
                break;
            case BTN_DISTRIBUTE:
                ListSelectedRow selectedRow = dys.get(0);//在前面校验的时候已经校验过，所以这里直接拿第一个就行了。
                String billId = selectedRow.getPrimaryKeyValue().toString();
                DynamicObject dy =
                        QueryServiceHelper.queryOne("fidm_model", "model.name",
                                new QFilter("id", "=", Long.valueOf(billId)).toArray());
                String modelName = dy.getString("model.name");
                //判断体系的管理员是否设置,如果没有设置报错
                QFBuilder modelPermFilter = new QFBuilder();
                modelPermFilter.add(new QFilter("fidmmodel.id", "=", Long.valueOf(billId)));
                modelPermFilter.add(new QFilter("app", "=", this.getBizAppId()));
                // The admin record is the bcm_modelperm row for this model and the business app;
                // without one there is nothing to edit, so the click ends with an error.
                DynamicObject perm = QueryServiceHelper.queryOne("bcm_modelperm", "id", modelPermFilter.toArray());
                if (Objects.isNull(perm)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该体系没有管理员。",
                            "DiscModelListPlugin_19", "fi-bcm-formplugin"));
                    return;
                }
                Map<String, Object> openParameter = new HashMap<String, Object>();
                openParameter.put("formId", "bcm_modelperm");
                openParameter.put("pkId", perm.getString("id"));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                showParameter.setCustomParam(PARENTFORMID, this.getBizEntityNumber());// 返回参数使用
                showParameter.setStatus(OperationStatus.EDIT);// 设置form状态
                // 动态设置form的title
                showParameter.setCaption(String.format(ResManager.loadKDString("体系管理 - “%s”",
                        "DiscModelListPlugin_21", "fi-bcm-formplugin"), modelName));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The callback id BTN_DISTRIBUTE makes closedCallBack refresh the list when the
                // admin form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, BTN_DISTRIBUTE);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Cached by afterCreateNewData; it is null when the list was opened modally or when no
        // valid model id existed.
        String id = this.getPageCache().get("dmmodelid");
        Map<Long, String> adminMap;

        IFormView parentView = this.getView().getParentView();
        // Under far_publishcardcontent, admins are read for the FAR app number; otherwise they are
        // read for the current business app.
        if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
            adminMap = getFarAdminMap(e.getPageData());
        } else {
            adminMap = getAdminMap(e.getPageData());
        }

        for (DynamicObject obj : e.getPageData()) {
            // Only the row whose id matches the cached id gets the localized current-model label;
            // any other row that carries a label is blanked, so at most one row shows it.
            if (Objects.equals(obj.getString("id"), id)) {
                obj.set("iscurrent", ResManager.loadKDString("当前体系", "DiscModelListPlugin_5", "fi-bcm-formplugin"));
            } else {
                if (StringUtils.isNotEmpty(obj.getString("iscurrent"))) {
                    obj.set("iscurrent", "");
                }
            }
            // A model with no admin record gets null from the map, which leaves its admin column
            // empty.
            obj.set("adminname", adminMap.get(Long.valueOf(obj.getLong("id"))));
            result.add(obj);
        }
        // The same row objects are put back in their original order after the clear.
        e.getPageData().clear();
        e.getPageData().addAll(result);
    }

    private Map<Long, String> getAdminMap(DynamicObjectCollection pageData) {
        if (pageData.isEmpty()) {
            return Collections.emptyMap();
        }
        // Collects the page's model ids so all admins are fetched in one call rather than one call
        // per row.
        Set<Long> ids = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> dys = MemberPermHelper.getDiscModelAdmin(ids, this.getBizAppId());
        // The map is keyed by the perm row's fidmmodel.id; when a model has several admin rows the
        // merge keeps the first, so rows for model 100 named A then B give 100 -> A.
        Map<Long, String> result = dys.stream().collect(Collectors.toMap(k -> k.getLong("fidmmodel.id"),
                v -> getModelAdminUserName(v), (v1, v2) -> v1));
        return result;
    }


    private Map<Long, String> getFarAdminMap(DynamicObjectCollection pageData) {
        if (pageData.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<Long> ids = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Works like getAdminMap but always queries with the FAR app number.
        List<DynamicObject> dys = MemberPermHelper.getDiscModelAdmin(ids, ApplicationTypeEnum.FAR.appnum);
        Map<Long, String> result = dys.stream().collect(Collectors.toMap(k -> k.getLong("fidmmodel.id"),
                v -> getModelAdminUserName(v), (v1, v2) -> v1));
        return result;
    }

    /**
     * 体系管理员名称
     *
     * @param modelPerm
     * @return
     */
    private String getModelAdminUserName(DynamicObject modelPerm) {
        // 获取多语言
        String nameStr = "";
        if (modelPerm == null) {
            return nameStr;
        }

        Object name = modelPerm.get("username");
        if (name == null) {
            return nameStr;
        }

        // username can come back as a multilingual map, which LocaleString turns into text for the
        // current locale; other values use toString. Both are trimmed, and a null record or null
        // name gives an empty name.
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map<String, String>) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }

        return nameStr;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn col : listColumns) {
            if (col.getListFieldKey().equals("iscurrent")) {
                col.getContext();
            }
        }
    }

    /**
     * 按照体系删除对应的管理员
     *
     * @param ids
     */
    private void deleteModelAdmin(Set<Object> ids) {
        String appId = this.getView().getFormShowParameter().getAppId();
        QFBuilder modelAdmin = new QFBuilder();
        // Removes bcm_modelperm rows of the given models only for the app id from the show
        // parameter, so admin records under another app remain.
        modelAdmin.add(new QFilter("fidmmodel", "in", ids));
        modelAdmin.add(new QFilter("app", "=", appId));
        DeleteServiceHelper.delete("bcm_modelperm", modelAdmin.toArray());
    }

    //删除确认后
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        switch (callBackId) {
            case BTN_DELETE:
                // Only Yes goes ahead; Cancel changes nothing and writes no log.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    BillList billList = this.getControl(BILLSTAP);
                    Set<Object> ids = new HashSet<>(10);
                    // Primary keys are read from the list's selection at the moment of
                    // confirmation.
                    billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                    // Built before deleteModel because it queries the number and name of the
                    // selected models, which no longer exist after a full delete.
                    AnalysisOpLogParam logParam = getMultiLogParam(billList);
                    // checkModelRelated shows its own tip when it blocks the delete, so this
                    // branch only writes the failure log.
                    if (!checkModelRelated(ids)) {
                        // deleteModel rethrows on failure, so the success log and message are
                        // reached only after its transaction has closed without error.
                        deleteModel(ids);
                        refreshBillList();
                        logParam.buildOpResult(OperationResult.SUCCESS);
                        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_04", "fi-bcm-formplugin"));
                    } else {
                        logParam.buildOpResult(OperationResult.FAILURE);
                        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                    }
                }
                break;
        }
    }

    private boolean checkModelRelated(Set<Object> ids) {
        QFilter qFilter = new QFilter("model", "in", ids);

        // Checks run in order and the first hit returns true with a single tip: enabled status
        // first, then variables, datasets, templates, chapters, reports and components. Any status
        // other than "0" counts as enabled.
        DynamicObject dm = QueryServiceHelper.queryOne("fidm_model", "id,status",new QFilter("id", "in", ids).toArray());
        if (dm!=null && !"0".equals(dm.getString("status"))){
            this.getView().showTipNotification(ResManager.loadKDString("已启用体系不可删除！", "DiscModelListPlugin_26", "fi-bcm-formplugin"));
            return true;
        }
        // 体系中的变量
        if (QueryServiceHelper.exists("fidm_disc_variable", new QFilter[]{new QFilter("model", "in", ids)})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在变量，不可删除。", "DiscModelListPlugin_6", "fi-bcm-formplugin"));
            return true;
        }
        // 需要判断 当前体系中是否有 数据集
        if (QueryServiceHelper.exists("fidm_dataset", new QFilter[]{new QFilter("discmodel", "in", ids)})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在数据集，不可删除。", "DiscModelListPlugin_7", "fi-bcm-formplugin"));
            return true;
        }
        // 需要判断 当前体系中是否有 模板
        if (QueryServiceHelper.exists("fidm_template", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在模板，不可删除。", "DiscModelListPlugin_8", "fi-bcm-formplugin"));
            return true;
        }
        // 需要判断 当前体系中是否有 章节
        if (QueryServiceHelper.exists("fidm_chapter", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在章节，不可删除。", "DiscModelListPlugin_10", "fi-bcm-formplugin"));
            return true;
        }
        // 需要判断 当前体系中是否有 报告
        if (QueryServiceHelper.exists("fidm_report", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在报告，不可删除。", "DiscModelListPlugin_11", "fi-bcm-formplugin"));
            return true;
        }
        // 需要判断 当前体系中是否有 组件
        if (QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("该体系下存在组件，不可删除。", "DiscModelListPlugin_9", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    private void deleteModel(Set<Object> ids) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("fidm_model", "id,apptype,", new QFilter[]{new QFilter("id", "in", ids)});
        // Groups the loaded models by apptype. Example: a "3" model deleted from FAR is updated to
        // "1" and stays listed outside FAR, while a "2" model deleted from FAR is removed
        // entirely.
        Map<String, List<DynamicObject>> result = Arrays.stream(objs).collect(Collectors.groupingBy(s -> s.getString("apptype")));
        List<DynamicObject> waitUpdate = new ArrayList<>(10);
        Set<Long> waitDelete = new HashSet<>(10);

        // 根据 当前应用来删除不同数据
        final ApplicationTypeEnum application = getApplicationType();

        // apptype 只有同时属于两个应用才会更新,否则全部删除
        result.forEach((k, v) -> {
            if ("3".equals(k)) {
                // 同时属于两个应用
                if (ApplicationTypeEnum.FAR == application) {
                    // 从FAR删除时,apptype改为"1"
                    v.stream().forEach(s -> {
                        s.set("apptype", "1");
                        waitUpdate.add(s);
                    });
                } else {
                    v.stream().forEach(s -> {
                        s.set("apptype", "2");
                        waitUpdate.add(s);
                    });
                }

            } else {
                // Every group other than "3" goes to waitDelete by id.
                Set<Long> tagids = v.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
                waitDelete.addAll(tagids);
            }
        });
        // The deletes, the apptype updates and the admin cleanup share one transaction. If any one
        // of them throws, all are rolled back. The exception is logged and rethrown, so the caller
        // does not report success.
        TXHandle tx = TX.required();

        try {
            DeleteServiceHelper.delete("fidm_model", new QFilter[]{new QFilter("id", "in", waitDelete)});
            // User selections that point at deleted models are removed only for the current
            // application's index.
            DeleteServiceHelper.delete("bcm_userselect", new QFilter[]{new QFilter("dmmodel", "in", waitDelete), new QFilter("application", "=", application.index)});
            SaveServiceHelper.update(waitUpdate.toArray(new DynamicObject[0]));
            // Admins are removed for all ids, including models that are kept with a reduced
            // apptype, since those models no longer carry this app's apptype value.
            deleteModelAdmin(ids);
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        // Permission cleanup runs after the transaction has closed, so a failure from here on does
        // not roll back the deletes.
        String apptype = this.getView().getFormShowParameter().getAppId();
        // Takes the first loaded model; the delete button reaches this point only after
        // selectCheck has required exactly one selected row.
        Long modelId = objs[0].getLong("id");
        // A model kept for the other app has its permission items for this app removed; a fully
        // deleted model instead has its user and group permission links removed.
        if (!CollectionUtils.isEmpty(waitUpdate)) {
            BcmFunPermissionHelper.dmDeletePermByModelId(modelId, apptype);//新增权限点删除
        } else if (!CollectionUtils.isEmpty(waitDelete)) {
            BcmFunPermissionHelper.delDmPermUserByModelId(modelId);//删除权限点人员用户组权限点关系表
        }
        // Role links to the model are removed in both cases, for the app id derived from the show
        // parameter.
        String appId = BcmFunPermissionHelper.getAppID(this.getView().getFormShowParameter().getAppId());
        //删除角色与体系关联数据
        BcmFunPermissionHelper.delDmPermUserRoleByModelId(modelId, appId);
    }


    private void actionDelete() {
        BillList billList = this.getControl(BILLSTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的体系。", "DiscModelListPlugin_12", "fi-bcm-formplugin"));
            return;
        }
        // Ids are compared as strings so keys of any type match; deleting the model the user is
        // currently in is refused and logged as a failed delete.
        boolean containCurrent = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).anyMatch(s -> Objects.equals(this.getDMModelId().toString(), s.toString()));
        if (containCurrent) {
            AnalysisOpLogParam logParam = getMultiLogParam(billList).buildOpResult(OperationResult.FAILURE);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            this.getView().showTipNotification(ResManager.loadKDString("当前模型不可删除。", "DiscModelListPlugin_24", "fi-bcm-formplugin"));
            return;
        }

        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_model", "id,status", new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        // Any selected model whose status reads as true blocks the delete before the confirm box
        // is shown; confirmCallBack later checks status again with its string test.
        if (dys.stream().anyMatch(dy -> dy.getBoolean("status"))) {
            AnalysisOpLogParam logParam = getMultiLogParam(billList).buildOpResult(OperationResult.FAILURE);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            this.getView().showTipNotification(ResManager.loadKDString("已启用的体系不可删除。", "DiscModelListPlugin_26", "fi-bcm-formplugin"));
            return;
        }
        // The callback id BTN_DELETE routes the answer to confirmCallBack.
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除", "DiscModelListPlugin_14", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(BTN_DELETE, this));
    }

    private void actionEnable(int i) {
        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // The target status as a string: i = 1 gives "1" and i = 0 gives "0".
        String enable = i == 0 ? "0" : "1";
        String msg = i == 0 ? ResManager.loadKDString("已禁用。", "PaperTemplateListPlugin_15", "fi-bcm-formplugin")
                : ResManager.loadKDString("已启用。", "DiscModelListPlugin_25", "fi-bcm-formplugin");
        Map<Long, DynamicObject> modelStatus = DiscModelService.getDiscModelStatus(dys.getPrimaryKeyValues());
        List<Long> primaryKeyValues = new ArrayList<>(dys.size());
        // The number and name of each selected model feed the log's format parameters.
        DynamicObjectCollection dyc = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dys.size());
        dyc.forEach(dy -> formatParamsList.add(new Object[]{dy.getString("number"), dy.getString("name")}));
        AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.MODEL)
                .buildFormNumber("fidm_model").buildAppId(this.getView()).buildFormatParamsList(formatParamsList);
        // Models already at the target status are skipped. Example: enabling a model whose status
        // is "1" leaves the list empty, which is logged as a failure with the already-enabled tip,
        // and nothing is updated.
        for (Map.Entry<Long, DynamicObject> entry : modelStatus.entrySet()) {
            if (enable.equals(entry.getValue().getString("status"))) {
                continue;
            }
            primaryKeyValues.add(entry.getKey());
        }
        //日志
        if (i == 1) {
            logParam.buildOpName(OperationName.ENABLE).buildOpResult(OperationResult.SUCCESS);
            if (primaryKeyValues.isEmpty()) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                this.getView().showTipNotification(ResManager.loadKDString("体系已启用。", "DiscModelListPlugin_15", "fi-bcm-formplugin"));
                return;
            }
        } else if (i == 0) {
            logParam.buildOpName(OperationName.DISABLE).buildOpResult(OperationResult.SUCCESS);
            if (primaryKeyValues.isEmpty()) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                this.getView().showTipNotification(ResManager.loadKDString("体系已禁用。", "DiscModelListPlugin_16", "fi-bcm-formplugin"));
                return;
            }
        }
        // Only models whose status actually changes are updated; the success log, the message and
        // the refresh follow.
        DiscModelService.updateDiscModelStatus(i + "", primaryKeyValues.toArray());
        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        this.getView().showSuccessNotification(msg);
        refreshBillList();
    }

    private void openGuidePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "fidm_modelguide";
        formShowParameter.setFormId(formId);
        // The guide gets this page as its parent, and its callback id makes closedCallBack refresh
        // the list when it closes.
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "fidm_modelguide"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public String getModelSign() {
        return "";
    }

    private AnalysisOpLogParam getMultiLogParam(BillList billList) {
        // Builds one Object[] of number and name per selected model for the log text; the result
        // is left unset, and each caller sets SUCCESS or FAILURE.
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dys.size());
        dys.forEach(dy -> formatParamsList.add(new Object[]{dy.getString("number"), dy.getString("name")}));
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.MODEL).buildOpName(OperationName.DELETE_MODEL)
                .buildFormNumber("fidm_model").buildAppId(this.getView()).buildFormatParamsList(formatParamsList);
    }
}
