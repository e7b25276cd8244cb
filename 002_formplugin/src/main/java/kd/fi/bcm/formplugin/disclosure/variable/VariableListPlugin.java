/*
 * Runs the list page of global variables for one disclosure model. The list is filtered by the
 * model id cached in the page cache, by scope "1" and by an optional search text, and the
 * default-value column is reformatted for dimension and numeric variables. Add and edit open the
 * variable form modally, delete confirms and then removes only rows not reported as in use, and
 * copy either duplicates at once with a "copy" suffix or asks first and opens a separate copy
 * form. The page cache carries the model id and search text between events, and the list only
 * picks up changes to them when refreshBill runs.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DisclosureCopyEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureCopyHelper;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogHelper;
import kd.fi.bcm.formplugin.faranalysis.log.AnalysisOpLogParam;
import kd.fi.bcm.formplugin.faranalysis.log.OperationCategory;
import kd.fi.bcm.formplugin.faranalysis.log.OperationName;
import kd.fi.bcm.formplugin.faranalysis.log.OperationResult;

/**
 * 
 * @describe 全局变量列表表单插件
 */
@SuppressWarnings("all")
public class VariableListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener{
	/**
	 * Field key of the model on this form, also used as the model field in the list filter.
	 */
	public static final String DISC_MODEL = "model";
	public static final String BILLLISTAP = "billlistap";	
	/**
	 * Page-cache key holding the current model id as a string. While it is absent, the list
	 * filters on model -1 and the detail form refuses to open.
	 */
	public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
	// 会话内的confirmCallBack监听值
	public static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
	/**
	 * Callback id of the copy confirm dialogs raised by actionCopy.
	 */
	public static final String CALLBACKID_COPYVAL = "callbackid_copyval";
	/**
	 * Close-callback id of the add/edit form; closing that form refreshes the list.
	 */
	public static final String DM_DISC_VARIABLE_CLOSE = "dm_disc_variable_close";
	/**
	 * Page-cache key of the current search text. It is removed when the text is empty, so no
	 * number/name condition is added.
	 */
	public static final String SEARCH_LIST_TEMP = "search_list_temp";
	/**
	 * Custom parameter sent to the detail form, set to "1" to match the scope condition of the
	 * list filter.
	 */
	public static final String VAR_SCOP = "varscop";
	
