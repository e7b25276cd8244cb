/*
 * Backs a dialog that saves a selected report component, or a parent component with its children,
 * into a model's component repository. The caller passes the model id as custom parameter
 * "modelId" and the selection as JSON under "itemJsonData". That JSON's "item" is either one
 * object or an array in which the entry with pid "0" is the parent. On open, the name field is
 * prefilled from that parent, and the catalog picker shows only the model's catalogs of type "1"
 * that the permission lookup does not exclude. Clicking btnok checks dataset scope, validates the
 * form and saves, then hands the new id back to the parent view and closes.
 */
package kd.fi.bcm.formplugin.faranalysis.moudle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

public class ModuleReportityBakPlugin extends AbstractBaseDMFormPlugin {

	 /**
     * 日志
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ModuleReportityBakPlugin.class);
    
    public static final String ParamItemListJsonData = "itemListJsonData";
    /**
     * Custom parameter key whose JSON string is read twice, once to prefill the name and again
     * when saving.
     */
    public static final String ParamItemJsonData = "itemJsonData";
    
    /**
     * 属性编码
     */
    private static final String NUMBER = "number";
    /**
     * 名称
     */
    private static final String NAME = "name";
    /**
     * 分类
     */
    private static final String CATALOG = "catalog";
    /**
     * 权限对象
     */
    private static final String PERMCLASS = "permclass";
    /**
     * 说明
     */
    private static final String DESCRIPTION = "description";
    /**
     * 组件类型
     */
    private static final String TYPE = "type";
    /**
     * 保存
     */
    private static final String btn_save = "btnok";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wires the save button and the catalog F7 hook, and limits the permission class field to
        // the model from "modelId" and the form's app id.
        addClickListeners(btn_save);
        BasedataEdit catalog = (BasedataEdit) this.getControl(CATALOG);
        catalog.addBeforeF7SelectListener(this);
        // 控制权限组
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl(PERMCLASS), getView().getFormShowParameter().getCustomParam("modelId"), "fidmmodel", this.getView().getFormShowParameter().getAppId());
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
		String itemJsonData = (String) this.getView().getFormShowParameter().getCustomParam(ParamItemJsonData);
		// Stays empty when an array holds no entry with pid "0"; an empty name leaves the name
		// field untouched.
		String name = "";
		if (!StringUtils.isEmpty(itemJsonData)) {
			JSONObject jsonObject = JSON.parseObject(itemJsonData);
			Object itemObject = jsonObject.get("item");
			if (itemObject instanceof JSONArray) {// 多选 取父节点数据
				JSONArray itemArray = (JSONArray) itemObject;
				for (int i = 0; i < itemArray.size(); i++) {
					JSONObject jo = itemArray.getJSONObject(i);
					String pid = jo.getString("pid");
					if ("0".equals(pid)) {// 父节点
						name = jo.getString("name");
						break;
					}
				}

			} else {
				// A single selection is one JSON object, whose own name is used directly.
				name = ((JSONObject) itemObject).getString("name");
			}
			if (!StringUtils.isEmpty(name)) {
				this.getModel().setValue(NAME, name);
			}
		} 
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the catalog field gets a custom filter; other F7 fields open without one from this
        // plugin.
        switch (key) {
            case CATALOG:
                this.setCatalogQfilter(evt);
                break;
            default:
                break;
        }
    }
    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (btn_save.equals(key)) {
            this.saveModuleToReportity();
        }
    }
    
    /**
	 * 组件保存
	 */
	private void saveModuleToReportity() {
		String number = this.getModel().getValue(NUMBER).toString();
		String name = this.getModel().getValue(NAME).toString();
		Object catalog = this.getModel().getValue(CATALOG);
		Object description = this.getModel().getValue(DESCRIPTION);
		// Defaults to 0 when no permission class is chosen; otherwise the id of the selected
		// record is stored.
		Object permclass = 0;
		if(this.getModel().getValue(PERMCLASS) != null){
			permclass = ( (DynamicObject) this.getModel().getValue(PERMCLASS)).getLong("id");
		}
		String itemJsonData = (String) this.getView().getFormShowParameter().getCustomParam(ParamItemJsonData);
		JSONObject jsonObject = JSON.parseObject(itemJsonData);
		Object itemObject = jsonObject.get("item");
		if(itemObject instanceof JSONArray) {// 多选 循环组件
			JSONArray itemArray = (JSONArray) itemObject;
			JSONObject joParent = new JSONObject();
			// Children are checked in array order, and the parent is only remembered. For example,
			// [child A, parent P, child B] checks A and then B, and P is saved after the loop with
			// the whole array as its properties.
			for(Object item : itemArray) {
				JSONObject itemJo = (JSONObject) item;
				if("0".equals(itemJo.get("pid"))) {//父节点
					joParent = itemJo;
					continue;
				}
				// For a child, only the dataset scope check has any effect, because
				// checkOrSaveItem returns at its pid test before it validates or saves.
				checkOrSaveItem(itemArray, itemJo, number, name, catalog, description,
						permclass);
				// Stops the whole save as soon as a child uses a dataset with scope "2", so the
				// parent is never saved; checkOrSaveItem has already shown the tip.
				if(isScopeLimitedDataset(itemJo)) {
					return;
				}
			}
			// If no entry had pid "0", joParent is still the empty object created above, so the
			// pid test in checkOrSaveItem returns and nothing is saved.
			checkOrSaveItem(itemArray, joParent, number, name, catalog, description,
					permclass);
		}else if(itemObject instanceof JSONObject){// 单选
			// For a single selection, the same object is both the stored properties and the source
			// of the type and dataset id.
			checkOrSaveItem(itemObject, (JSONObject) itemObject, number, name, catalog, description,
					permclass);
		}else {
			log.error("An unexpected type occurred:"+itemObject.getClass().getName());
		}
	}
	
	/**
	 * 检查报表组件参数或保存
	 * @param itemJson 存储前台json
	 * @param itemObject 用于读取存值的json对象
	 */
	private void checkOrSaveItem(Object itemJson, JSONObject itemObject, String number, 
			String name, Object catalog,Object description, Object permclass) {
		// Runs for children and the parent alike; a dataset with scope "2" ends the call with a
		// tip before any other check.
		Long dataSetId = AnalysisServiceHelper.getDatasetId(itemObject);
		if(Objects.nonNull(dataSetId) && 0L != dataSetId) {
			// 数据集分类判断
			DynamicObject dataSetObject = DatasetServiceHelper.getDataSetById(dataSetId);
			if(Objects.nonNull(dataSetObject)) {
				String dataSetScope = dataSetObject.getString("scope");
				// 仅全局数据集可另存
				if("2".equals(dataSetScope)) {
					this.getView().showTipNotification(ResManager.loadKDString("仅全局数据集组件可另存","ModuleReportityBakPlugin_7",
				        "fi-bcm-formplugin", new Object[] {}));
					return;
				}
			}
		}
		
		// 只响应父节点的数据
		if(!"0".equals(itemObject.getString("pid"))) {
			return;
		}
		
	    // The order of the checks decides which single message appears: empty number, number
	    // format, number already used in the model and app, empty name, name over 50 characters,
	    // no catalog, then no item JSON. The first check that fails shows its message and returns
	    // without saving.
	    if (StringUtils.isEmpty(number)) {
	    	this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。","ModuleReportityBakPlugin_0",
		        "fi-bcm-formplugin", new Object[] {}));
	    	return;
	    }
	    //编码规则校验
	    if(!isModuleNumberVilidate(number)){
	        this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "ModuleReportityBakPlugin_6", "fi-bcm-formplugin", new Object[0]));
	        return;
	    }
	    
	    // Checked against the repository of the model passed as "modelId", for the current
	    // business app.
	    boolean exsistMoudleNumber = ModuleServiceHelper.isExsistMoudleNumber((Long) this.getView().getFormShowParameter().getCustomParam("modelId"), number, getBizAppId());
	    if (exsistMoudleNumber) {
	    	this.getView().showErrorNotification(ResManager.loadKDString("编码重复。","ModuleReportityBakPlugin_1",
		        "fi-bcm-formplugin", new Object[] {}));
	    	return;
	    }
	    if (StringUtils.isEmpty(name)) {
	    	this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。","ModuleReportityBakPlugin_2",
		        "fi-bcm-formplugin", new Object[] {}));
	    	return;
	    }
	    // Counts UTF-16 chars, so a 50-character name passes and a 51-character one is rejected.
	    if(name.length() > 50) {
	    	this.getView().showErrorNotification(ResManager.loadKDString("名称长度不能超过50","ModuleReportityBakPlugin_8",
		        "fi-bcm-formplugin", new Object[] {}));
	    	return;
	    }
	    if (!Objects.nonNull(catalog)) {
	    	this.getView().showErrorNotification(ResManager.loadKDString("组件库分类不能为空。","ModuleReportityBakPlugin_3",
		        "fi-bcm-formplugin", new Object[] {}));
	    	return;
	    }
	    if (!Objects.nonNull(itemJson)) {
	    	this.getView().showErrorNotification(ResManager.loadKDString("未选择组件。","ModuleReportityBakPlugin_4",
		        "fi-bcm-formplugin", new Object[] {}));
	    	return;
	    }
	    
	    Map<String, Object> params = new HashMap<>(12);
	    params.put(NUMBER, number);
	    params.put(NAME, name);
	    // The catalog is stored as the id of the selected record.
	    params.put(CATALOG,((DynamicObject) catalog).getLong("id"));
	    params.put(PERMCLASS,permclass);
	    params.put(DESCRIPTION,description);
	    params.put(TYPE,itemObject.get("type"));
	    params.put("datasetId", dataSetId);
        // Stores the whole selection JSON; in a multi-select this is the full array with its
        // children, not just the parent object.
        params.put("propertiesStr", JSON.toJSONString(itemJson));
		// Saving, the success tip, handing back the new id and closing happen only after every
		// check above has passed.
		Long id = ModuleServiceHelper.saveModuleToRepositoryList((Long) this.getView().getFormShowParameter().getCustomParam("modelId"), params, getBizAppId());
		 this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ModuleReportityBakPlugin_5",
			        "fi-bcm-formplugin", new Object[] {}));
		 returnDataToParent(id);
		 this.getView().close();
	}
	
	/**
	 * True only when the item has a nonzero dataset id whose dataset exists with scope "2". It
	 * repeats the first check of checkOrSaveItem so the caller can stop its loop.
	 */
	private boolean isScopeLimitedDataset(JSONObject itemObject) {
		Long dataSetId = AnalysisServiceHelper.getDatasetId(itemObject);
		if(Objects.isNull(dataSetId) || 0L == dataSetId) {
			return false;
		}
		DynamicObject dataSetObject = DatasetServiceHelper.getDataSetById(dataSetId);
		return Objects.nonNull(dataSetObject) && "2".equals(dataSetObject.getString("scope"));
	}
	
	private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 按体系和分类类型过滤
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("modelId"));
        qFilter.and("catalogtype", "=", "1");
        //增加权限查询
        addModuleCataLogPermFilter(qFilter);
        // The same filter goes to both the list and the tree of the F7, so a catalog hidden in one
        // is hidden in the other.
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        List<QFilter> qFilters = Lists.newArrayListWithCapacity(1);
        qFilters.add(qFilter);

        listShowParameter.getTreeFilterParameter().setQFilters(qFilters);
    }
    
  //校验编码合法性 半角数字,半角字母,半角小数点(不可直接连续使用，如"..")和半角横线  半角小数点、-不可作为开头
    private boolean isModuleNumberVilidate(String number){
    // Accepts one or more ASCII letters, digits, '.' and '-'. The extra checks then reject a
    // leading '.' or '-' and any "..", so "a.b-1" passes while ".ab", "-ab" and "a..b" fail.
    Matcher matcherNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$").matcher(number);
    if (!matcherNumber.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
        return false;
    }
    return true;
}
    
    private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
        //添加权限查询
        Set<Long> noPermsCataLog = new HashSet<>(16);
        // Ids under key "1" of the permission map for fidm_modulecatalog are excluded; when that
        // set is empty, no not-in clause is added and the filter stays as it was.
        noPermsCataLog.addAll(PermClassEntityHelper.getDiscPermissionMap("fidm_modulecatalog", (Long) this.getView().getFormShowParameter().getCustomParam("modelId"), this.getUserId(), this.getBizAppId()).get("1"));
        if (noPermsCataLog.size() != 0) {
            catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
        }
    }
}
