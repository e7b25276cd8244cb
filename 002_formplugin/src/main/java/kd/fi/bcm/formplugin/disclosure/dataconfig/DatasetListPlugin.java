/*
 * Drives a list form of disclosure datasets: a fixed tree of dataset types filters a bill list,
 * and toolbar buttons create, edit, copy, delete, enable, disable, preview, import and export the
 * selected rows. The page cache is the shared state. focusnodeid, rootNodeId and dmmodelid decide
 * which rows refreshBillList queries, while readonlydataset and dataset hold permission results
 * for the current selection. afterCreateNewData has to build the tree before the first refresh,
 * because isRootNode compares against the root id that initTree caches. Dialogs and confirm boxes
 * return through closedCallBack and confirmCallBack, which route by action id and mostly end by
 * refreshing the list.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogHelper;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogParam;
import kd.fi.bcm.formplugin.faranalysis.log.OperationCategory;
import kd.fi.bcm.formplugin.faranalysis.log.OperationName;
import kd.fi.bcm.formplugin.faranalysis.log.OperationResult;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * @description: 数据集列表
 */
public class DatasetListPlugin extends AbstractBaseDMListPlugin {

    /**
     * Control key of the dataset bill list; every method that reads the selection or reloads rows
     * looks the list up by this key.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String TREE_KEY = "treeview_group";
    /**
     * Key of the model selector field; propertyChanged reacts to it and getModelSign returns it.
     */
    private static final String ctl_discmodel = "dmmodel";

    /**
     * Close callback id shared by the new, edit and copy dialogs, so closedCallBack handles all
     * three the same way.
     */
    private static final String DATASET_NEW_CLOSE = "dataset_new_close";
    private static final String DATASET_DELETE_CONFIRM = "delete_dataset_confirm";
    private static final String DATASET_EXPORT_CONFIRM = "dataset_export_confirm";

    /**
     * Page cache key "dataset" where listRowClick stores "true" or "false"; openEditPage forwards
     * whatever is under this key to the edit form as its "dataset" parameter.
     */
    private static final String ISDATASETREADONLY = "dataset";
    /**
     * Page cache key for the JSON list of read-only dataset ids; btn_refresh removes it so the
     * next row click queries permissions again.
     */
    private static final String READONLYDATASET = "readonlydataset";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: initTree caches rootNodeId and sets focusnodeid to the root, and
        // refreshBillList reads both through isRootNode, so the tree must exist before the first
        // refresh.
        initTree();
        Long modelId = getDMModelId();
        // 设置体系
        getModel().setValue(ctl_discmodel, modelId);
        // Kept as a string in the cache; getModelId parses it back and prefers it over
        // getDMModelId.
        getPageCache().put("dmmodelid", String.valueOf(modelId));

