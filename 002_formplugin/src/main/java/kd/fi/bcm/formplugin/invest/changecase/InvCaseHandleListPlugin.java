/*
 * Drives a list page for organisation-change records (bcm_invcasepagedim). A left tree lists the
 * change cases that apply to the chosen model, scenario and cslscheme and that are not hidden from
 * the user, and the bill list shows records filtered by the header selection, the focused case and
 * the user's write permission on the target parent organisation. Header changes and tree clicks
 * rebuild the tree and refresh the list, with the page cache keys focusCase and KEY_MODEL_ID
 * carrying state between events. The load-org dialog returns a period scope that is expanded into
 * periods; each period turns matching organisation change records into new unsaved rows, which are
 * checked for duplicates and then saved. Execute and recall share a locked helper that counts
 * failures from collected messages, and delete removes only selected records that have not run
 * successfully.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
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
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimRunService;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvCaseChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 组织变动数据处理
 */
public class InvCaseHandleListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    /**
     * Key of the tree of change cases; its node ids are case ids, and the synthetic root uses id
     * "0", which every reader of the tree treats as "no case selected".
     */
    private static final String CTL_TEMCATALOGTREE = "temcatalogtree";
    /**
     * Action id of the load-org dialog's close callback, matched in closedCallBack to decide
     * whether the returned data must be turned into new records.
     */
    public static final String LOADORG = "loadorg";
    public static final String BILLLISTAP = "billlistap";
    public static final String TARPERIOD = "period";
    public static final String TARENTITY = "entity";

    /**
     * Scenario, year and period are registered as leaf-only single-member F7 fields in initialize.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Entity is registered with the COMMON F7 type, so non-leaf members can also be picked as the
     * target-entity filter.
     */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    /**
     * Every header dimension whose change is saved as the user's last selection and which is reset
     * when the model changes.
     */
    private static final List<String> ALL_KEYS = Arrays.asList("scenario", "year", "period", "entity");
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvCaseHandleListPlugin.class);


    @Override
    public void initialize() {
        // The base initialisation runs first; the F7 type map is then built from the two key
        // lists, so a key listed in both would keep the type written last (COMMON).
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        // Besides the base listeners, the tree gets a click handler and the entity F7 gets a
        // pre-select hook that narrows its candidates.
        super.registerListener(e);
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent event) {
                // The clicked id is remembered as focusCase so buildLeftTree can refocus the same
                // case after the tree is rebuilt.
                String nodeId = (String) event.getNodeId();
                if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(nodeId)) {
                    getPageCache().put("focusCase", nodeId);
                }
                // The bill list is refreshed after every click, including a click on the root,
                // which refrushBillList reads as "all applicable cases".
                refrushBillList();
            }
        });
        BasedataEdit entityEdit = this.getControl(TARENTITY);
        entityEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Returns the id of the first selected tree node as the case id; it throws a business
     * exception when nothing is selected or when the selected node is the "0" root, so callers
     * never get the root as a case.
     */
    private long getTreeNodeSelectedId() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        List<String> checkedNodeIds = treeView.getTreeState().getSelectedNodeId();
        if (checkedNodeIds == null || checkedNodeIds.isEmpty() || "0".equals(checkedNodeIds.get(0))) {
            throw new KDBizException(ResManager.loadKDString("请先选择方案。", "InvCaseHandleListPlugin_11",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        // Node ids are case ids written as strings by buildLeftTree, so parsing them back gives
        // the case primary key.
        return Long.parseLong(checkedNodeIds.get(0));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The last saved user selection for scenario, year and period is restored before the
        // cslscheme is initialised and the tree and list are built from those values.
        refreshBillByUserSelect(dimKeys, false);
        String modelId = String.valueOf(getModelId());
        if (!StringUtils.isEmpty(modelId)) {
            initCslschemeValue(modelId, false);
        }
        // Tree and list are built only after the header values exist, because both read model,
        // scenario and cslscheme from the view.
        buildLeftTree();
        refrushBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A model change resets every dependent dimension and re-initialises the cslscheme from
        // the model id that the base class stores under KEY_MODEL_ID in the page cache.
        if ("model".equals(key)) {
            propertyChangedModelUse(ALL_KEYS);
            String modelid = getPageCache().get("KEY_MODEL_ID");
            initCslschemeValue(modelid, false);
        }
        //日常用户选择
        if (ALL_KEYS.contains(key) || "cslscheme".equals(key)) {
            // Only the first change in the change set is read; a cleared field (null new value) is
            // not saved as a user selection.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                savetUserSelectWhenOtherChange(key, new UserSelectModel());
            }
        }
        // Runs after every property change, not only dimension changes, so the tree and list
        // always match the current header.
        buildLeftTree();
        refrushBillList();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        // Only the target-entity F7 is narrowed; other F7 fields keep the base behaviour.
        if (TARENTITY.equals(f7Key)) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            String cslschemeId = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
            // Candidates are limited to the selected model and cslscheme and then to members the
            // user can write, with the permission filter applied on the member's own id.
            QFilter qFilters = new QFilter("model", "=", Long.valueOf(modelId));
            qFilters.and(new QFilter("cslscheme", "=", Long.valueOf(cslschemeId)));
            permFilter(PermEnum.READWRITE, qFilters, "id", ConvertUtil.convertStrToLong(modelId));
            BasedataEdit entityEdit = this.getControl(TARENTITY);
            entityEdit.setQFilter(qFilters);
        }
    }

    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Extra context passed to the entity F7 (year, period, scenario and fixed flags); fields
        // not yet chosen are simply left out, and any other F7 key gets null, meaning no custom
        // data.
        if (TARENTITY.equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = getCtrl("year");
            String periodId = UserSelectUtil.getF7SelectId(getView(), TARPERIOD);
            DynamicObject scenarioDy = getCtrl("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return null;
    }

    private DynamicObject getCtrl(String ctl) {
        return (DynamicObject) this.getModel().getValue(ctl);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // All four header values must be set before any button is handled, including the base
        // handling in super.itemClick.
        if (this.getModel().getValue("model") == null || this.getModel().getValue("scenario") == null
                || this.getModel().getValue("year") == null || this.getModel().getValue("cslscheme") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。",
                    "InvCaseHandleListPlugin_12", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        super.itemClick(evt);
        switch (key) {
            case "btn_loadorg":
                openLoadOrg();
                writeOperationLog(OpItemEnum.LOADORG.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_delete":
                BillList billList = (BillList) this.getView().getControl("billlistap");
                if (billList.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。",
                            "InvCaseHandleListPlugin_13", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                // Counts the selected records that already ran successfully; deletion is refused
                // only when every selected record is in that state. For example, with 3 rows
                // selected and 3 successful the tip is shown, while with 1 of 3 successful the
                // confirmation opens.
                Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
                DynamicObject[] pages = BusinessDataServiceHelper.load("bcm_invcasepagedim", "id", new QFilter("id", "in", ids)
                        .and("status", "=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray());
                if (ids.length == pages.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("成功执行记录，无法删除。",
                            "InvCaseHandleListPlugin_27", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                // The actual delete happens in confirmCallBack once the user answers Yes to this
                // callback id.
                this.getView().showConfirm(ResManager.loadKDString("将要删除组织变动数据处理记录，是否继续删除？", "InvCaseHandleListPlugin_14",
                        "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete_confirm", this));
                break;
            case "btn_refresh":
                TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
                // The focused case is remembered before the tree is cleared and rebuilt, so the
                // refresh keeps the same case focused.
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                if (focusNode != null && focusNode.get("id") != null && !"0".equals(focusNode.get("id"))) {
                    getPageCache().put("focusCase", focusNode.get("id").toString());
                }
                buildLeftTree();
                refrushBillList();
                writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_handle":
                // The list is refreshed right after execute or recall so row statuses changed by
                // the run become visible.
                execute();
                refrushBillList();
                writeOperationLog(OpItemEnum.EXCUTE.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_back":
                recall();
                refrushBillList();
                writeOperationLog(OpItemEnum.CALLBACK.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_log":
                openLogPage();
                writeOperationLog(OpItemEnum.OPENLOG.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the delete confirmation deletes anything.
        if ("delete_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billList = (BillList) getView().getControl("billlistap");
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            // The selection is read again from the list, and the status filter deletes only rows
            // that are not SUCCESS; with 3 rows selected of which 1 succeeded, 2 rows are removed
            // and the successful one stays.
            DeleteServiceHelper.delete("bcm_invcasepagedim", new QFilter("id", "in", ids).
                    and("status", "!=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray());
            refrushBillList();
            writeOperationLog(OpItemEnum.DELETE.getName(), ResultStatusEnum.SUCCESS.getName());
        }
    }

    private void openLogPage() {
        // Opens the execution log list in a new main tab, passing model, scenario, year and
        // cslscheme ids as custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invcasehandleloglist");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("scenarioId", scenarioId);
        formShowParameter.setCustomParam("yearId", yearId);
        formShowParameter.setCustomParam("cslSchemeId", cslSchemeId);
        formShowParameter.setCaption(ResManager.loadKDString("执行日志列表", "InvCaseHandleLogListPlugin_4",
                "fi-bcm-formplugin", new Object[]{}));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Execute flow inside viewAction: each selected record is checked with executeCheck, and the
     * check results go into logList and dealInfo.
     */
    private void execute() {
        String operationName = ResManager.loadKDString("执行", "InvCaseHandleListPlugin_28", "fi-bcm-formplugin", new Object[]{});
        ExecuteContext context = getCovertContext();
        this.viewAction(context, operationName, (dimAndCase, dealInfo) -> {
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(dimAndCase, dealInfo,
                    (dimPageObject, caseObject) -> invCasePageDimRunService.executeCheck(dealInfo, dimPageObject, caseObject));
            // When the first map of the dimension/case pair is empty, nothing is run and only the
            // check log entries are saved, so the failures collected so far become the result.
            if (dimAndCase.p1.isEmpty()) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                return dealInfo.size();
            }
            List<DynamicObject> allPageDimRun = invCasePageDimRunService.getPageDimRunLogDys(dimAndCase, logList);
            // Runs the checked records; afterwards every log entry with FAIL status contributes
            // its reason to dealInfo, and the size of that set is returned as the failure count.
            invCasePageDimRunService.doExecute(dimAndCase, logList, allPageDimRun);
            logList.stream().filter(dy -> InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(dy.getString("status")))
                    .forEach(dy -> dealInfo.add(dy.getString("reason")));

            return dealInfo.size();
        });
    }

    /**
     * Recall mirrors execute: recallCheck validates each record, and doRecall runs only when
     * getRecallPageDimIds returns at least one page id.
     */
    private void recall() {
        String operationName = ResManager.loadKDString("撤回", "InvCaseHandleListPlugin_29", "fi-bcm-formplugin", new Object[]{});
        ExecuteContext context = getCovertContext();
        this.viewAction(context, operationName, (dimAndCase, dealInfo) -> {
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(dimAndCase, dealInfo,
                    (dimPageObject, caseObject) -> invCasePageDimRunService.recallCheck(dealInfo, dimPageObject, caseObject));
            if (dimAndCase.p1.isEmpty()) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                return dealInfo.size();
            }
            List<Long> pageIds = invCasePageDimRunService.getRecallPageDimIds(dimAndCase, logList);
            if (!pageIds.isEmpty()) {
                invCasePageDimRunService.doRecall(dimAndCase, logList, pageIds);
            }
            // Failed log entries add their reasons after the recall; because dealInfo is a set,
            // identical reasons are counted once.
            logList.stream().filter(dy -> InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(dy.getString("status")))
                    .forEach(dy -> dealInfo.add(dy.getString("reason")));
            return dealInfo.size();
        });
    }

    /**
     * Builds the run context from the header's model (by shownumber), year and scenario; the same
     * context also gives the lock key in viewAction.
     */
    private ExecuteContext getCovertContext() {
        DynamicObject modelDo = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDo = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDo = (DynamicObject) this.getModel().getValue("year");
        return new ExecuteContext(SimpleItem.newOne(modelDo.get("id"), modelDo.getString("shownumber")), null,
                SimpleItem.newOne(yearDo.get("id"), yearDo.getString("number")), null,
                SimpleItem.newOne(scenarioDo.get("id"), scenarioDo.getString("number")),
                false);
    }

    /**
     * Shared frame for execute and recall. It checks the selection, takes a distributed lock keyed
     * by the context, maps the selected ids to their dimension and case objects, runs the action
     * and reports success and failure counts.
     */
    private void viewAction(ExecuteContext context, String operationName, BiFunction<Pair<Map<Long, DynamicObject>,
            Map<Long, DynamicObject>>, Set<String>, Integer> action) {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        int selectedRowsNum = selectedRows.size();
        // With no selected rows the action is never called and no lock is taken.
        if (selectedRowsNum == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。",
                    "InvCaseHandleListPlugin_17", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        Set<String> dealInfo = new HashSet<>(16);
        Object[] selectedKey = selectedRows.getPrimaryKeyValues();
        // Holding the lock for the whole action keeps two runs with the same lock key from working
        // on the same records at once.
        try (DLock lock = DLock.create(InvChangeHandleServiceHelper.getLockKey(context))) {
            try {
                lock.lock();
                Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase =
                        InvChangeHandleServiceHelper.getDim2CaseMap(selectedKey);
                // The action returns the number of collected messages, which is used as the
                // failure count; success is the rest of the selection. For example, 5 selected
                // rows and 2 messages report 3 successes and 2 failures.
                int fail = action.apply(dimAndCase, dealInfo);
                int success = selectedRowsNum - fail;
                // With messages, a message box shows the counts with each reason on its own line;
                // without any, only a success notification is shown.
                if (!dealInfo.isEmpty()) {
                    StringBuilder message = new StringBuilder();
                    dealInfo.forEach(s -> message.append(s).append("\r\n"));
                    this.getView().showMessage(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。",
                                            "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[]{}), operationName,
                                    success, fail),
                            message.toString(), MessageTypes.Default);
                } else {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。",
                            "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[]{}), operationName, success, fail));
                }
            } finally {
                // Unlock in finally releases the lock even if the action throws, before
                // try-with-resources closes it.
                lock.unlock();
            }
        }
    }

    /**
     * Opens the load-org dialog modally with the header ids; its result comes back through
     * closedCallBack under the LOADORG action id.
     */
    private void openLoadOrg() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_invcaseloadorg");
        param.getOpenStyle().setShowType(ShowType.Modal);
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("scenarioId", scenarioId);
        param.setCustomParam("yearId", yearId);
        param.setCustomParam("cslschemeId", cslschemeId);
        param.setCloseCallBack(new CloseCallBack(this, LOADORG));
        this.getView().showForm(param);
    }

    private void buildLeftTree() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        // The tree is cleared first, so when cslscheme or scenario is missing and the method
        // returns early, the tree stays empty.
        treeView.deleteAllNodes();
        TreeNode focusNode = null;
        String focusCase = getPageCache().get("focusCase");
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        if (StringUtils.isEmpty(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"))
                || StringUtils.isEmpty(UserSelectUtil.getF7SelectId(this.getView(), "scenario"))) {
            return;
        }
        Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
        Long scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "scenario"));
        //查询当前情景与组织视图下适用的方案
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_invchangecaseentity"));
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);

        List<Long> noPermCase = getNoPermCase(modelId);
        if (!noPermCase.isEmpty()) {
            filter.and("id", "not in", noPermCase);
        }
        // Cases are sorted by number, which gives the order of the child nodes.
        DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity",
                "id,number,name", filter.toArray(), "number");
        // Synthetic root with id "0"; every case hangs directly under it, and the "0" id is what
        // other methods treat as no case selected.
        TreeNode tempNode = new TreeNode();
        tempNode.setId("0");
        tempNode.setParentid("");
        tempNode.setText(ResManager.loadKDString("方案分类", "InvCaseHandleListPlugin_25",
                "fi-bcm-formplugin", new Object[]{}));
        tempNode.setExpend(true);
        tempNode.setIsOpened(true);
        for (DynamicObject aCase : cases) {
            TreeNode childNode = new TreeNode();
            childNode.setId(aCase.getString("id"));
            childNode.setParentid(tempNode.getId());
            childNode.setText(buildShowName(aCase));
            tempNode.addChild(childNode);
            // The remembered focusCase is matched against the case ids; if that case no longer
            // appears in the filtered list, no node gets focus.
            if (StringUtils.isNotEmpty(focusCase) && aCase.getString("id").equals(focusCase)) {
                focusNode = childNode;
            }
        }
        treeView.addNode(tempNode);
        if (focusNode != null) {
            treeView.focusNode(focusNode);
        }
    }

    /**
     * The label depends on the showorgtype field: "1" shows the number, "2" the name, and any
     * other value shows number and name separated by four spaces.
     */
    private String buildShowName(DynamicObject aCase) {
        String showName;
        String showType = (String) getModel().getValue("showorgtype");
        if ("1".equals(showType)) {
            showName = aCase.getString("number");
        } else if ("2".equals(showType)) {
            showName = aCase.getString("name");
        } else {
            showName = aCase.getString("number") + "    " + aCase.getString("name");
        }
        return showName;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the load-org dialog's result is processed; a null result (dialog closed without
        // data) returns before the list refresh.
        if (LOADORG.equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> retrueData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (retrueData == null) {
                return;
            }
            handleLoadOrg(retrueData);
        }
        // Every other close callback, and a processed load-org result, ends with a list refresh.
        refrushBillList();
    }

    /**
     * Turns the load-org dialog result into new records: it reads the case scope flag, optional
     * entity number and period scope, expands the scope into period ids and runs one generation
     * task per period, then shows all result messages in one box.
     */
    private void handleLoadOrg(Map<String, Object> retrueData) {
        Long modelId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "model"));
        String scenarioNum = ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
        Long scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "scenario"));
        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
        String isAllCase = (String) retrueData.get("isAllCase");
        String entityNumber = (String) retrueData.get("entityNumber");
        // Periods of the current scenario, used both to check that a resolved period belongs to
        // the scenario and to pick the target periods.
        DynamicObjectCollection allPeriods = getAllPeriod(modelId, scenarioNum);

        String periodStr = (String) retrueData.get("period");
        // A blank period string means the dialog returned no scope, so nothing is generated.
        if (StringUtils.isBlank(periodStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取变动组织期间选择为空，请重新选择！",
                    "InvCaseHandleListPlugin_41", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        // The dialog sends the period scope as a Base64-serialised DimensionScope object.
        DimensionScope periodScope = (DimensionScope) SerializationUtils.deSerializeFromBase64(periodStr);
        List<AbstractDimensionMember> dimensionMembers = periodScope.getDimensionMembers();

        List<Long> periodIds = new ArrayList<>(16);
        // Each chosen member is expanded by its range setting into concrete period members, and
        // their ids are collected; the same id can appear more than once if members overlap.
        dimensionMembers.stream().forEach(mem -> {
            MembRangeItem rangeItem = new MembRangeItem(DimEntityNumEnum.PERIOD.getEntityNum(), mem.getId(),
                    mem.getNumber(), RangeEnum.getRangeByVal(mem.getScope()), false, modelId);
            rangeItem.matchItems(c -> periodIds.add(c.getId()));
        });
        // If the expansion yields no period the user is told and no task is created.
        if (periodIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选期间解析明细为空，请重新选择！",
                    "InvCaseHandleListPlugin_44", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        StringJoiner message = new StringJoiner("\r\n");
        List<Callable<ResultBox>> tasks = new ArrayList<>(16);
        periodIds.stream().forEach(periodId ->
                tasks.add(() -> genChangeCaseTask(modelId, scenarioId, yearNum, yearId, isAllCase, entityNumber,
                        allPeriods, periodId)));

        // One task per resolved period runs on the pool, and each task saves its own generated
        // rows; the tasks check and save one at a time, so periods they share get their rows once.
        // The messages are joined in the order of the returned results.
        List<ResultBox> resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));
        resultList.stream().forEach(result -> message.add(result.getMessageText()));
        if (StringUtils.isBlank(message.toString())) {
            message.add(ResManager.loadKDString("无变动记录", "InvCaseHandleListPlugin_43",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        this.getView().showConfirm(message.toString(), MessageBoxOptions.OK);
    }

    /**
     * Generates and saves the rows for one period. It is synchronized on the plugin instance, so
     * pool tasks enter it one at a time and each task's duplicate check sees the rows saved by
     * earlier tasks.
     */
    private synchronized ResultBox genChangeCaseTask(Long modelId, Long scenarioId, String yearNum, Long yearId,
                                        String isAllCase, String entityNumber, DynamicObjectCollection allPeriods, Long periodId) {

        ResultBox resultBox = getDynamicObjects(modelId, scenarioId, periodId, yearNum, yearId, isAllCase, entityNumber, allPeriods);

        // The helper always stores a list (possibly empty) as data, except on its early return
        // when the period is not in the scenario, where data stays unset and the null-safe check
        // below skips saving.
        List<DynamicObject> pageDims = (List<DynamicObject>) resultBox.getData();

        if (CollectionUtils.isNotEmpty(pageDims)) {
            SaveServiceHelper.save(pageDims.toArray(new DynamicObject[0]));
        }
        return resultBox;
    }

    @NotNull
    private ResultBox getDynamicObjects(Long modelId, Long scenarioId, Long periodId, String yearNum, Long yearId, String isAllCase, String entityNumber, DynamicObjectCollection allPeriods) {
        ResultBox resultBox = ResultBox.of();
        // The boxed periodId is unboxed for the comparison with the primitive id, so values are
        // compared, not references.
        Optional<DynamicObject> first = allPeriods.stream().filter(p -> p.getLong("id") == periodId).findFirst();
        if (!first.isPresent()) {
            resultBox.add(ResManager.loadKDString("当前情景无选择期间信息。",
                    "InvCaseHandleListPlugin_42", "fi-bcm-formplugin", new Object[]{}));
            return resultBox;
        }
        DynamicObject thisPeriod = first.get();
        int effMonth = thisPeriod.getInt("effmonth");
        String periodNum = thisPeriod.getString("number");

        // Target periods are the scenario periods whose effmonth is not earlier than the chosen
        // one; for a chosen effmonth of 3 and periods with effmonth 1 to 12, periods 3 to 12 are
        // targets.
        List<DynamicObject> tarPeriods = allPeriods.stream().filter(p -> p.getInt("effmonth") >= effMonth).collect(Collectors.toList());
        List<DynamicObject> pageDims = new ArrayList<>(10);
        StringJoiner message = new StringJoiner("\r\n");
        // isAllCase "1" processes every applicable, permitted case for the cslscheme; any other
        // value processes only the case selected in the tree.
        if ("1".equals(isAllCase)) {
            Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("id", "in", CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_invchangecaseentity"));
            filter.and("distributeentry.cslscheme", "=", cslSchemeId);

            List<Long> noPermCase = getNoPermCase(modelId);
            if (!noPermCase.isEmpty()) {
                filter.and("id", "not in", noPermCase);
            }

            DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity",
                    "id,number,name", filter.toArray());
            if (cases.size() > 0) {
                for (DynamicObject aCase : cases) {
                    int beforeSize = pageDims.size();
                    // The list size before and after the call tells whether this case added rows.
                    // Added rows give "success"; no rows but existing records give "records
                    // already exist"; neither gives "no changed organisations".
                    boolean caseHadDeal = handleCaseOrg(aCase.getLong("id"), modelId, scenarioId, yearId, yearNum, periodId, entityNumber, pageDims, tarPeriods);
                    String number = aCase.getString("number");
                    if (pageDims.size() > beforeSize) {
                        message.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月变动组织获取成功。",
                                        "InvCaseHandleListPlugin_31",
                                        "fi-bcm-formplugin",
                                        new Object[]{}),
                                number,
                                periodNum));
                    } else {
                        if (caseHadDeal) {
                            message.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月存在组织获取记录。",
                                            "InvCaseHandleListPlugin_39",
                                            "fi-bcm-formplugin",
                                            new Object[]{}),
                                    number,
                                    periodNum));
                        } else {
                            message.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月不存在变动组织。",
                                            "InvCaseHandleListPlugin_32",
                                            "fi-bcm-formplugin",
                                            new Object[]{}),
                                    number,
                                    periodNum));
                        }
                    }
                }
            } else {
                // Reported once for the period when no case applies.
                message.add(String.format(ResManager.loadKDString("当前%1$s月没有可用方案。",
                                "InvCaseHandleListPlugin_40",
                                "fi-bcm-formplugin",
                                new Object[]{}),
                        periodNum));
            }
        } else {
            // Single-case mode needs a case node selected in the tree; getTreeNodeSelectedId
            // throws otherwise, which aborts this period's task.
            Long caseId = getTreeNodeSelectedId();
            DynamicObject caseObject = BusinessDataServiceHelper.loadSingle(caseId, "bcm_invchangecaseentity");
            boolean caseHadDeal = handleCaseOrg(caseId, modelId, scenarioId, yearId, yearNum, periodId, entityNumber, pageDims, tarPeriods);
            String number = caseObject.getString("number");
            // The checks here go by whether the list is still empty, because in single-case mode
            // it starts empty.
            if (!caseHadDeal && pageDims.isEmpty()) {
                message.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月不存在变动组织。",
                                "InvCaseHandleListPlugin_32",
                                "fi-bcm-formplugin",
                                new Object[]{}),
                        number,
                        periodNum));
            } else if (caseHadDeal && pageDims.isEmpty()) {
                message.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月存在组织获取记录。",
                                "InvCaseHandleListPlugin_39",
                                "fi-bcm-formplugin",
                                new Object[]{}),
                        number,
                        periodNum));
            } else {
                message.add(String.format(ResManager.loadKDString("方案%1$s，%2$s月变动组织获取成功。",
                                "InvCaseHandleListPlugin_31",
                                "fi-bcm-formplugin",
                                new Object[]{}),
                        number,
                        periodNum));
            }
        }
        // All case messages for the period are joined into one text, so handleLoadOrg gets a
        // single line block per period.
        resultBox.add(message.toString());
        resultBox.setData(pageDims);
        return resultBox;
    }

    /**
     * 获取方案下的变动组织，生成明细
     *
     * @param caseId       方案id
     * @param modelId      模型id
     * @param scenarioId   情景id
     * @param yearId       yearId
     * @param yearNum      yearnumber
     * @param periodId     当前期间
     * @param entityNumber 组织编码
     * @param pageDims     明细
     * @param allPeriods   目标期间
     * @return 是否已存在获取记录
     */
    private boolean handleCaseOrg(Long caseId, Long modelId, Long scenarioId, Long yearId,
                                  String yearNum, Long periodId, String entityNumber, List<DynamicObject> pageDims, List<DynamicObject> allPeriods) {
        //此组变动的父节点的获取记录是否存在

        boolean caseHadDeal = false;

        // The case's changetype decides the branch below, and its chargeagainst value decides
        // which period id the rows carry.
        DynamicObject caseObject = BusinessDataServiceHelper.loadSingle(caseId, "bcm_invchangecaseentity");
        // Candidate organisations are members of the model that are not exchange-rate members,
        // optionally narrowed to the entered entity number and to the current cslscheme, ordered
        // by dseq.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("isexchangerate", "=", false);
        if (!StringUtils.isBlank(entityNumber)) {
            qf.and("number", "=", entityNumber);
        }
        if (getModel().getValue("cslscheme") != null) {
            qf.and("cslscheme", "=", Long.valueOf(((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id")));
        }
        String selectStr = "id, name, number,parent.id,parent.number,longnumber, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, currencychangerds.currencyrds, currencychangerds.currencyeffdate, currencychangerds.currencyexpdate";
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(), "dseq");
        List<DynamicObject> orgList = new ArrayList<>(Arrays.asList(orgs));

        // 过滤合并结构
        FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scenarioId, yearId, periodId);
        // Members that are outside the merge structure for this scenario, year and period are
        // removed from orgList.
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, orgList);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Without a first or last day for the period no date window exists, so the method returns
        // false and adds no rows.
        if (firstDate == null || lastDate == null) {
            return caseHadDeal;
        }

        String chargeAgainst = caseObject.getString("chargeagainst");
        String changeType = caseObject.getString("changetype");
        // Every change type other than DEALPARENT and NEWPARENT takes this branch: organisations
        // with a change record of the case's own type that takes effect inside the period window
        // become both source and target of new rows.
        if (!InvCaseChangeTypeEnum.DEALPARENT.getIndex().equals(changeType)
                && !InvCaseChangeTypeEnum.NEWPARENT.getIndex().equals(changeType)) {
            List<DynamicObject> dealOrgs = new ArrayList<>(10);
            Map<String, Integer> permMap = getPermMapFromCache();
            for (DynamicObject org : orgList) {
                Integer permValue = permMap.get(org.getString("parent.id"));
                // Unless the page cache flag isroot is "true", an organisation is skipped when its
                // parent has a cached permission that is not READWRITE; a parent with no entry in
                // the map is not skipped.
                if (!Boolean.parseBoolean(this.getPlugin().getPageCache().get("isroot")) && permValue != null && PermEnum.READWRITE.getValue() != permValue) {
                    continue;
                }
                DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
                for (DynamicObject bizchangerd : bizchangerds) {
                    if (filterBizChangeType(firstDate, lastDate, bizchangerd, caseObject.getString("changetype"))) {
                        // An organisation is added once per matching change record, so it can
                        // appear several times here; the parent_number key below keeps one of
                        // them.
                        dealOrgs.add(org);
                    }
                }
            }

            Set<String> deduplication = new HashSet<>(dealOrgs.size());
            for (DynamicObject dealOrg : dealOrgs) {
                String pNumber = dealOrg.getString("parent.number");
                String number = dealOrg.getString("number");
                // The key joins parent and organisation number, so the same organisation under two
                // different parents yields rows for both positions.
                if (!deduplication.add(pNumber + "_" + number)) {
                    continue;
                }
                for (DynamicObject tarPeriod : allPeriods) {
                    // When chargeagainst is "1" each row's period is its own target period;
                    // otherwise every row keeps the period the load was run for.
                    if (StringUtils.isNotEmpty(chargeAgainst) && "1".equals(chargeAgainst)) {
                        periodId = tarPeriod.getLong("id");
                    }
                    boolean isDuplicate = checkDuplicate(caseId, modelId, scenarioId, yearId, periodId, dealOrg, tarPeriod, dealOrg);
                    // caseHadDeal becomes true once any row already exists, which is what the
                    // caller reports as "records already exist".
                    caseHadDeal = caseHadDeal || isDuplicate;
                    if (!isDuplicate) {
                        pageDims.add(createNewPageDim(caseId, modelId, scenarioId, yearId, periodId, dealOrg, tarPeriod, dealOrg));
                    }
                }
            }
        } else {
            //同一编码的组织出现在两个及以上位置时，分别找出新设与处置的节点
            Map<String, List<DynamicObject>> orgMap = orgList.stream().collect(Collectors.groupingBy(o -> o.getString("number")));
            for (Map.Entry<String, List<DynamicObject>> orgListEntry : orgMap.entrySet()) {
                if (orgListEntry.getValue().isEmpty() || orgListEntry.getValue().size() < 2) {
                    continue;
                }
                // 两个或多个
                boolean isNew = false;
                boolean isDeal = false;
                DynamicObject orgNew = null;
                DynamicObject orgDeal = null;

                // Across all positions of one number, the last position with a CONTROLNEW record
                // in the window becomes orgNew and the last one with a CONTROLDEAL record becomes
                // orgDeal.
                for (DynamicObject org : orgListEntry.getValue()) {
                    DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
                    for (DynamicObject bizchangerd : bizchangerds) {
                        if (filterBizChangeType(firstDate, lastDate, bizchangerd, InvCaseChangeTypeEnum.CONTROLNEW.getIndex())) {
                            isNew = true;
                            orgNew = org;
                        }
                        if (filterBizChangeType(firstDate, lastDate, bizchangerd, InvCaseChangeTypeEnum.CONTROLDEAL.getIndex())) {
                            isDeal = true;
                            orgDeal = org;
                        }
                    }
                }
                // Rows are made only when the same number has both a new and a disposed position
                // in the window.
                if (isNew && isDeal) {
                    String parentSonNew = "";
                    String parentSonDeal = "";
                    String[] orgNewString = new String[1];
                    if (orgNew != null) {
                        orgNewString = orgNew.getString("longnumber").split("!");
                    }
                    String[] orgDealString = new String[1];
                    if (orgDeal != null) {
                        orgDealString = orgDeal.getString("longnumber").split("!");
                    }
                    List<String> orgNewList = Arrays.asList(orgNewString);
                    // Longnumbers are split on "!" and reversed, so index 0 is the organisation
                    // itself, index 1 its parent, and so on up to the top.
                    Collections.reverse(orgNewList);
                    List<String> orgDealList = Arrays.asList(orgDealString);
                    Collections.reverse(orgDealList);
                    boolean breakFlag = true;
                    // Finds the nearest ancestor on the new path that also lies on the disposed
                    // path and keeps, for each path, that ancestor joined by "_" with its child on
                    // the path. For "A!B!X" and "A!C!X" the common ancestor is A, giving "A_B" and
                    // "A_C".
                    for (int i = 1; i < orgNewList.size() && breakFlag; i++) {
                        for (int j = 1; j < orgDealList.size(); j++) {
                            if (orgNewList.get(i).equals(orgDealList.get(j))) {
                                parentSonNew = orgNewList.get(i) + "_" + orgNewList.get(i - 1);
                                parentSonDeal = orgDealList.get(j) + "_" + orgDealList.get(j - 1);
                                breakFlag = false;
                                break;
                            }
                        }
                    }
                    //查找目标组织
                    QFilter dealOrgFilter = new QFilter("model", "=", modelId);
                    if (getModel().getValue("cslscheme") != null) {
                        dealOrgFilter.and("cslscheme", "=", Long.valueOf(((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id")));
                    }
                    DynamicObject srcOrg;
                    //根据方案变动类型确定来源组织与目标组织
                    if (InvCaseChangeTypeEnum.DEALPARENT.getIndex().equals(caseObject.getString("changetype"))) {
                        srcOrg = orgDeal;
                        dealOrgFilter.and("number", "=", parentSonDeal.split("_")[1]);
                        dealOrgFilter.and("parent.number", "=", parentSonDeal.split("_")[0]);
                    } else {
                        srcOrg = orgNew;
                        dealOrgFilter.and("number", "=", parentSonNew.split("_")[1]);
                        dealOrgFilter.and("parent.number", "=", parentSonNew.split("_")[0]);
                    }
                    // The target is looked up with write permission on its parent, and rows are
                    // made only when exactly one member matches.
                    permFilter(PermEnum.READWRITE, dealOrgFilter, "parent", modelId);
                    DynamicObject[] dealOrg = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, dealOrgFilter.toArray(), "dseq");

                    if (dealOrg != null && dealOrg.length == 1) {
                        for (DynamicObject tarPeriod : allPeriods) {

                            if (StringUtils.isNotEmpty(chargeAgainst) && "1".equals(chargeAgainst)) {
                                periodId = tarPeriod.getLong("id");
                            }
                            // Here the target and source differ: the target is the member found
                            // above and the source is the disposed or new position chosen by the
                            // change type.
                            boolean isDuplicate = checkDuplicate(caseId, modelId, scenarioId, yearId, periodId, dealOrg[0], tarPeriod, srcOrg);
                            caseHadDeal = caseHadDeal || isDuplicate;
                            if (!isDuplicate) {
                                pageDims.add(createNewPageDim(caseId, modelId, scenarioId, yearId, periodId, dealOrg[0], tarPeriod, srcOrg));
                            }
                        }
                    }
                }
            }
        }

        return caseHadDeal;
    }

    /**
     * 判断是否已经存在记录
     *
     * @return true是存在，反之为false
     */
    private boolean checkDuplicate(Long caseId, Long modelId, Long scenarioId, Long yearId, Long periodId,
                                   DynamicObject dealOrg, DynamicObject tarPeriod, DynamicObject srcOrg) {
        // A row counts as existing when model, scenario, case, year, period and target period
        // match, the source org matches by number and parent number, and the target org matches by
        // number; the target's parent is not part of the key.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("case", "=", caseId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("tarperiod", "=", tarPeriod.getLong("id"));
        filter.and("org.number", "=", srcOrg.getString("number"));
        filter.and("org.parent.number", "=", srcOrg.getString("parent.number"));
        filter.and("tarorg.number", "=", dealOrg.getString("number"));
        return QueryServiceHelper.exists("bcm_invcasepagedim", filter.toArray());
    }

    /**
     * 新建一个新的单据
     *
     * @return 未保存的明细对象
     */
    private DynamicObject createNewPageDim(Long caseId, Long modelId, Long scenarioId, Long yearId, Long periodId,
                                           DynamicObject dealOrg, DynamicObject tarPeriod, DynamicObject srcOrg) {
        // Builds an unsaved row in NOHANDLE status with sourcetype "1"; genChangeCaseTask saves
        // it. tarorgnumber receives the target's parent number, and tarparentorg the parent id
        // that the list's permission filter checks.
        DynamicObject tempObject = BusinessDataServiceHelper.newDynamicObject("bcm_invcasepagedim");
        tempObject.set("model", modelId);
        tempObject.set("scenario", scenarioId);
        tempObject.set("case", caseId);
        tempObject.set("year", yearId);
        tempObject.set("period", periodId);
        tempObject.set("tarperiod", tarPeriod.getLong("id"));
        tempObject.set("org", srcOrg.getLong("id"));
        tempObject.set("tarorg", dealOrg.getLong("id"));
        tempObject.set("tarparentorg", dealOrg.getLong("parent.id"));
        tempObject.set("tarorgnumber", dealOrg.getString("parent.number"));
        tempObject.set("status", InvCaseHandleRunStatusEnum.NOHANDLE.getIndex());
        tempObject.set("sourcetype", "1");
        // Creator and modifier are both the current user, and both dates are the same current
        // server time.
        tempObject.set("modifier", RequestContext.get().getCurrUserId());
        tempObject.set("modifydate", TimeServiceHelper.now());
        tempObject.set("creator", RequestContext.get().getCurrUserId());
        tempObject.set("createdate", TimeServiceHelper.now());
        return tempObject;
    }

    /**
     * Loads the scenario member by number within the model, collects the ids of its sceneperiod
     * entries, and loads those period members (id, number, effmonth) sorted by number.
     */
    private static DynamicObjectCollection getAllPeriod(Long modelId, String sceneNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", sceneNumber);
        DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,sceneperiod", new QFilter[]{qFilter});

        DynamicObjectCollection periodCollection = sceneDy.getDynamicObjectCollection("sceneperiod");
        // 添加期间成员节点
        Set<Long> periodIdSet = new HashSet<>();
        // A scenario without sceneperiod entries leaves the id set empty, so the period query
        // matches no member and an empty collection is returned.
        if (periodCollection != null && !periodCollection.isEmpty()) {
            for (DynamicObject member : periodCollection) {
                periodIdSet.add(member.getLong("fbasedataid_id"));
            }
        }
        QFilter filter1 = new QFilter("model", "=", modelId).and("id", "in", periodIdSet);
        DynamicObject[] periodArray = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number,effmonth", new QFilter[]{filter1}, "number");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(periodArray));
        return collection;
    }

    /**
     * True when the change record has the given type and its effective date lies inside the
     * window, bounds included; with a window of 1 to 31 March, records effective on 1 or 31 March
     * match, while 1 April does not.
     */
    private boolean filterBizChangeType(Date firstDate, Date lastDate, DynamicObject bizrd, String caseChangeType) {
        return caseChangeType.equals(bizrd.getString("changetype"))
                && firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime()
                && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime();
    }

    /**
     * Rebuilds the list filter from the header, the focused tree node and permissions. Each filter
     * step narrows the result, and the selection is cleared before the reload.
     */
    protected void refrushBillList() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
        String tarperiodId = UserSelectUtil.getF7SelectId(this.getView(), TARPERIOD);
        String tarentityId = UserSelectUtil.getF7SelectId(this.getView(), TARENTITY);
        // Without all four header values the list is cleared and a tip is shown instead of
        // querying.
        if (StringUtils.isEmpty(modelId) || StringUtils.isEmpty(scenarioId)
                || StringUtils.isEmpty(yearId) || StringUtils.isEmpty(cslschemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。",
                    "InvCaseHandleListPlugin_26", "fi-bcm-formplugin", new Object[]{}));
            billList.clearData();
            return;
        }
        // Records are limited to source organisations of the current model and cslscheme; if that
        // cslscheme has no members the list is simply cleared.
        DynamicObject[] org = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number", new QFilter[]{
                new QFilter("model", "=", Long.valueOf(modelId)),
                new QFilter("cslscheme", "=", Long.valueOf(cslschemeId))
        });
        if (org == null || org.length == 0) {
            billList.clearData();
            return;
        }
        Set<Long> orgIds = Arrays.stream(org).map(o -> o.getLong("id")).collect(Collectors.toSet());
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        if (StringUtils.isNotEmpty(scenarioId)) {
            filter.and("scenario", "=", Long.valueOf(scenarioId));
        }
        if (StringUtils.isNotEmpty(yearId)) {
            filter.and("year", "=", Long.valueOf(yearId));
        }
        if (StringUtils.isNotEmpty(cslschemeId)) {
            filter.and("org", "in", orgIds);
        }
        // The optional target entity and target period header fields narrow the list further when
        // set; the entity filter works on the target's parent.
        if (StringUtils.isNotEmpty(tarentityId)) {
            filter.and("tarparentorg", "=", Long.valueOf(tarentityId));
        }
        if (StringUtils.isNotEmpty(tarperiodId)) {
            filter.and("tarperiod", "=", Long.valueOf(tarperiodId));
        }
        // A focused case node limits the list to that case; with the root or no focus, every case
        // that applies to the scenario and cslscheme is allowed.
        if (focusNode != null && focusNode.get("id") != null && !"0".equals(focusNode.get("id"))) {
            filter.and("case", "=", Long.valueOf(focusNode.get("id").toString()));
        } else {
            Long cslSchemeId = Long.valueOf(cslschemeId);
            QFilter caseFilter = new QFilter("model", "=", Long.valueOf(modelId));
            caseFilter.and("id", "in", CheckUtil.getApplySceneTmpls(Long.valueOf(modelId), Long.valueOf(scenarioId), "bcm_invchangecaseentity"));
            caseFilter.and("distributeentry.cslscheme", "=", cslSchemeId);

            DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity",
                    "id,number,name", caseFilter.toArray(), "number");
            Set<Long> casesIds = cases.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
            filter.and("case", "in", casesIds);
        }

        // Cases returned by getNoPermCase are removed on both paths, including a focused case.
        List<Long> noPermCase = getNoPermCase(Long.valueOf(modelId));
        if (!noPermCase.isEmpty()) {
            filter.and("case", "not in", noPermCase);
        }
        // The user's write-permission filter on the entity dimension is applied to the target
        // parent organisation.
        permFilter(PermEnum.READWRITE, filter, "tarparentorg", ConvertUtil.convertStrToLong(modelId));
        // The selection is cleared so rows chosen under the old filter are not carried into the
        // next delete, execute or recall.
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, null));
        billList.refresh();

    }

    /**
     * 组织权限过滤
     */
    private void permFilter(PermEnum permenum, QFilter filter, String filterKey, Long modelId) {
        // Resolves the model's entity dimension and adds its write-permission filter on the given
        // field to the caller's filter in place.
        Long dimId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber());
        QFilter permFilter = PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimId, "bcm_entitymembertree", filterKey);
        filter.and(permFilter);
    }

    private List<Long> getNoPermCase(Long modelId) {
        // Asks TreeBillPermUtil for the case ids to hide, using the template catalogue tree and
        // the change-case bill; the tree, the load and the list all remove these ids.
        return new TreeBillPermUtil(this.getView()).setModelId(String.valueOf(modelId))
                .setEntityNameLTree("bcm_templatecatalog")
                .setEntityNameRBill("bcm_invchangecaseentity").noPermEntryIds();
    }
}