	/**
	 * Page-cache key under which the create/modify log parameters are stored as a string before
	 * the detail form opens.
	 */
	private static final String CREATE_MODIFY_LOG = "CREATE_MODIFY_LOG";
	/**
	 * Page-cache key under which the copy log parameters are stored when a copy confirm is shown.
	 */
	private static final String COPY_LOG = "COPY_LOG";
	
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 给单据列表添加超链接点击事件
		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
		// packData rewrites the display value of cells as rows are packaged.
		billList.addPackageDataListener(evt ->{
			packData(evt);
		});
		this.<Search>getControl("searchap").addEnterListener(new SearchEnterListener() {
			
			@Override
			public void search(SearchEnterEvent event) {
				// Null or empty text clears the cached search, so the next filter lists every
				// variable of the model in scope; any other text is cached and the list reloads.
				if(event.getText() == null || "".equals(event.getText())) {
					getPageCache().remove(SEARCH_LIST_TEMP);
				} else {
					getPageCache().put(SEARCH_LIST_TEMP, event.getText());
				}
				refreshBill();
			}});
	}

	/**
	 * Only the "defaultvalue" column is touched. For dimension-type rows the cell holds a member
	 * id, so the member's name is looked up and shown instead. For numeric rows the decimal is
	 * shown without trailing zeros.
	 */
	private void packData(PackageDataEvent e) {
		if(ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc)e.getSource()).getKey();
			if("defaultvalue".equals(key) && 
					DmVariableTypeEnum.DIM.getIndex().equals(e.getRowData().getString("valuetype"))) {
				// The entity to query comes from the mapping of dimmembertype, falling back to
				// dimmembertype itself when the mapping gives an empty value.
				String entityNum = DmDimMemberEntityEnum.getOldEntityNum(e.getRowData().getString("dimmembertype"));
				if(StringUtils.isEmpty(entityNum)) {
					entityNum = e.getRowData().getString("dimmembertype");
				}
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityNum, "id,name", new QFilter("id", "=", e.getRowData().getLong("defaultvalue")).toArray());
				// When no record matches the id, the format value is left as is and the raw value
				// stays visible.
				if(dynamicObject != null) {
					String name = dynamicObject.getLocaleString("name").getLocaleValue();
					// A null or blank localized name falls back to the plain name field.
					if(name == null || StringUtils.isEmpty(name.trim())) {
						name = dynamicObject.getString("name");
					}
					e.setFormatValue(name);
				}
			}
			if("defaultvalue".equals(key) && 
					DmVariableTypeEnum.NUM.getIndex().equals(e.getRowData().getString("valuetype"))) {
				if(e.getRowData().getBigDecimal("defaultvalue") != null) {
					// For example, 100.00 strips to 1E+2, and toPlainString turns it back into
					// "100" instead of scientific notation.
					e.setFormatValue(e.getRowData().getBigDecimal("defaultvalue").stripTrailingZeros().toPlainString());
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long dmmodel = this.getDMModelId();
		// A null or zero model id leaves the cache keys unset, so the first refresh shows no
		// variables until a model is chosen.
		if (dmmodel != null && dmmodel != 0) {
			this.getModel().setValue(DISC_MODEL, dmmodel);
			this.getPageCache().put(KEY_DISC_MODEL_ID, dmmodel.toString());
			this.getPageCache().put("KEY_MODEL_ID", dmmodel.toString());
		}
		// 给单据列表添加超链接点击事件
		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
		billList.addPackageDataListener(evt ->{
			packData(evt);
		});
		// refreshBill reads the model id just cached to build the first filter.
		this.refreshBill();
	}

	/**
	 * 设置单据列表超链文本的点击事件
	 * 
	 * @param args
	 *            超链接点击事件对象
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent args) {
		// The inherited permission check for editing runs before the focused row's primary key is
		// passed on, which opens the detail form in edit mode.
		checkPerm("btn_edit");
		BillList list = (BillList) args.getSource();
		Object pkId = list.getFocusRowPkId();
		openVariableDetailPage(pkId.toString());
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
			// On Yes, the rows still selected in the list are deleted; any other answer does
			// nothing.
			case CALLBACKID_DEL_CONFIRM:
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					actionDeleteResult();
				}
				break;
			case CALLBACKID_COPYVAL:
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					openCopyFormPage();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_addnew":
			this.openVariableDetailPage(null);
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_refresh":
			refreshBill();
			break;
		case "btn_copy":
			this.actionCopy();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 	删除按钮触发事件 
	 */
	private void actionDelete() {
		BillList billList = this.<BillList>getControl(BILLLISTAP);
		// At least one row must be selected. The selection is read again in actionDeleteResult
		// after the user answers.
		if(billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。", "VariableListPlugin_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "VariableListPlugin_4", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
	}

	/**
	 * 	删除确认回调函数
	 */
	private void actionDeleteResult() {
		String msg = "";
		BillList billList = this.<BillList>getControl(BILLLISTAP);
		// Two batch log parameters are built from the selection size, one collecting successes and
		// one failures. Both are written at the end even if one collected no rows.
		AnalysisOpLogParam logParamSuccess = getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.SUCCESS);
		AnalysisOpLogParam logParamFailure = getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.FAILURE);
		
		// Model number and name are loaded once and reused in every log entry of this batch.
		DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[] { new QFilter("id", "=", this.getDMModelId()) });
		
		// Collects only ids of rows that still exist and are not in use.
		List<Long> ids = new ArrayList<Long>(2);
		for(ListSelectedRow row : billList.getSelectedRows()) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "fidm_disc_variable");
			// A row removed elsewhere since the list loaded is reported by its name and skipped
			// without a log entry.
			if (dynamicObject == null) {
				msg = String.format(ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。", "VariableListPlugin_24", "fi-bcm-formplugin", new Object[0]), row.getName());
				this.getView().showTipNotification(msg);
				continue;
			}
			// p1 true means the variable is referenced; p2 is then shown to the user, and the row
			// is logged as a failure and kept.
			Pair<Boolean, String> isVariableUsed = VariableService.isVariableUsed(dynamicObject.getLong("id"), dynamicObject.getString("name"));
			if(isVariableUsed.p1) {
				this.getView().showTipNotification(isVariableUsed.p2);
				logParamFailure.buildBatchFormatParams(model.getString("number"), model.getString("name"),
						dynamicObject.getString("number"), dynamicObject.getString("name"));
				continue;
			}
			logParamSuccess.buildBatchFormatParams(model.getString("number"), model.getString("name"),
					dynamicObject.getString("number"), dynamicObject.getString("name"));
			ids.add(dynamicObject.getLong("id"));
		}
		// All permitted rows are removed by one delete on the id list. For example, 3 selected
		// rows with 1 in use delete 2 and report a count of 2.
		if(ids.size() > 0) {
			QFilter filter = new QFilter("id", "in", ids);
			BusinessDataWriter.delete("fidm_disc_variable", new QFilter[] {filter});
			msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "VariableListPlugin_8", "fi-bcm-formplugin", new Object[0]),ids.size());
			this.getView().showSuccessNotification(msg);
		}
		AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
		AnalysisOpLogHelper.batchWriteOperationLog(logParamFailure);
		
		// The refresh also clears the selection, so deleted rows do not stay selected.
		this.refreshBill();
	}
	
	/**
	 * 刷新单据列表
	 */
	private void refreshBill() {
		BillList billList = this.<BillList>getControl(BILLLISTAP);
		billList.addPackageDataListener(e -> {
			packData(e);
		});
		// The filter is rebuilt from the page cache on every refresh, so a changed model or search
		// text only takes effect here.
		FilterParameter fp = new FilterParameter();
		fp.setFilter(this.setBillListFilter());
		billList.setFilterParameter(fp);
    	// Clearing the selection keeps earlier choices from carrying into a later delete or copy.
    	billList.clearSelection();
		billList.refresh();
	}

	/**
	 * 单据过滤条件设置
	 * 
	 * @return 单据列表过滤条件信息 QFilter
	 */
	private QFilter setBillListFilter() {
		// Without a cached model id, the filter is model = -1 instead of the model and scope
		// conditions.
		if(this.getPageCache().get(KEY_DISC_MODEL_ID) == null) {
			return new QFilter(DISC_MODEL, "=", -1);
		}
		Long modelId = Long.valueOf(this.getPageCache().get(KEY_DISC_MODEL_ID));
		QFilter filter = new QFilter(DISC_MODEL, "=", modelId);
		// Only scope "1" variables are listed, the same scope the detail form receives through
		// VAR_SCOP.
		filter.and("scope", "=", "1");
		if(this.getPageCache().get(SEARCH_LIST_TEMP) != null) {
			String searchStr = this.getPageCache().get(SEARCH_LIST_TEMP);
			// The search text matches as a substring of number or name. For example, "ab" matches
			// number "xab1" or name "ab". This condition is ANDed with model and scope.
			QFilter orFilter = new QFilter("number", "like", "%" + searchStr + "%");
			orFilter.or("name", "like", "%" + searchStr + "%");
			filter.and(orFilter);
		}
		return filter;
	}
	

	/**
	 * 分录明细页面跳转
	 * 
	 * @param id
	 *            被选中的行的id值
	 */
	private void openVariableDetailPage(String id) {
		// A null id opens the form to create a variable, and a non-null id opens it to edit that
		// record.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "fidm_disc_variable");
		openParameter.put("pkId", id);
		// The model check comes before any form or log work, so nothing opens without a selected
		// model.
		if(this.getPageCache().get(KEY_DISC_MODEL_ID) == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "VariableListPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		formShowParameter.setCustomParam(KEY_DISC_MODEL_ID, this.getPageCache().get(KEY_DISC_MODEL_ID));
		formShowParameter.setCustomParam(VAR_SCOP, "1");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// This log parameter carries only the model number and name, since no variable is loaded
		// here. Its operation name follows the mode, and it is cached as a string under
		// CREATE_MODIFY_LOG.
		AnalysisOpLogParam logParam = getSingleLogParam();
		if (id == null) {
			formShowParameter.setCaption(ResManager.loadKDString("变量新增", "VariableListPlugin_11", "fi-bcm-formplugin", new Object[0]));
			logParam.buildOpName(OperationName.CREATE);
		} else {
			formShowParameter.setCaption(ResManager.loadKDString("变量编辑", "VariableListPlugin_5", "fi-bcm-formplugin", new Object[0]));
			logParam.buildOpName(OperationName.MODIFY);
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, DM_DISC_VARIABLE_CLOSE));
		this.getPageCache().put(CREATE_MODIFY_LOG, logParam.toString());
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 弹框关闭回调处理
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String id = evt.getActionId();
		switch (id) {
		case DM_DISC_VARIABLE_CLOSE:
			// Non-null return data from the detail form shows a save message. The list is
			// refreshed in every case.
			if(evt.getReturnData() != null) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VariableEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
			}
			this.refreshBill();
			break;
		// Action id set by openCopyFormPage, equal to the copy form's id.
		case "fidm_data_copy":
			if(evt.getReturnData() != null) {
				this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "VariableListPlugin_22", "fi-bcm-formplugin", new Object[0]));
			}
			this.refreshBill();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 体系切换后刷新列表
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();
		// Only a change of the model field to a non-null value updates the cached id, read from
		// the new object's "id", and reloads the list. Clearing the field keeps the previous id
		// cached.
		if(DISC_MODEL.equals(keyName) && e.getChangeSet()[0].getNewValue() != null) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if(newValue != null) {
				this.getPageCache().put(KEY_DISC_MODEL_ID, newValue.getString("id"));
			}
			this.refreshBill();
		}
	}
	
	/**
	 * 复制全局变量
	 */
	private void actionCopy() {
		BillList billList = this.<BillList>getControl(BILLLISTAP);
		// Copy requires exactly one selected row; zero or several rows show a tip.
		if(billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条要复制的数据。", "VariableListPlugin_19", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "fidm_disc_variable");
		if (dynamicObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "VariableListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		AnalysisOpLogParam logParam = getSingleLogParam(dynamicObject).buildOpName(OperationName.COPY);
		// The new number and name append "copy". For example, number "V01" becomes "V01copy".
		String newNumber = dynamicObject.getString("number").concat("copy");
		String newName = dynamicObject.getString("name").concat("copy");
		// The duplicate check looks only within the source variable's own model.
		QFilter qf = new QFilter("model", "=", dynamicObject.getLong("model.id"));
		qf.and("number", "=", newNumber);
		// The length check runs first, so a number longer than 50 characters is never checked for
		// duplicates. Either problem shows a confirm under CALLBACKID_COPYVAL and caches the log
		// under COPY_LOG instead of copying.
		if(newNumber.length() > 50 || newName.length() > 50 ) {
			this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码或名称超过制定长度无法保存，是否继续？", "VariableListPlugin_20", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_COPYVAL, this));
			this.getPageCache().put(COPY_LOG, logParam.toString());
			return;
		} else if(QueryServiceHelper.exists("fidm_disc_variable", qf.toArray())) {
			this.getView().showConfirm(ResManager.loadKDString("您复制生成的全局变量编码已存在，是否继续？", "VariableListPlugin_21", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_COPYVAL, this));
			this.getPageCache().put(COPY_LOG, logParam.toString());
			return;
		} else {
			// Both checks passed: the copy runs directly, a success log is written and the list
			// reloads.
			DisclosureCopyHelper.copyVariable(dynamicObject.getLong("id"), newNumber, newName);
			logParam.buildOpResult(OperationResult.SUCCESS);
			AnalysisOpLogHelper.writeOperationLog(logParam);
			this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "VariableListPlugin_22", "fi-bcm-formplugin", new Object[0]));
			this.refreshBill();
			return;
		}
	}
	
	/**
	 * Re-reads the single selected row and returns silently if the selection changed or the record
	 * is gone. It then opens the copy form modally with the model id, source id and copy type. Its
	 * close returns to closedCallBack under the form id.
	 */
	private void openCopyFormPage() {
		BillList billList = this.<BillList>getControl(BILLLISTAP);
		if(billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(),
				"fidm_disc_variable");
		if (dynamicObject == null) {
			return;
		}

		Long oldValId = dynamicObject.getLong("id");
		String formId = "fidm_data_copy";
		Map<String, Object> params = new HashMap<>(2);
		params.put("dmmodelid", getDMModelId());
		params.put("copyId", oldValId);
		params.put("copyType", DisclosureCopyEnum.Variable.getType());
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParams(params);
		formShowParameter.setFormId(formId);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("全局变量复制", "VariableListPlugin_23", "fi-bcm-formplugin", new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * Builds a single log entry in the global-variable category for this list form. Its format
	 * parameters are the model number and name followed by the variable's number and name.
	 */
	private AnalysisOpLogParam getSingleLogParam(DynamicObject dynamicObject){
		DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[] { new QFilter("id", "=", this.getDMModelId()) });
		return new AnalysisOpLogParam()
			.buildOpCategory(OperationCategory.GLOBAL_VAR)
			.buildFormNumber("fidm_disc_variable_list")
			.buildAppId(this.getView())
			.buildFormatParams(model.getString("number"), model.getString("name"),
				dynamicObject.getString("number"), dynamicObject.getString("name"));
	}
	
	/**
	 * Same as the overload above, but its format parameters hold only the model number and name.
	 */
	private AnalysisOpLogParam getSingleLogParam(){
		DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[] { new QFilter("id", "=", this.getDMModelId()) });
		return new AnalysisOpLogParam()
			.buildOpCategory(OperationCategory.GLOBAL_VAR)
			.buildFormNumber("fidm_disc_variable_list")
			.buildAppId(this.getView())
			.buildFormatParams(model.getString("number"), model.getString("name"));
	}
	
	/**
	 * Builds a batch delete log sized by the row count. Each row adds its own format parameters
	 * through buildBatchFormatParams, and the caller sets the result.
	 */
	private AnalysisOpLogParam getMultiLogParam(int size){
		return new AnalysisOpLogParam(size)
			.buildOpCategory(OperationCategory.GLOBAL_VAR)
			.buildFormNumber("fidm_disc_variable_list")
			.buildAppId(this.getView())
			.buildOpName(OperationName.DELETE);
	}

}
