/*
 * Connects a custom front-end control on an analysis form with server-side handling. Front-end
 * events reach customEvent, which caches each event's arguments in the page cache under "KEY_"
 * plus the event name and then dispatches to one handler per event. Handlers either build a result
 * and push it into the "customcontrolap" control through SendToVue, or open a modal form whose
 * close returns to closedCallBack, which reads the cached arguments again to address its reply.
 * Dimension-member F7 selection depends on two cached maps, built by initDimF7 or evDimF7 and read
 * in beforeF7Select. Drilling and linkage rewrite the item request from its drilling path before
 * calculation and restore the legend number in the result.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.MoudleLinkageEnum;
import kd.fi.bcm.business.faranalysis.model.AnaLysisDataHandler;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants.CallBackType;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants.PropsDataType;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisExceptionHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @class: AbstractAnalysisPlugin
 * @descripition: 企业分析抽象插件
 */
public class AbstractAnalysisPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Page-cache key for a JSON map from template dimension keys of the form "dimensionId/number"
     * to sets of member ids; written only by initDimF7 and read by beforeF7Select and evDimF7.
     */
    protected static final String KEY_TEMPLATEDIMMAP = "KEY_TEMPLATEDIMMAP";

    /**
     * Page-cache key for a JSON map from lower-cased dimension number to dimension id; initDimF7
     * fills it with every template dimension, but each evDimF7 call overwrites it with only the
     * dimensions of the clicked event.
     */
    protected static final String KEY_DIMF7MAP = "KEY_DIMF7MAP";

    /**
     * 自定义控件标识
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    /**
     * 封闭式返回值操作标识
     */
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singlememberf7";
    /**
     * 封闭式返回值操作标识
     */
    protected static final String CALLBACKIMAGECLOSE = "imageclosecallback";
    /**
     * 设置自定义 F7 操作key
     */
    protected static final String KEY_CUSTOM_OPERATION = "KEY_CUSTOM_OPERATION";

    /**
     * Extra key added to drilling and linkage results so the front end can tell which event
     * produced the refreshed item.
     */
    private static final String EVENT_NAME = "eventName";
    /**
     * Action id shared by the close callback set in evOpenMappingPage and the matching case in
     * closedCallBack.
     */
    private static final String CALL_BACK_SET_MAPPING = "setMapping";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 重置appId
        resetAppId();

        // Both caches are built only when a model id is present; initDimF7 also returns early for
        // ids of zero or below, so in those cases the F7 maps stay absent until evDimF7 builds
        // them lazily.
        if (Objects.nonNull(getDmModelId())) {
            // 初始化维度过滤F7
            initDimF7();
        }
    }

    /**
     * Routes closed child forms by action id; a null return value, such as from a form closed
     * without a result, stops here so no handler ever receives null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }

        // actionId must be non-null at this point, because a switch on a null String throws
        // NullPointerException.
        switch (actionId) {
            case "far_analysis_preview":
                previewCallBack(returnData);
                break;
            case "far_preview_config":
                // far_preview_config returns a serialized map; "previewsource" picks the branch,
                // and any source other than ICONPARAMETERS, including a missing one, falls through
                // to a plain preview of "previewresult".
                Map<String, String> returnInfo = (Map) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
                String previewSource = returnInfo.get("previewsource");
                String previewResult = returnInfo.get("previewresult");
                if (DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
                    eventIndividualizedResult(previewResult);
                    break;
                }
                previewWithNoDeSerialized(previewResult, false);
                break;
            // The returned data is ignored here; the module list is reloaded from the service
            // instead.
            case "far_module_reportity_bak":
                moduleSaveCallBack();
                break;
            case CLOSEDCALLBACK_FILTER_VALUE:
                // The single-member F7 opened by evDimF7 returns the chosen member as a
                // DynamicObject under this action id.
                dimMemberReturn((DynamicObject) returnData);
                break;
            case CALLBACKIMAGECLOSE:
                selectImageReturn(returnData);
                break;
            case CALL_BACK_SET_MAPPING:
                // The mapping result is addressed with the id from the arguments that customEvent
                // cached when EVENT_SAVE_MAP_MAPPING arrived, before the mapping page was opened.
                JSONObject jsonObject = getCallBackType(CallBackType.EVENT_SAVE_MAP_MAPPING);
                Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_SAVE_MAP_MAPPING, returnData, jsonObject.getString("id"));
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractAnalysisPlugin_4", "fi-bcm-formplugin", new Object[0]));
                SendToVue(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the F7 whose property name is "singlememberf7", created in evDimF7, is narrowed
        // here; other F7 fields pass through untouched.
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        switch (key) {
            case CLOSEDCALLBACK_FILTER_VALUE:
                CallBackType callBackType = CallBackType.EVENT_DIM_F7;
                // Both dimension F7 events open the same F7, so the last custom event name decides
                // whose cached arguments describe it: anything other than EVENT_DIM_F7 is treated
                // as EVENT_DIM_PARAM_F7.
                if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
                    callBackType = CallBackType.EVENT_DIM_PARAM_F7;
                }
                JSONObject jsonObject = getCallBackType(callBackType);
                if (Objects.nonNull(jsonObject)) {
                    // Lower-cased so it matches the keys written by evDimF7 and initDimF7.
                    String dimKey = jsonObject.getJSONObject("dim").getString("number").toLowerCase();
                    if (StringUtil.isEmptyString(dimKey)) {
                        break;
                    }
                    // The JSON is read back as a raw Map, so the declared generic value types are
                    // not checked at runtime.
                    Map<String, Long> f7dimMap = SerializationUtils.fromJsonString(getPageCache().get(KEY_DIMF7MAP), Map.class);
                    // The filter is applied only when the clicked dimension is a key in the cached
                    // map; otherwise the F7 opens without this narrowing.
                    if (Objects.nonNull(f7dimMap.get(dimKey))) {
                        Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
                        Object scenario = null;
                        // The scenario id is passed on separately when the cached map holds a
                        // "scenario" key, and null otherwise.
                        if (f7dimMap.containsKey("scenario")) {
                            scenario = f7dimMap.get("scenario");
                        }
                        AnalysisSingleF7ServiceHelper.beforeF7Select(evt, getSourceModelId(), templateDimMap, f7dimMap, scenario, dimKey);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // Events without a name are logged and ignored before anything is cached.
        String eventName = evt.getEventName();
        if (StringUtils.isEmpty(eventName)) {
            log.info("eventName is empty");
            return;
        }
        String eventArgs = evt.getEventArgs();
        // 缓存对应的JS回调
        try {
            // valueOf throws IllegalArgumentException for names outside CallBackType; the
            // exception is logged and the event dropped, so only known names reach any handler.
            // Caching comes first so later close callbacks and F7 listeners can read these
            // arguments through getCallBackType.
            CallBackType callBackType = CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);
            // Every event overwrites this key, so beforeF7Select and dimMemberReturn always see
            // the name of the most recent event when choosing cached arguments.
            setCustomF7KeyOperation(eventName);
        } catch (Exception e) {
            log.error(e);
            return;
        }
        // 处理对应的事件
        if (eventName.equals(CallBackType.EVENT_GETITEMID.toString())) {
            evGetItemId(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_COPY.toString())) {
            evCopy(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_F7.toString())) {
            evDSF7(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_SAVE.toString())) {
            evSave(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_VAR_ADD.toString())) {
            evVarAdd(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_VAR_DELETE.toString())) {
            evVarDelete(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_VAR_EDIT.toString())) {
            evVarEdit(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_ADD.toString())) {
            evDSAdd(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_DELETE.toString())) {
            evDSDelete(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_EDIT.toString())) {
            evDSEdit(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DS_FILTER.toString())) {
            evDSFilter(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_PREVIEW.toString())) {
            evPreview(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_INDIVIDUALIZED_SETTING.toString())) {
            evIndividualizedPreview(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_PREVIEW2.toString())) {
            evPreview2(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_MODULE_SAVE.toString())) {
            evSaveModule(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_MODULE_ADDITEM.toString())) {
            evModuleAddItem(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_SELECTIMAGE.toString())) {
            evSelectImage(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DIM_F7.toString())) {
            // EVENT_DIM_F7 and EVENT_DIM_PARAM_F7 share one handler; the difference survives only
            // in the operation key set above.
            evDimF7(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DIM_PARAM_F7.toString())) {
            evDimF7(eventArgs);
        } else if (eventName.equals(CallBackType.DATA_THEME_PAGE_REFRESH.toString())) {
            evRefreshThemePreview(eventArgs);
        } else if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_THEME_SAVE.toString())) {
            evThemeSave(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_MYANALYSIS.toString())) {
            evMyAnalysis(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_ITEM_REFRESH.toString())) {
            evItemRefresh(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DRILL.toString())) {
            // Drilling and linkage also receive the event name so it can be echoed back in their
            // results.
            evItemNewDrilling(eventArgs, eventName);
        } else if (eventName.equals(CallBackType.EVENT_DATASET_VIEW.toString())) {
            evDatasetView(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_DATASET_FORMULA.toString())) {
            evDatasetFormula(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_ITEM_LINKAGE.toString())) {
            evItemlinkage(eventArgs, eventName);
        } else if (eventName.equals(CallBackType.EVENT_DATA_JOINT_SEARCH.toString())) {
            evDataJointSearch(eventArgs);
        } else if (eventName.equals(CallBackType.EVENT_SAVE_MAP_MAPPING.toString())) {
            evOpenMappingPage(eventArgs);
        }

    }

    /**
     * 打开地图映射关系设置页面
     *
     * @param eventArgs 事件参数
     */
    private void evOpenMappingPage(String eventArgs) {

        // A blank "dimNumber" stops with an error notification before any form is opened.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        if (StringUtils.isBlank(jsonObject.get("dimNumber"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择位置。", "AbstractAnalysisPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The modal far_map_mapping page receives model id, address, dimension number and current
        // mapping; its close returns to closedCallBack under CALL_BACK_SET_MAPPING.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_map_mapping");
        fsp.setCustomParam("modelId", this.getDmModelId());
        fsp.setCustomParam("address", jsonObject.get("address"));
        fsp.setCustomParam("dimNumber", jsonObject.get("dimNumber"));
        fsp.setCustomParam("mapping", jsonObject.get("mapping"));
        fsp.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SET_MAPPING));

        this.getView().showForm(fsp);
    }

    /**
     * 复制
     *
     * @param eventArgs
     */
    private void evCopy(String eventArgs) {
        // 首先进行copy操作
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Two passes are needed: the first gives every item a fresh id and records old to new in
        // idMap, the second rewrites parent ids, since a child may come before its parent in the
        // list. Example: A(id 1) and B(id 2, pid 1) become A(id x) and B(id y, pid x).
        JSONArray itemList = (JSONArray) jsonObject.get("itemList");
        // Sized to the item count because it receives exactly one entry per copied item; a
        // duplicate old id keeps only the last new id.
        Map<String, String> idMap = Maps.newHashMapWithExpectedSize(itemList.size());
        itemList.forEach(item -> {
            // 新建ID
            JSONObject itemObj = (JSONObject) item;
            String id = String.valueOf(ID.genLongId());
            // 缓存key
            idMap.put(itemObj.get("id").toString(), id);
            // 设置新的key
            itemObj.put("id", id);
            // Copied items keep their name with "_copy" appended, for example "Sales" becomes
            // "Sales_copy".
            itemObj.put("name", itemObj.get("name").toString() + "_copy");
        });
        // 遍历替换父 id
        itemList.forEach(item -> {
            JSONObject itemObj = (JSONObject) item;
            // 判断是否有对应ID 修改pid
            if (LongUtil.isvalidLong(itemObj.get("pid"))) {
                // A pid that names an item outside the copied list keeps its old value through
                // getOrDefault, so copied children can still point at an uncopied parent.
                itemObj.put("pid", idMap.getOrDefault(itemObj.get("pid").toString(), itemObj.get("pid").toString()));
            }
            // 检查是否有杜邦子数据
            Object lineList = AnalysisCommonOperateHelper.changeFieldByPath(itemObj, "c.lineList", "", true);
            if (lineList != null) {
                AnalysisCommonOperateHelper.copyDupontLine(lineList, idMap);
            }
        });

        // 回站
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_COPY_RESULT, itemList, null);
        // 传递数据
        SendToVue(result);
    }

    /**
     * 获取组件ID
     *
     * @param eventArgs
     */
    protected void evGetItemId(String eventArgs) {
        // Generates a new long id and returns it with the requested type, addressed by the
        // caller's "primaryKey" so the front end can match the reply to its request.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String itemId = String.valueOf(ID.genLongId());
        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_GETITEMID_RESULT, data, jsonObject.getString("primaryKey"));
        // 回站
        SendToVue(result);
    }

    /**
     * 设计 - 数据集管理 - F7
     *
     * @param eventArgs
     */
    protected void evDSF7(String eventArgs) {

    }

    /**
     * 设计 - 数据集管理保存
     *
     * @param eventArgs
     */
    protected void evSave(String eventArgs) {

    }

    /**
     * 设计 - 变量管理 - 新增
     *
     * @param eventArgs
     */
    protected void evVarAdd(String eventArgs) {

    }

    /**
     * 设计 - 变量管理 - 删除
     *
     * @param eventArgs
     */
    protected void evVarDelete(String eventArgs) {

    }

    /**
     * 设计 - 变量管理 - 编辑
     *
     * @param eventArgs
     */
    protected void evVarEdit(String eventArgs) {

    }

    /**
     * 设计 - 数据集管理 - 新增
     *
     * @param eventArgs
     */
    protected void evDSAdd(String eventArgs) {

    }

    /**
     * 设计 - 数据集管理 - 删除
     *
     * @param eventArgs
     */
    protected void evDSDelete(String eventArgs) {

    }

    /**
     * 设计 - 数据集管理 - 编辑
     *
     * @param eventArgs
     */
    protected void evDSEdit(String eventArgs) {

    }

    /**
     * 设计 - 数据集管理 - 过滤
     *
     * @param eventArgs
     */
    protected void evDSFilter(String eventArgs) {

    }

    /**
     * 设计 -预览
     *
     * @param eventArgs
     */
    protected void evPreview(String eventArgs) {
        // The design preview runs against the current DM model id.
        previewDesign(getDmModelId(), eventArgs);
    }

    /**
     * 设计预览
     *
     * @param dmModelId
     * @param eventArgs
     */
    private void previewDesign(Long dmModelId, String eventArgs) {
        // queryConfig must be present, because its dimList is read without a null check.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray dimList = queryConfig.getJSONArray("dimList");
        // Only an explicitly empty dimList goes straight to rendering; a missing dimList takes the
        // service path. Example: {"queryConfig":{"dimList":[]}} renders the arguments directly.
        if (Objects.nonNull(dimList) && dimList.size() == 0) {
            previewWithNoDeSerialized(eventArgs, false);
        } else {
            // A non-empty result is serialized and then passed to previewCallBack, which
            // deserializes it as if it had come back from a closed form.
            String previewResult = AnalysisServiceHelper.getPreviwResult(jsonObject, true, eventArgs);
            if (StringUtils.isNotEmpty(previewResult)) {
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
            } else {
                // With no ready result, a modal far_preview_config form is opened with these
                // parameters; its close returns to the "far_preview_config" case in
                // closedCallBack.
                Map<String, Object> params = new HashMap<>();
                params.put("modelId", dmModelId);
                params.put("previewData", eventArgs);
                params.put("previewsource", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
                params.put("chapterId", jsonObject.get("chapterId"));
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("far_preview_config");
                formShowParameter.setCustomParams(params);
                formShowParameter.setParentPageId(getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "far_preview_config");
                formShowParameter.setCloseCallBack(closeCallBack);
                getView().showForm(formShowParameter);
            }

        }
    }

    /**
     * 设计-预览2 参数设置
     *
     * @param eventArgs
     */
    protected void evPreview2(String eventArgs) {
        // Only a non-empty result is pushed immediately; an empty result sends nothing from this
        // method.
        String previewResult = AnalysisServiceHelper.preview(this, getDmModelId(), getView().getPageId(), eventArgs, false);
        if (!StringUtil.isEmptyString(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    /**
     * 数据查询逻辑
     *
     * @param eventArgs
     */
    protected void doSearch(String eventArgs) {
        // The service may return the literal "emptydimmember"; in that case the original event
        // arguments are rendered as they are instead of a service result.
        String previewResult = AnalysisServiceHelper.doSearch(eventArgs);
        //存在悬空或错误数据
        if ("emptydimmember".equals(previewResult)) {
            previewWithNoDeSerialized(eventArgs, false);
            return;
        }
        if (!StringUtil.isEmptyString(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }
    }

    /**
     * 个性化设置参数预览
     *
     * @param eventArgs 事件参数
     */
    protected void evIndividualizedPreview(String eventArgs) {
        // Tagged with the ICONPARAMETERS source name, which is the value closedCallBack checks
        // under far_preview_config to route to eventIndividualizedResult.
        String previewResult = AnalysisServiceHelper.openPreviewParamView(this, getDMModelId(), getView().getPageId(), eventArgs, DynamicControlSourceEnum.ICONPARAMETERS.getSourceName());
        if (!StringUtil.isEmptyString(previewResult)) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult));
        }

    }

    protected void evRefreshThemePreview(String eventArgs) {
        // Uses the same preview service as evPreview2, but the result is rebuilt as a theme-page
        // refresh instead of a data preview.
        String previewResult = AnalysisServiceHelper.preview(this, getDmModelId(), getView().getPageId(), eventArgs, false);
        if (!StringUtil.isEmptyString(previewResult)) {
            // Round-trips the string through toByteSerialized and deSerializedBytes, the same pair
            // previewCallBack uses, before parsing it as JSON.
            String pre = (String) deSerializedBytes(ObjectSerialUtil.toByteSerialized(previewResult));
            JSONObject jsonObject = JSON.parseObject(pre);

            // Built with design mode false from the item list, page config, query config and i18n
            // block of the preview result.
            Object result = AnalysisDesignHelper.themePageRefreshPreviewResult(false,
                    jsonObject.getJSONArray("itemList"),
                    jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"),
                    jsonObject.getJSONObject("i18n"));
            // 回站
            SendToVue(result);
        }
    }

    /**
     * 模板 - 保存模板
     *
     * @param eventArgs
     */
    protected void evSaveModule(String eventArgs) {

    }

    /**
     * 选择图片
     *
     * @param eventArgs
     */
    protected void evSelectImage(String eventArgs) {
        // The upload form receives the item id and this form's id; its close returns under
        // CALLBACKIMAGECLOSE to selectImageReturn, which takes the item id from the cached
        // EVENT_SELECTIMAGE arguments.
        Map<String, Object> params = new HashMap<>(16);
        params.put("pkId", JSON.parseObject(eventArgs).get("itemId"));
        params.put("formId", getView().getFormShowParameter().getFormId());
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("far_analysisupploadimage");
        // Opened in ADDNEW status as a modal window.
        param.setStatus(OperationStatus.ADDNEW);
        param.setCloseCallBack(new CloseCallBack(this, CALLBACKIMAGECLOSE));
        param.setCustomParams(params);
        getView().showForm(param);
    }

    /**
     * 设计 - 新建点位
     *
     * @param eventArgs
     */
    protected void evModuleAddItem(String eventArgs) {

    }

    /**
     * 设计 - F7维度过滤
     *
     * @param eventArgs
     */
    protected void evDimF7(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
        JSONArray dimListObject = jsonObject.getJSONArray("dimList");
        //业务维度ID
        Long dimensionId = dimJsonObject.getLong("id");
        // A "dimid" value overrides "id" for the dimension the F7 opens on. Example:
        // {"id":10,"dimid":20} opens dimension 20, while the filter map below still stores 10.
        Long dimId = dimJsonObject.getLong("dimid");
        if (Objects.nonNull(dimId)) {
            dimensionId = dimId;
        }
        // Builds the caches lazily when creation skipped them, for instance because no model id
        // was known at that time.
        if (Objects.isNull(getPageCache().get(KEY_TEMPLATEDIMMAP))) {
            // 初始化维度值
            initDimF7();
        }
        // 从缓存中获取维度值，如果值不存在，则从模板中重新获取values
        Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
        // 准备维度过滤
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        // When the event lists several dimensions, all are cached as lower-cased number to id;
        // otherwise only the clicked dimension is, so beforeF7Select filters only dimensions named
        // here.
        if (Objects.nonNull(dimListObject) && !(dimListObject.isEmpty())) {
            for (Object dimObject : dimListObject) {
                JSONObject dim = (JSONObject) dimObject;
                dimF7Map.put(dim.getString("number").toLowerCase(), dim.getLong("id"));
            }
        } else {
            dimF7Map.put(dimJsonObject.getString("number").toLowerCase(), dimJsonObject.getLong("id"));
        }
        // 缓存维度过滤
        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // 生成F7启动
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(), getSourceModelId(), dimensionId, CLOSEDCALLBACK_FILTER_VALUE, null, false, SingleF7TypeEnum.DM, false, getDMModel().getInt("modelType"));

        // CLOSEDCALLBACK_FILTER_VALUE was passed to the factory and is also the property name
        // beforeF7Select switches on and the action id closedCallBack maps to dimMemberReturn;
        // registering this plugin as listener makes the narrowing in beforeF7Select run before the
        // list shows.
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayProp("name");
        f7.addBeforeF7SelectListener(this);
        f7.click();

    }

    /**
     * 设计 - 主题保存
     *
     * @param eventArgs
     */
    protected void evThemeSave(String eventArgs) {

    }

    /**
     * 点击我的分析，跳转相应页面
     *
     * @param eventArgs 事件参数
     */
    protected void evMyAnalysis(String eventArgs) {
        // Empty arguments or a missing "number" end silently, without any notification.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String myAnaNumber = jsonObject.getString("number");
        if (StringUtil.isEmptyString(myAnaNumber)) {
            return;
        }
        // The analysis is looked up by model and number; when no record matches, an error
        // notification is shown and nothing opens.
        QFilter mqFilter = new QFilter("model", "=", getDmModelId());
        QFilter nqFilter = new QFilter("number", "=", myAnaNumber);
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingle("far_myanalysis",
                "id, name, number",
                new QFilter[]{mqFilter, nqFilter});
        if (Objects.isNull(templateDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("关联的分析报告不存在或已删除，请检查数据链接是否正确。", "AbstractAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        long myAnalysisId = templateDy.getLong("id");
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The page id is derived from the record id so repeated clicks find the same tab. Example:
        // id 123 gives "123far_myanalysisview".
        String pageId = String.valueOf(myAnalysisId) + "far_myanalysisview";
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("myAnalysisId", myAnalysisId);
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", getBizAppId());
        customParams.put("dmmodelid", getDMModelId());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_myanalysisview");
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCaption(templateDy.getString("name"));
        formShowParameter.setPageId(pageId);
        String openStyle = jsonObject.getString("openStyle");
        // "newWindows" opens an 1100 by 800 pixel modal from this view; any other style opens a
        // main-window tab through the parent view, or activates the tab if one with this page id
        // already exists.
        if (StringUtils.equals(openStyle, "newWindows")) {
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("800px");
            inlineStyleCss.setWidth("1100px");
            formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        } else {
            // The existing-tab check asks the main view, so the same page id opened from another
            // analysis page is reused instead of duplicated.
            if (mainPageView.getView(pageId) == null) {
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parentView.showForm(formShowParameter);
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

    }

    /**
     * 联动调用
     *
     * @param eventArgs 事件参数
     */
    protected void evItemlinkage(String eventArgs, String eventName) {
        // Empty arguments end silently before parsing.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }

        JSONObject eventArgsObj = JSON.parseObject(eventArgs);
        JSONObject item = eventArgsObj.getJSONObject("item");
        // The item must carry dataset.request, because legendNumber is read and later rewritten
        // there.
        JSONObject request = item.getJSONObject("dataset").getJSONObject("request");
        String oldLegendNumber = request.getString("legendNumber");
        JSONArray drillingPath = getDrillingPath(item);
        if (Objects.isNull(drillingPath)) {
            drillingPath = new JSONArray();
        }

        boolean changeLegendNumber = false;
        if (Objects.nonNull(drillingPath) && drillingPath.size() > 0) {
            // When the path holds a "next_rotate" step, the request's legendNumber is replaced
            // with that step's dimNumber and the arguments re-serialized, so the calculation uses
            // the rotated series.
            String rotateSeriesNumber = getRotateSeriesNumber(drillingPath);
            if (StringUtils.isNotEmpty(rotateSeriesNumber)) {
                changeLegendNumber = true;
                request.put("legendNumber", rotateSeriesNumber);
                eventArgs = JSONObject.toJSONString(eventArgsObj);
            }
        }

        // Drilling dimensions come from the "next_direct" steps of the path, linkage dimensions
        // from c.config.compLinkage.dimMap; both go to the handler in LINKAGE mode.
        Map<String, String> availableDimsForDrilling = getAvailableDims(drillingPath);
        Map availableDimsForLinkage = eventArgsObj.getJSONObject("item").getJSONObject("c")
                .getJSONObject("config").getJSONObject("compLinkage")
                .getObject("dimMap", Map.class);

        //调用服务层
        JSONObject data = new JSONObject(2);
        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs
                , new AnaLysisDataHandler(MoudleLinkageEnum.LINKAGE, availableDimsForLinkage, availableDimsForDrilling));

        // 刷新结果
        data.fluentPut("item", itemResult);
        JSONObject requestResult = itemResult.getJSONObject("dataset").getJSONObject("request");
        // The original legend number is put back into the result only when it was replaced above,
        // so the front end keeps its own legend setting.
        if (Objects.nonNull(requestResult) && changeLegendNumber) {
            requestResult.put("legendNumber", oldLegendNumber);
        }
        // Addressed with the returned item's id, whereas drilling uses the "primaryKey" of the
        // event arguments.
        Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ITEM_REFRESH_RESULT, data, itemResult.getString("id"));
        JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
        result.put(EVENT_NAME, eventName);
        SendToVue(result);
    }

    /**
     * 图表钻取
     *
     * @param eventArgs 事件参数
     */
    protected void evItemNewDrilling(String eventArgs, String eventName) {
        // Empty arguments end silently; an empty drilling path also sends nothing, because all
        // work sits inside the size check below.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject item = jsonObject.getJSONObject("item");
        JSONObject request = item.getJSONObject("dataset").getJSONObject("request");
        String oldLegendNumber = request.getString("legendNumber");
        JSONArray drillingPath = getDrillingPath(item);

        if (Objects.isNull(drillingPath)) {
            drillingPath = new JSONArray();
        }
        JSONObject data = new JSONObject(2);
        if (Objects.nonNull(drillingPath) && drillingPath.size() > 0) {
            // Only the last path step is checked: a direct drill onto a leaf member is removed
            // before calculating, so the request is built as if that step had not been added.
            JSONObject pathItemObj = drillingPath.getJSONObject(drillingPath.size() - 1);
            String drillType = pathItemObj.getString("type");
            String dimNumber = pathItemObj.getString("dimNumber");
            String seriesNumber = pathItemObj.getString("seriesNumber");
            if (StringUtils.equals(drillType, "next_direct") && StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(seriesNumber)) {
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getDmModelId()), dimNumber, seriesNumber);
                if (memberByNumber.isLeaf()) {
                    // fastjson returns the stored array itself when the value already is a
                    // JSONArray, so this removal also changes the item inside jsonObject, and the
                    // re-serialization below carries the shorter path.
                    drillingPath.remove(drillingPath.size() - 1);
                }
            }

            String rotateSeriesNumber = getRotateSeriesNumber(drillingPath);
            if (StringUtils.isNotEmpty(rotateSeriesNumber)) {
                request.put("legendNumber", rotateSeriesNumber);
            }
            // Re-serialized even without a rotation, because the path may have shrunk above.
            eventArgs = JSONObject.toJSONString(jsonObject);

            Map<String, String> availableDims = getAvailableDims(drillingPath);
            JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, new AnaLysisDataHandler(MoudleLinkageEnum.DRILLING, availableDims));
            // 刷新结果
            data.fluentPut("item", itemResult);
            JSONObject requestResult = itemResult.getJSONObject("dataset").getJSONObject("request");
            if (Objects.nonNull(requestResult)) {
                // legendNumber is always set back to the value read before any rotation, so the
                // rotated series never reaches the front end.
                requestResult.put("legendNumber", oldLegendNumber);
            }
            Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ITEM_REFRESH_RESULT, data, jsonObject.getString("primaryKey"));
            JSONObject result = (JSONObject) JSON.toJSON(propsDataResult);
            result.put(EVENT_NAME, eventName);
            SendToVue(result);
        }
    }

    /**
     * Any missing level on the path c.config.dataDrillingDown.path raises an exception that is
     * caught, so callers always receive a non-null array, empty when absent.
     */
    private JSONArray getDrillingPath(JSONObject item) {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = item.getJSONObject("c").getJSONObject("config")
                    .getJSONObject("dataDrillingDown").getJSONArray("path");
        } catch (Exception e) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Scans from the newest step backwards and returns the dimNumber of the most recent
     * "next_rotate" step, or "" when there is none. Example: [rotate A, direct B, rotate C] gives
     * "C".
     */
    private String getRotateSeriesNumber(JSONArray pathArray) {
        String seriesNumber = "";
        for (int i = pathArray.size() - 1; i >= 0; i--) {
            JSONObject pathItemObj = (JSONObject) pathArray.get(i);
            String drillType = pathItemObj.getString("type");
            if (StringUtils.equals(drillType, "next_rotate")) {
                seriesNumber = pathItemObj.getString("dimNumber");
                break;
            }
        }
        return seriesNumber;
    }

    /**
     * Walks from the newest step backwards over "next_direct" steps only, keeping the first
     * seriesNumber seen for each dimNumber, so later drills win. Example: [direct D1 s1, direct D1
     * s2] gives {D1: s2}; steps without dimNumber are skipped.
     */
    private Map<String, String> getAvailableDims(JSONArray pathArray) {
        Map<String, String> availableDims = Maps.newHashMapWithExpectedSize(pathArray.size());
        for (int i = pathArray.size() - 1; i >= 0; i--) {
            JSONObject pathItemObj = (JSONObject) pathArray.get(i);
            String drillType = pathItemObj.getString("type");
            if (StringUtils.equals(drillType, "next_direct")) {
                String dimNumber = pathItemObj.getString("dimNumber");
                if (Objects.nonNull(dimNumber) && !availableDims.containsKey(dimNumber)) {
                    availableDims.put(dimNumber, pathItemObj.getString("seriesNumber"));
                }
            }
        }
        return availableDims;
    }

    /**
     * 数据联查明细表 跳转预览页面
     *
     * @param eventArgs 事件参数
     */
    protected void evDataJointSearch(String eventArgs) {
        // Empty arguments end silently before parsing.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject item = jsonObject.getJSONObject("item");
        String datasetId = item.getJSONObject("dataset")
                .getString("id");
        // The dataset id must be numeric, since Long.parseLong throws NumberFormatException
        // otherwise; the page is opened with the model id from getModelId.
        DatasetServiceHelper.openPreviewPage(this, getModelId(), Long.parseLong(datasetId));
    }

    /**
     * 组建刷新
     *
     * @param eventArgs
     */
    protected void evItemRefresh(String eventArgs) {
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        // Timed refreshes that fail canRefresh stop here without sending anything; other refreshes
        // calculate with a null handler, so no drilling or linkage dimensions are applied.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // 判断是否刷新
        if (!canRefresh(jsonObject)) return;
        // 调用刷新方法
        JSONObject itemResult = AnalysisServiceHelper.moduleCalcute(getDmModelId(), eventArgs, null);
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);
        // 回站
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ITEM_REFRESH_RESULT, data, jsonObject.getString("primaryKey"));
        // 传递
        SendToVue(result);
    }

    /**
     * A missing or false "isTimedRefresh" always allows refresh; a timed one is allowed only when
     * the user's cached selected tab matches this form's entity name, and is refused when nothing
     * is cached.
     */
    private boolean canRefresh(JSONObject jsonObject) {
        Boolean isTimedRefresh = jsonObject.getBoolean("isTimedRefresh");
        if (!Objects.equals(isTimedRefresh, true)) {
            return true;
        }
        // 如果是定时刷新，选中首页tab是否与报告tab一致
        long currUserId = RequestContext.get().getCurrUserId();
        Object o = AppCacheServiceHelper.get(currUserId + "selectTab");
        if (Objects.isNull(o)) return false;
        String name = this.getView().getModel().getDataEntityType().getName();
        // 当选中tab为首页
        if (o.toString().equals("far_apphome")) {
            return Objects.equals(name, o.toString()) || Objects.equals(name, "far_cardapphome");
        }
        // 当选中tab为报告
        return Objects.equals(name, o.toString());
    }

    /**
     * 获取依赖数据集视图
     *
     * @param eventArgs
     */
    protected void evDatasetView(String eventArgs) {

    }

    /**
     * 获取依赖数据集公式
     *
     * @param eventArgs
     */
    protected void evDatasetFormula(String eventArgs) {

    }

    /**
     * 发送数据到前端 VUE
     *
     * @param data
     */
    protected void SendToVue(Object data) {
        // 发送事件
        CustomControl custom = (CustomControl) getView().getControl(CTL_CUSTOMCONTROLAP);
        // Every reply passes through this single custom control, so the form must contain a
        // control with key "customcontrolap".
        custom.setData(data);
    }

    /**
     * 缓存回调按钮
     *
     * @param callBackType CallBackType 回调类型
     * @param value        String 值
     */
    protected void putCallBackType(CallBackType callBackType, String value) {
        // Keys are "KEY_" plus the enum name, for example EVENT_COPY is stored as
        // "KEY_EVENT_COPY"; each new event of a type replaces the previous arguments, so only the
        // latest are kept.
        getPageCache().put("KEY_" + callBackType.toString(), value);
    }

    /**
     * 缓存回调按钮
     *
     * @param callBackType CallBackType 回调类型
     * @return JSONObject  json内容
     */
    protected JSONObject getCallBackType(CallBackType callBackType) {
        // Returns null when the type was never cached or its text is empty, so callers check for
        // null before reading fields.
        String data = getPageCache().get("KEY_" + callBackType.toString());
        if (StringUtil.isEmptyString(data)) {
            return null;
        }
        return JSON.parseObject(data);
    }

    /**
     * Falls back to "" both when no arguments are cached and when they lack "primaryKey", so
     * callers always get a non-null key.
     */
    protected String getCallBackPrimaryKey(CallBackType callBackType) {
        String result = "";
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            result = jsonObject.getString("primaryKey");
            if (StringUtil.isEmptyString(result)) {
                result = "";
            }
        }
        return result;
    }

    /**
     * 获取DM模型ID
     */
    protected Long getDmModelId() {
        // Alias of getDMModelId, so both names read the same model id.
        return getDMModelId();
    }

    /**
     * 初始化所有输入维度
     */
    protected void initDimF7() {
        // The id is unboxed for the comparison, so callers must not pass through a null id, which
        // afterCreateNewData guards against.
        if (getDmModelId() <= 0) return;
        // Each key must contain a slash: its first part is parsed as the dimension id and its
        // second part, lower-cased, becomes the map key. Example: "1001/Entity" yields "entity" to
        // 1001.
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(getDmModelId(), getSourceModelId(), null);
        // 准备维度过滤
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            // 维度id
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            // 维度前端名称
            String dimNumber = splitDimKey[1];
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
        }
        // 缓存维度过滤
        getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // 缓存模板维度
        getPageCache().put(KEY_TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
    }

    /**
     * 返回预览页面
     *
     * @param returnData 返回的参数值
     * @return true / false 操作是否成功
     */
    protected boolean previewCallBack(Object returnData) {
        // Defaults to non-design mode.
        return previewCallBack(returnData, false);
    }

    /**
     * 返回预览页面
     *
     * @param returnData 返回的参数值
     * @param isDesignMode 是否为设计态
     * @return true / false 操作是否成功
     */
    protected boolean previewCallBack(Object returnData, boolean isDesignMode) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        // The return value is expected as the serialized string form, which deserializes to JSON
        // preview text.
        String eventArgs = (String) deSerializedBytes((String) returnData);
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // 回调页面结果
        Object result = AnalysisDesignHelper.dataPreviewResult(isDesignMode,
                jsonObject.getJSONArray("itemList"),
                jsonObject.getJSONObject("pageConfig"),
                jsonObject.getJSONObject("queryConfig"),
                jsonObject.getJSONObject("i18n"),
                jsonObject.getLong("chapterId"));

        // Sends the rendered preview and reports success whenever the return data was non-null.
        SendToVue(result);
        return true;
    }

    /**
     * 保存模板更新结果
     */
    protected void moduleSaveCallBack() {
        // The list is reloaded for the current model and addressed with the primary key cached
        // from EVENT_MODULE_SAVE, or "" when none was cached.
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(getDmModelId());
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_MODULE_REFRESH, moduleList, getCallBackPrimaryKey(CallBackType.EVENT_MODULE_SAVE));
        SendToVue(result);
    }

    /**
     * 不需要反序列化的批量预览
     *
     * @param eventArgs
     */
    protected void previewWithNoDeSerialized(String eventArgs, boolean isDesignMode) {
        // Null arguments produce no reply.
        if (Objects.nonNull(eventArgs)) {

            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray itemList = jsonObject.getJSONArray("itemList");
            // Without "itemList", a single "item" is wrapped into a one-element list; when neither
            // exists, an empty list is rendered.
            if (Objects.isNull(itemList)) {
                itemList = new JSONArray();
                JSONObject item = jsonObject.getJSONObject("item");
                if (Objects.nonNull(item)) {
                    itemList.add(item);
                }
            }

            // 回站预览结果
            Object result = AnalysisDesignHelper.dataPreviewResult(
                    isDesignMode,
                    itemList,
                    jsonObject.getJSONObject("pageConfig"),
                    jsonObject.getJSONObject("queryConfig"),
                    jsonObject.getJSONObject("i18n"),
                    jsonObject.getLong("chapterId"));

            SendToVue(result);

        }
    }

    /**
     * 个性化设置参数返回
     *
     * @param previewData 参数
     */
    protected void eventIndividualizedResult(String previewData) {
        // Unlike the other callbacks, the reply is addressed with the "primaryKey" carried in the
        // preview data itself, not taken from the page cache.
        if (Objects.isNull(previewData)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(previewData);
        JSONObject data = new JSONObject(2);
        JSONObject item = jsonObject.getJSONObject("item");
        data.fluentPut("item", item);
        Object result = AnalysisDesignHelper.paramPreviewResult(
                false,
                data,
                jsonObject.getJSONObject("pageConfig"),
                jsonObject.getJSONObject("queryConfig"),
                jsonObject.getJSONObject("i18n"),
                jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * 选择维度值返回
     *
     * @param returnData 参数
     */
    protected boolean dimMemberReturn(DynamicObject returnData) {
        // Null data returns false before any cache lookup.
        if (Objects.isNull(returnData)) {
            return false;
        }
        CallBackType callBackType = CallBackType.EVENT_DIM_F7;
        PropsDataType propsDataType = PropsDataType.DATA_DIM_F7_RESULT;
        // Uses the same rule as beforeF7Select, so the reply goes with the result type matching
        // the event that opened the F7.
        if (!StringUtils.equals(getCustomF7KeyOperation(), callBackType.toString())) {
            callBackType = CallBackType.EVENT_DIM_PARAM_F7;
            propsDataType = PropsDataType.EVENT_DIM_PARAM_F7_RESULT;
        }
        // 获取之前点击的F7的key，从之前key中取维度值
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            // The dimension number is sent back in its original case, unlike the lower-cased keys
            // of the filter map.
            String dimKey = jsonObject.getJSONObject("dim").getString("number");
            // 回站
            Map<String, Object> memberMap = new HashMap<>(3);
            // Only id, name and number of the chosen member are copied into the reply.
            memberMap.put("id", returnData.getString("id"));
            memberMap.put("name", returnData.getString("name"));
            memberMap.put("number", returnData.getString("number"));

            JSONObject data = new JSONObject(2);
            data.fluentPut("dimNumber", dimKey);
            data.fluentPut("member", memberMap);
            Object result = AnalysisDesignHelper.getPropsDataResult(propsDataType, data, jsonObject.getString("primaryKey"));
            SendToVue(result);
            return true;
        }
        return false;
    }

    /**
     * Stored in the view's page cache under KEY_CUSTOM_OPERATION and replaced by every custom
     * event.
     */
    private void setCustomF7KeyOperation(String customKey) {
        this.getView().getPageCache().put(KEY_CUSTOM_OPERATION, customKey);
    }

    private String getCustomF7KeyOperation() {
        return this.getView().getPageCache().get(KEY_CUSTOM_OPERATION);
    }

    /**
     * 上传图片返回
     *
     * @param returnData
     * @return
     */
    protected boolean selectImageReturn(Object returnData) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        // Only the "url" entry of the returned map is used; an empty map ends without a reply.
        Map<String, String> uploaDataMap = (Map) deSerializedBytes((String) returnData);

        if (uploaDataMap.isEmpty()) {
            return false;
        }
        // The item id comes from the arguments cached when the image selection was started, since
        // the upload form's result map is only read for its URL.
        JSONObject jsonObject = getCallBackType(CallBackType.EVENT_SELECTIMAGE);
        if (Objects.nonNull(jsonObject)) {
            // 回站
            JSONObject data = new JSONObject(2);
            data.fluentPut("url", uploaDataMap.get("url"));
            data.fluentPut("itemId", jsonObject.getString("itemId"));
            Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_SELECTIMAGE_RESULT, data, getCallBackPrimaryKey(CallBackType.EVENT_SELECTIMAGE));
            SendToVue(result);
        }

        return false;
    }

    protected void resetAppId() {
        // Copies the "appId" custom parameter onto the show parameter; when the parameter is
        // absent, the app id is set to null.
        this.getView().getFormShowParameter().setAppId((String) this.getView().getFormShowParameter().getCustomParam("appId"));
    }

    protected void dataError(Throwable ex) {
        // The localized title is used both in the log entry and as the heading of the built
        // message.
        String title = ResManager.loadKDString("初始化失败", "AbstractAnalysisPlugin_1", "fi-bcm-formplugin", new Object[0]);
        log.error(title, ex);
        // The error is also logged in full before being reduced to a message for the front end.
        String errorMsg = AnalysisExceptionHelper.buildExceptionMsg(title, ex, 30);
        dataError(errorMsg);
    }

    protected void dataError(String errorMsg) {
        // Wraps the message as {"error":{"msg":...}} and sends it as DATA_ERROR with an empty
        // primary key.
        Map<String, Object> data = new HashMap<>(2);
        Map<String, Object> error = new HashMap<>(2);
        error.put("msg", errorMsg);
        data.put("error", error);
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_ERROR, data, "");
        SendToVue(result);
    }
}