        // With the root focused, this first refresh applies no type filter and shows every dataset
        // of the model.
        refreshBillList();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Editing is still reachable through the name hyperlink, which checks btn_edit permission
        // on its own.
        super.afterBindData(e);
        // 隐藏列表的编辑按钮
        this.getView().setVisible(false, "btn_edit");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加树的点击事件监听器
        TreeView treeView = (TreeView) this.getControl(TREE_KEY);
        // Each node click caches the node id and reloads the list; refreshBillList then uses that
        // id as the dataset type filter.
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                refreshBillList();
            }
        });

        // 添加单据列表点击事件监听器
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // Name hyperlinks open the edit page, and row clicks (registered on this plugin) go to
        // listRowClick to recheck read-only permissions.
        billList.addHyperClickListener(this::billListHyperLinkClick);

        // 添加单据列表行点击事件监听器
        billList.addListRowClickListener(this);
    }

    /**
     * Excludes datasets the user may not see: ids under permission class "1" from the permission
     * multimap are added to a not-in condition on the given filter, which is changed in place.
     */
    private void addPermClassFilter(QFilter qFilter) {
        Set<Long> noPermId = new HashSet<>(16);
        // The app id here comes from the form show parameter, while getReadOnlyIds passes
        // getBizAppId().
        noPermId.addAll(PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", getDMModelId(), getUserId(), getView().getFormShowParameter().getAppId()).get("1"));
        qFilter.and(new QFilter("id", "not in", noPermId));
    }

    private void refreshBillList() {
        // Always-true seed condition, so every later condition can be appended with and.
        QFilter qFilter = new QFilter("1", "=", 1);
        // getModelId prefers the model cached by the selector change over the default one.
        long modelId = getModelId();
        qFilter.and("discmodel", "=", modelId);
        // Only scope "1" datasets are listed; openEditPage passes the same scope to the edit form
        // and exportData filters on it too.
        qFilter.and("scope", "=", "1");

        // Tree node ids double as dataset type values: after clicking node "3" the filter gains
        // type = "3", while the root node adds no type condition.
        String focusNodeId = getPageCache().get("focusnodeid");
        if (!isRootNode(focusNodeId)) {
            qFilter.and("type", "=", focusNodeId);
        }

        // Permission filtering is appended last, after model, scope and type.
        this.addPermClassFilter(qFilter);
        // Selection is cleared before the new filter is applied so getSelectedRows does not return
        // rows from the previous filter.
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // 清除之前的选择数据
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        // A fresh FilterParameter replaces the previous one on every refresh, so conditions never
        // accumulate.
        fp.getQFilters().add(qFilter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the model selector is handled here; other property changes only reach the base
        // class.
        if (ctl_discmodel.equals(propertyName)) {
            // 切换体系刷新列表
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Reselecting the same model (equal primary keys) returns early without a refresh.
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // A cleared selector removes the cached id, so getModelId falls back to getDMModelId.
            if (newValue == null) {
                getPageCache().remove("dmmodelid");
            } else {
                getPageCache().put("dmmodelid", newValue.getString("id"));
            }
            // 刷新页面列表
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            // 工具栏
            case "btn_new":
                // 新增窗口
                actionNew();
                break;
            case "btn_refresh":
                //刷新
                getPageCache().remove(READONLYDATASET);
                // Refresh also drops the cached read-only ids and re-enables the batch buttons,
                // since refreshBillList clears the selection they were computed for.
                this.setButtonEnable(Boolean.TRUE);
                refreshBillList();
                break;
            case "btn_edit":
                actionEdit();
                break;
            case "btn_del":
                actionDelete();
                break;
            case "btn_copy":
                actionCopy();
                break;
            case "btn_enable":
                actionEnable(true);
                break;
            case "btn_disable":
                actionEnable(false);
                break;
            case "btn_preview":
                openPreviewPage();
                break;
            case "btn_import":
                importData();
                break;
            case "btn_export":
                // Export goes through the checks in beforeExport rather than straight to
                // exportData.
                beforeExport();
                break;
            default:
                break;
        }
    }

    /**
     * With rows selected, two existence checks each raise the same Yes/No confirm, and a Yes in
     * confirmCallBack then exports; with none selected, a tip is shown and every dataset of the
     * model is exported.
     */
    private void beforeExport() {
        // 导出数据集列表
        BillList list = (BillList) getControl(BILLLISTAP);
        if (list.getSelectedRows().size() != 0) {
            Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
            //校验所选数据集中是否有多个数值数据集
            QFilter filter = new QFilter("id", "in", ids).and("type", "=", DataSetTypeEnum.MULTIPLE_VALUED.getType());
            boolean exists = QueryServiceHelper.exists("fidm_dataset", filter.toArray());
            if (exists) {
                //提示
                this.getView().showConfirm(ResManager.loadKDString("\u62a5\u8868\u5207\u7247\u6570\u636e\u96c6\u548c\u591a\u4e2a\u6570\u503c\u6570\u636e\u96c6\u65e0\u6cd5\u5bfc\u51fa\uff0c\u662f\u5426\u7ee7\u7eed\u5bfc\u51fa\uff1f", "DatasetListPlugin_38", "fi-bcm-formplugin", new Object[0])
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener(DATASET_EXPORT_CONFIRM, this));
                return;
            }
            //校验所选数据集的数据来源是否为组件
            filter = new QFilter("dataset.id", "in", ids).and("datasrctype", "=", DataSrcTypeEnum.COMPONENT.getType());
            exists = QueryServiceHelper.exists("fidm_dataset_single", filter.toArray());
            if (exists) {
                //提示
                this.getView().showConfirm(ResManager.loadKDString("\u62a5\u8868\u5207\u7247\u6570\u636e\u96c6\u548c\u591a\u4e2a\u6570\u503c\u6570\u636e\u96c6\u65e0\u6cd5\u5bfc\u51fa\uff0c\u662f\u5426\u7ee7\u7eed\u5bfc\u51fa\uff1f", "DatasetListPlugin_38", "fi-bcm-formplugin", new Object[0])
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener(DATASET_EXPORT_CONFIRM, this));
                return;
            }
            // Neither kind found, so export runs without asking.
            exportData();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u6ce8\u610f\u62a5\u8868\u5207\u7247\u6570\u636e\u96c6\u548c\u591a\u4e2a\u6570\u503c\u6570\u636e\u96c6\u65e0\u6cd5\u5bfc\u51fa\u3002", "DatasetListPlugin_39", "fi-bcm-formplugin", new Object[0]));
            // Tip first, then an export of the whole model, since exportData adds no id condition
            // when nothing is selected.
            exportData();
        }
    }

    /**
     * Prepares each exported row: rows whose data source is CURRENT_MODEL are rejected when the
     * current model's modeltype equals the EB type, blank data source numbers are filled from
     * bcm_model, and the membernum JSON array is flattened to text.
     */
    @Override
    public void handleDys(DynamicObject[] dys) {
        //预算体系导出不支持当前模型数据集
        DynamicObject model = DMDataReader.getModel(getModelId());
        boolean isEb = false;
        if (Objects.equals(DisModelTypeEnum.EB.getType(), model.getString("modeltype"))) {
            isEb = true;
        }
        String entityName = "bcm_model";
        Map<Long, String> modelMap = Maps.newHashMap();
        for (DynamicObject dy : dys) {
            // Throwing stops processing at the first such row, so no later rows are converted.
            if (isEb && Objects.equals(dy.getString("datasrctype"), DataSrcTypeEnum.CURRENT_MODEL.getType())) {
                throw new KDBizException(ResManager.loadKDString("\u9884\u7b97\u6570\u636e\u96c6\u6682\u4e0d\u652f\u6301\u5bfc\u51fa", "DatasetListPlugin_37", "fi-bcm-formplugin", new Object[0]));
            }
            // 转换数据来源编码
            long dataSrcId = dy.getLong("datasrcid");
            String number = dy.getString("datasrcnumber");
            if (StringUtils.isBlank(number)) {
                // modelMap caches shownumber per source id, so ten rows from the same source model
                // cost one query, not ten.
                if (modelMap.containsKey(dataSrcId)) {
                    dy.set("datasrcnumber", modelMap.get(dataSrcId));
                } else {
                    // 根据模型获取number
                    DynamicObject srcModel = QueryServiceHelper.queryOne(entityName, "shownumber", new QFilter[]{new QFilter("id", "=", dataSrcId)});
                    number = srcModel.getString("shownumber");
                    dy.set("datasrcnumber", number);
                    modelMap.put(dataSrcId, number);
                }
            }
            if (StringUtils.isNotBlank(dy.getString("membernum"))) {
                // membernum holds a JSON string array; for example ["A","B"] becomes the text A,B.
                String[] membernum = SerializationUtils.fromJsonString(dy.getString("membernum"), String[].class);
                dy.set("membernum", String.join(",", membernum));
            }
        }
    }

    private void exportData() {
        try {
            // Queries the child entity fidm_dataset_single through its dataset reference,
            // restricted to the current model.
            QFBuilder filter = new QFBuilder("dataset.discmodel", "=", getModelId());
            BillList list = (BillList) getControl(BILLLISTAP);
            // COMPONENT is left out of the type list, so component-sourced rows are skipped even
            // after the user confirms the export.
            List<String> types = Lists.newArrayList(DataSrcTypeEnum.MERGE_MODEL.getType(), DataSrcTypeEnum.RPT_MODEL.getType(), DataSrcTypeEnum.CURRENT_MODEL.getType());
            filter.and("dataset.scope", "=", "1").and("datasrctype", "in", types);
            // Selected rows narrow the export to those dataset ids; with no selection the whole
            // model is exported.
            if (list.getSelectedRows().size() != 0) {
                filter.and(new QFilter("dataset", "in", list.getSelectedRows().getPrimaryKeyValues()));
            }
            // Delegates to the inherited exportData with the entity, filters, a caption and the
            // template number fidm_dataset_single_IMPT_S.
            exportData("fidm_dataset_single", filter.toArray(), ResManager.loadKDString("\u6570\u636e\u96c6\u5217\u8868\u5bfc\u51fa", "DatasetListPlugin_36", "fi-bcm-formplugin", new Object[0]), "fidm_dataset_single_IMPT_S");
        } catch (Exception e) {
            // Any exception is reported as a tip with its message inserted through %s instead of
            // propagating.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5bfc\u51fa\u5931\u8d25\uff1a%s", "DatasetListPlugin_35", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
        }

    }

    private void importData() {
        // The "importdataback" id is routed in closedCallBack, which refreshes the list after the
        // import dialog closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        String listName = ResManager.loadKDString("\u6570\u636e\u96c6\u5217\u8868", "DatasetListPlugin_34", "fi-bcm-formplugin", new Object[0]);
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
        // Opens the shared import flow for fidm_dataset_single, naming DataSetImportPlugin as the
        // import handler and passing the model id and application type.
        AbsCommonImport.invokeOperation("fidm_dataset_single", "kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetImportPlugin", closeCallBack, getModelId(), typeEnum, getView(), listName);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        switch (actionId) {
            case DATASET_NEW_CLOSE:
                // Return data is null when the dialog closed without a result, so the list is
                // refreshed only after a save.
                if (evt.getReturnData() != null) {
                    refreshBillList();
                }
                break;
            case "importdataback":
                // Import always refreshes, whatever the import returned.
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case DATASET_DELETE_CONFIRM:
                // Deletion runs only on Yes; No or closing the box leaves the data untouched.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    actionDeleteResult();
                }
                break;
            case DATASET_EXPORT_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // A Yes here means the user accepts that unsupported datasets are left out of
                    // the export.
                    exportData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 新增窗口打开
     */
    private void actionNew() {

        String focusNodeId = getPageCache().get("focusnodeid");
        // With no focus cached, "0" is used, which the next check also rejects.
        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = "0";
        }
        // Datasets must be created under a type node; for example, with focus "root" the method
        // stops with a tip.
        if (isRootNode(focusNodeId) || "0".equals(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0b\u4e0d\u80fd\u65b0\u589e\u3002", "DatasetListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 体系必须不为空
        long modelId = this.getModelId();
        // 0 means no model is resolved from the cache or the default.
        if (modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("\u201c\u4f53\u7cfb\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "DatasetListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 预算体系不支持新增数据集
        DynamicObject originModel = getDMModel();
        // A model whose modeltype equals the EB type cannot create datasets.
        if (!Objects.isNull(originModel) && Objects.equals(originModel.get("modeltype"), DisModelTypeEnum.EB.getType())) {
            getView().showTipNotification(ResManager.loadKDString("\u9884\u7b97\u4f53\u7cfb\u6682\u4e0d\u652f\u6301\u521b\u5efa\u6570\u636e\u96c6\u3002", "DatasetListPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(ResManager.loadKDString("\u65b0\u589e\u6570\u636e\u96c6", "DatasetListPlugin_3", "fi-bcm-formplugin", new Object[0]));

        // Nodes "1" and "2" share the single-value edit form, and node "3" uses the multi-value
        // form; the node id is also passed on as the new dataset's type.
        if ("1".equals(focusNodeId) || "2".equals(focusNodeId)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else if ("3".equals(focusNodeId)) {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        fsp.setCustomParam("dmmodelid", "" + modelId);
        fsp.setCustomParam("type", focusNodeId);

        getView().showForm(fsp);
    }

    /**
     * 编辑按钮
     */
    private void actionEdit() {
        // Needs exactly one selected row; the row's string form is parsed as the dataset id.
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "DatasetListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        openEditPage(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", false);
    }

    /**
     * 删除按钮
     */
    private void actionDelete() {
        // Only asks for confirmation; the actual deletion runs in actionDeleteResult after a Yes
        // in confirmCallBack.
        BillList billList = (BillList) getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5220\u9664\u7684\u6570\u636e\u3002", "DatasetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u662f\u5426\u5220\u9664\uff1f", "DatasetListPlugin_5", "fi-bcm-formplugin", new Object[0])
                , MessageBoxOptions.YesNo, new ConfirmCallBackListener(DATASET_DELETE_CONFIRM, this));
    }

    /**
     * 删除数据集
     */
    private void actionDeleteResult() {
        // Each selected dataset is re-read and checked on its own, then all passing ids are
        // deleted in one call, so one blocked dataset does not stop the others.
        String msg = "";
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        Set<Long> ids = new HashSet<>(2);
        // Both log params are sized to the selection; for example, with 3 rows selected and 1
        // enabled, the failure log gets 1 entry and the success log 2.
        AnalysisOpLogParam logParamSuccess = this.getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.SUCCESS);
        AnalysisOpLogParam logParamFailure = this.getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.FAILURE);
        // The disclosure model supplies the number and name written into every log entry.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", getDMModelId())});
        for (ListSelectedRow row : billList.getSelectedRows()) {
            // 数据校验
            DynamicObject dynamicObject = DatasetServiceHelper.getDataSetById(LongUtil.toLong(row.getPrimaryKeyValue()));
            // A dataset removed meanwhile gets a tip naming its row and is recorded in neither
            // log.
            if (dynamicObject == null) {
                msg = String.format(ResManager.loadKDString("%s\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u6570\u636e\u540e\u518d\u64cd\u4f5c\u3002", "DatasetListPlugin_28", "fi-bcm-formplugin", new Object[0]), row.getName());
                getView().showTipNotification(msg);
                continue;
            }
            //删除校验
            msg = this.checkActionDelete(dynamicObject.getLong("id"));
            // A non-empty message means a rule blocked deletion; that row is logged as a failure
            // and skipped.
            if (!StringUtils.isEmpty(msg)) {
                getView().showTipNotification(msg);
                logParamFailure.buildBatchFormatParams(model.getString("number"), model.getString("name"), dynamicObject.getString("number"), dynamicObject.getString("name"));
                continue;
            }
            logParamSuccess.buildBatchFormatParams(model.getString("number"), model.getString("name"), dynamicObject.getString("number"), dynamicObject.getString("name"));
            // The set drops repeated ids, so the success count reflects distinct datasets.
            ids.add(dynamicObject.getLong("id"));
        }

        if (ids.size() > 0) {
            // One batch delete for all ids that passed the checks.
            DatasetServiceHelper.deleteDataSet(ids);

            msg = String.format(ResManager.loadKDString("\u6210\u529f\u5220\u9664%s\u6761\u6570\u636e\u3002", "DatasetListPlugin_29", "fi-bcm-formplugin", new Object[0]), ids.size());
            getView().showSuccessNotification(msg);
        }
        //记录日志
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        // Both logs are written even when nothing was deleted, and the list is reloaded either
        // way.
        AnalysisOpLogHelper.batchWriteOperationLog(logParamFailure);
        refreshBillList();
    }

    /**
     * 检查删除条件
     *
     * @param datasetId 数据集id
     * @return 不可删除时的提示信息，可删除时为空
     */
    private String checkActionDelete(Long datasetId) {
        // Returns the first blocking reason in this order: enabled status, use by a multi-value
        // dataset, use by a catalogued module, use by a template, then use by a chapter group or
        // report; an empty string means deletion is allowed.
        String msg = "";
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        // A dataset that no longer exists yields an empty message, so this check never blocks it.
        if (dataset == null) {
            return msg;
        }
        String datasetName = dataset.getString("name");
        //是否启用
        if (dataset.getBoolean("status")) {
            // An enabled dataset is blocked before any reference lookup.
            return String.format(ResManager.loadKDString("\u6570\u636e\u96c6\"%s\"\u5df2\u542f\u7528,\u4e0d\u53ef\u5220\u9664\u3002", "DatasetListPlugin_33", "fi-bcm-formplugin", new Object[0]), datasetName);
        }
        // 判断是否被多值所引用
        DynamicObject multiDS = QueryServiceHelper.queryOne("fidm_dataset_multivalue", "id,dataset.name", new QFilter("single.dataset", "=", datasetId).toArray());
        if (multiDS != null) {
            msg = String.format(ResManager.loadKDString("\u6570\u636e\u96c6\u3010%1$s\u3011\u88ab\u591a\u503c\u6570\u636e\u96c6\u3010%2$s\u3011\u5f15\u7528\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "DatasetListPlugin_24", "fi-bcm-formplugin", new Object[0]), datasetName, multiDS.getString("dataset.name"));
            return msg;
        }
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "id,number,name,catalog.id",
                new QFilter[]{new QFilter("datasetid", "=", datasetId)});
        if (module == null) {
            return msg;
        }
        // Once a module references the dataset, this generic message becomes the result even when
        // no catalog or chapter is found later.
        msg = String.format(ResManager.loadKDString("\u6570\u636e\u96c6\"%s\"\u5df2\u88ab\u5f15\u7528\uff0c\u6682\u65e0\u6cd5\u5220\u9664\u3002", "DatasetListPlugin_25", "fi-bcm-formplugin", new Object[0]), datasetName);
        Long moduleId = module.getLong("id");
        // Only a catalog id above 0 whose catalog row still exists switches to the component
        // library message.
        if (module.getLong("catalog.id") > 0) {
            DynamicObject cate = QueryServiceHelper.queryOne("fidm_modulecatalog", "id,name,catalogtype", new QFilter[]{new QFilter("id", "=", module.getLong("catalog.id"))});
            if (cate != null) {
                msg = String.format(ResManager.loadKDString("\u6570\u636e\u96c6\u3010%1$s\u3011\u88ab\u7ec4\u4ef6\u5e93\u5f15\u7528\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "DatasetListPlugin_24", "fi-bcm-formplugin", new Object[0]), datasetName);
                return msg;
            }
        }

        // Looks up a chapter whose entries use the module found above.
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "id,name,number,entryentity,template.id,template.name,template.templatecatalog.catalogtype,group.id",
                new QFilter[]{new QFilter("entryentity.module", "=", moduleId)});
        if (chapter == null) {
            return msg;
        }
        Long chapterId = chapter.getLong("id");
        if (chapterId != null && chapterId > 0) {
            // 判断是否被模板引用
            if (chapter.getLong("template.id") > 0) {
                String catalogtype = chapter.getString("template.templatecatalog.catalogtype");
                // Catalog type "2" selects a different message from other template catalog types;
                // both name the template and return at once.
                if ("2".equals(catalogtype)) {
                    msg = String.format(ResManager.loadKDString("\u6570\u636e\u96c6\u3010%1$s\u3011\u88ab\u5206\u6790\u8bbe\u8ba1\u3010%2$s\u3011\u5f15\u7528\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "DatasetListPlugin_31", "fi-bcm-formplugin", new Object[0]),
                            datasetName, chapter.getString("template.name"));
                } else {
                    msg = String.format(ResManager.loadKDString("\u6570\u636e\u96c6\u3010%1$s\u3011\u88ab\u62a5\u544a\u6a21\u677f\u3010%2$s\u3011\u5f15\u7528\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "DatasetListPlugin_26", "fi-bcm-formplugin", new Object[0]),
                            datasetName, chapter.getString("template.name"));
                }
                return msg;
            }
            //判断是否被章节引用
            if (chapter.getLong("group.id") > 0) {
                // The group message does not return here; the report check below can still replace
                // it with a report-based message.
                msg = String.format(ResManager.loadKDString("\u6570\u636e\u96c6\u3010%1$s\u3011\u88ab\u7ae0\u8282\u5e93\u3010%2$s\u3011\u5f15\u7528\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "DatasetListPlugin_30", "fi-bcm-formplugin", new Object[0]),
                        datasetName, chapter.getString("name"));
            }
            //判断是否被报告引用
            DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name,entryentity,entryentity.chapter",
                    new QFilter[]{new QFilter("entryentity.chapter", "=", chapterId)});
            // A report whose entries contain the chapter gives the final message.
            if (report != null) {
                msg = String.format(ResManager.loadKDString("\u6570\u636e\u96c6\u3010%1$s\u3011\u88ab\u6211\u7684\u62a5\u544a\u3010%2$s\u3011\u5f15\u7528\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "DatasetListPlugin_24", "fi-bcm-formplugin", new Object[0]),
                        datasetName, report.getString("name"));
                return msg;
            }
        }
        return msg;
    }

    /**
     * 复制按钮
     */
    private void actionCopy() {
        // Same single-row rule as edit; the edit form receives isCopy = true and a different
        // caption.
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "DatasetListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        openEditPage(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", true);
    }

    /**
     * 打开数据预览窗口
     */
    private void openPreviewPage() {
        // Preview needs exactly one row and passes the current model id with the parsed dataset
        // id.
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "DatasetListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DatasetServiceHelper.openPreviewPage(this, getModelId(), Long.parseLong(selectedRows.get(0).toString()));
    }

    /**
     * 启用或禁用
     *
     * @param enable 是否启用
     */
    private void actionEnable(boolean enable) {
        // Sets status, modifier and modify time on all selected datasets, saves them in one call,
        // writes one success log for the batch and refreshes the list; nothing happens if
        // loadSelectedRows returns null.
        DynamicObject[] dyns = loadSelectedRows();
        if (dyns != null && dyns.length > 0) {
            for (DynamicObject dyn : dyns) {
                // Status is written as the strings "1" and "0".
                dyn.set("status", enable ? "1" : "0");
                dyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dyn.set("modifytime", TimeServiceHelper.now());
            }
            DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", this.getDMModelId())});

            // One log entry per dataset, each holding the model number and name followed by the
            // dataset number and name.
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dyns.length);
            Arrays.stream(dyns).forEach(dyn -> formatParamsList.add(new Object[]{model.getString("number"), model.getString("name")
                    , dyn.getString("number"), dyn.getString("name")}));
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.DATASET).buildFormNumber("fidm_dataset")
                    .buildAppId(getView()).buildOpResult(OperationResult.SUCCESS).buildFormatParamsList(formatParamsList);
            SaveServiceHelper.save(dyns);
            if (enable) {
                // The operation name is chosen after the save, but the log is only written once
                // the save call has returned.
                logParam.buildOpName(OperationName.ENABLE);
                getView().showSuccessNotification(ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002", "DatasetListPlugin_16", "fi-bcm-formplugin", new Object[0]));

            } else {
                logParam.buildOpName(OperationName.DISABLE);
                getView().showSuccessNotification(ResManager.loadKDString("\u7981\u7528\u6210\u529f\u3002", "DatasetListPlugin_17", "fi-bcm-formplugin", new Object[0]));
            }
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            refreshBillList();
        }
    }

    /**
     * Returns null both when nothing is selected (tip shown in getSelectedRowIds) and when none of
     * the ids load (error shown here), so callers only need a null or empty check.
     */
    private DynamicObject[] loadSelectedRows() {
        Set<Long> selectedRowIds = getSelectedRowIds();
        if (selectedRowIds == null || selectedRowIds.size() <= 0) {
            return null;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", selectedRowIds);
        // Only the fields actionEnable reads or writes are loaded.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset", "id,number,status,type,modifier,modifytime",
                qfBuilder.toArray());
        // 数据校验
        if (dyns == null || dyns.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6570\u636e\u9519\u8bef\u3002", "DatasetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return dyns;
    }

    /**
     * Collects the selected ids into a set, parsing each row's string form as a Long; returns null
     * with a tip when nothing is selected.
     */
    private Set<Long> getSelectedRowIds() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if (selectedRows == null || selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5177\u4f53\u884c\u3002", "DatasetListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        Set<Long> idList = new HashSet<>(selectedRows.size());

        for (ListSelectedRow selectedRow : selectedRows) {
            idList.add(Long.valueOf(selectedRow.toString()));
        }
        return idList;
    }

    /**
     * Toggles only the four batch buttons; new, edit, preview, import and export keep their state.
     */
    protected void setButtonEnable(Boolean status) {
        this.getView().setEnable(status, "btn_copy");
        this.getView().setEnable(status, "btn_del");
        this.getView().setEnable(status, "btn_enable");
        this.getView().setEnable(status, "btn_disable");
    }

    /**
     * 初始化树形
     */
    private void initTree() {
        // Builds the tree from the flat list of buildTreeList and caches the root id twice: as the
        // current focus and as the reference isRootNode compares with.
        TreeNode root = new TreeNode();
        String rootId = "root";
        List<Map<String, String>> treeList = buildTreeList();
        root.setId(rootId);
        getPageCache().put("focusnodeid", rootId);
        getPageCache().put("rootNodeId", rootId);
        root.setParentid("");
        root.setText(ResManager.loadKDString("\u6570\u636e\u96c6\u5206\u7ec4", "DatasetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
        // The node list is cached as JSON alongside the tree.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // BCMTreeUtils attaches children under the root and expands every node before the tree is
        // added and focused.
        BCMTreeUtils.setEntryNode(root, treeList, rootId);
        BCMTreeUtils.spreadAllNode(root);

        TreeView tree = (TreeView) this.getControl(TREE_KEY);
        tree.addNode(root);
        tree.focusNode(root);
    }

    /**
     * Flat node list linked by parentid: the root has parentid "0", and the three children have
     * parentid "root" and ids "1", "3" and "2" in list order; these ids are the dataset type
     * values that refreshBillList, actionNew and openEditPage test.
     */
    private List<Map<String, String>> buildTreeList() {
        List<Map<String, String>> treeList = new ArrayList<>(8);
        Map<String, String> root = new HashMap<>(8);
        root.put("id", "root");
        root.put("name", ResManager.loadKDString("\u6570\u636e\u96c6\u5206\u7ec4", "DatasetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
        root.put("number", "root");
        root.put("parentid", "0");
        treeList.add(root);

        Map<String, String> dz = new HashMap<>(8);
        dz.put("id", "1");
        dz.put("name", ResManager.loadKDString("\u5355\u4e2a\u6570\u503c", "DatasetListPlugin_20", "fi-bcm-formplugin", new Object[0]));
        dz.put("number", "DZ");
        dz.put("parentid", "root");
        treeList.add(dz);

        Map<String, String> mz = new HashMap<>(8);
        mz.put("id", "3");
        mz.put("name", ResManager.loadKDString("\u591a\u4e2a\u6570\u503c", "DatasetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
        mz.put("number", "MZ");
        mz.put("parentid", "root");
        treeList.add(mz);

        Map<String, String> dh = new HashMap<>(8);
        dh.put("id", "2");
        dh.put("name", ResManager.loadKDString("\u591a\u884c\u6570\u636e", "DatasetListPlugin_22", "fi-bcm-formplugin", new Object[0]));
        dh.put("number", "DH");
        dh.put("parentid", "root");
        treeList.add(dh);

        return treeList;
    }

    private boolean isRootNode(String nodeId) {
        // Compares against the id cached by initTree, so it only works after the tree has been
        // built.
        return nodeId.equals(getPageCache().get("rootNodeId"));
    }

    /**
     * 列表点击名称事件
     *
     * @param hyperLinkClickEvent 超链接点击事件
     */
    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Permission for btn_edit is checked before opening, the same permission the toolbar edit
        // button needs.
        this.checkPerm("btn_edit");
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Long selectId = (Long) list.getFocusRowPkId();
        // The entity name comes from the clicked list rather than a constant.
        openEditPage(selectId, list.getEntityType().getName(), false);
    }

    /**
     * 打开编辑页面
     */
    private void openEditPage(Long datasetId, String entityName, boolean isCopy) {
        // Loads only the model and type of the dataset; type "1" or "2" opens the single-value
        // form and any other type the multi-value form, both in EDIT status even when copying.
        DynamicObject obj =
                BusinessDataServiceHelper.loadSingle(datasetId, entityName, "discmodel.id,type");
        FormShowParameter fsp = new FormShowParameter();
        String type = obj.getString("type");
        if ("1".equals(type) || "2".equals(type)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (isCopy) {
            fsp.setCaption(ResManager.loadKDString("\u590d\u5236\u6570\u636e\u96c6", "DatasetListPlugin_15", "fi-bcm-formplugin", new Object[0]));
        } else {
            fsp.setCaption(ResManager.loadKDString("\u7f16\u8f91\u6570\u636e\u96c6", "DatasetListPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setCustomParam("dataset_id", "" + datasetId);
        // The model id comes from the dataset's own record, not from the current selector.
        fsp.setCustomParam("dmmodelid", "" + obj.getString("discmodel.id"));
        fsp.setCustomParam("scope", "1");
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("isCopy", isCopy);

        // Forwards the "true" or "false" read-only flag that listRowClick last stored under the
        // "dataset" key.
        fsp.setCustomParam("dataset", getPageCache().get("dataset"));
        getView().showForm(fsp);
    }

    @Override
    public long getModelId() {
        // The cached selector value wins; without one the default model id is used.
        String modelId = getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            return getDMModelId();
        } else {
            return Long.parseLong(modelId);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        //有数据被选中时，判断其中是否有只读权限的数据，若有，则按钮不可点击
        if (billList.getSelectedRows().size() > 0) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            List<Long> readOnlyIds = this.getReadOnlyIds();
            boolean hasOnlyReadNode = false;
            for (Object selectNode : selectNodeIds) {
                // Keys are converted with LongUtil.toLong so they compare with the ids in the
                // read-only list.
                if (readOnlyIds.contains(LongUtil.toLong(selectNode))) {
                    hasOnlyReadNode = true;
                    break;
                }
            }
            if (hasOnlyReadNode) {
                //有一条单据只读，则批量按钮置灰
                this.setButtonEnable(Boolean.FALSE);
                //为了方便在其他地方判断
                getPageCache().put(ISDATASETREADONLY, "true");
            } else {
                this.setButtonEnable(Boolean.TRUE);
                //为了方便在其他地方判断
                getPageCache().put(ISDATASETREADONLY, "false");
            }
        } else {
            // With nothing selected the buttons are enabled and the cached flag is left unchanged.
            this.setButtonEnable(Boolean.TRUE);
        }
    }

    /**
     * 获取当前体系下当前用户只读的数据集id
     *
     * @return 只读数据集id列表
     */
    private List<Long> getReadOnlyIds() {
        //存储只读节点到page缓存中，避免多次重复查询
        if (getPageCache().get(READONLYDATASET) == null) {
            // Permission class "2" holds the read-only ids; the list is cached as JSON so later
            // row clicks skip the permission query until btn_refresh clears it.
            ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", getDMModelId(), getUserId(), getBizAppId());
            List<Long> onlyReadIds = permMap.get("2");
            getPageCache().put(READONLYDATASET, SerializationUtils.toJsonString(onlyReadIds));
            return onlyReadIds;
        } else {
            String readOnlyListSeriallize = getPageCache().get(READONLYDATASET);
            // On later calls the list is rebuilt from the cached JSON rather than queried again.
            List<Long> onlyReadIds = SerializationUtils.fromJsonString(readOnlyListSeriallize, List.class);
            return onlyReadIds;
        }
    }

    @Override
    public String getModelSign() {
        // Tells the base class which field holds the model.
        return ctl_discmodel;
    }

    private AnalysisOpLogParam getMultiLogParam(int size) {
        // Builds a batch log for the DELETE operation on fidm_dataset, sized to the number of
        // selected rows.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.DATASET)
                .buildFormNumber("fidm_dataset").buildAppId(this.getView()).buildOpName(OperationName.DELETE);
    }


}
