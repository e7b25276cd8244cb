/*
 * Web API entry that checks and dispatches custom Excel requests. doCustomService checks the
 * license, then model permission, sets the EPM form context, hands the params to ExcelDispatcher
 * and optionally gzips the result. Any exception becomes an unsuccessful response whose backData
 * holds the message, so the caller gets a result instead of an exception.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmPermissionHelper;

public class ExcelPlugin extends AbstractBillWebApiPlugin {

    /**
     * Model id key for FIDM param maps; the CM check tries several spellings instead.
     */
    private static final String PARAM_MODELID = "ModelId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        ApiResponseModel response = new ApiResponseModel();
        Object backData;
        try {
            checkLicense(params);//校验授权
            checkModel(params);//校验模型权限
            // Reached only after both checks pass.
            CustOperationContexts.setCustFormIdForEPM();
            backData = ExcelDispatcher.getInstance().invoke(params);
            backData = compress(params, backData);
        } catch (KDBizException e) {
            response.setSuccess(false);
            backData = e.getMessage();
        } catch (Exception e) {
            response.setSuccess(false);
            backData = "errorMessage:" + ThrowableHelper.toString(e);
        }
        response.setBackData(backData);
        result.setData(response);
        return result;
    }

    private void checkLicense(Map<String, Object> params) {
        String methodName = (String) params.get("method");
        // The checkLicense method is exempt, so a request for the license itself is not blocked by
        // this check.
        if (methodName.equalsIgnoreCase("checkLicense")) {
            return;
        }
        //按传入的应用ID校验对应的授权，默认为CM
        String appId = ApplicationTypeEnum.CM.getOIndex();
        if (params.containsKey("AppId")) {
            appId = params.get("AppId").toString();
        }

        ExcelSerivce service = new ExcelSerivce();
        LicenseCheckResult checkResult = service.checkLicense(appId);
        Boolean result = checkResult.getHasLicense();
        // Only an explicit false fails; a null getHasLicense result passes.
        if (Boolean.FALSE.equals(result)) {
            throw new KDBizException(checkResult.getMsg());
        }
    }

    /**
     * 校验模型权限
     */
    private void checkModel(Map<String, Object> params) {
        String appId = ApplicationTypeEnum.CM.getOIndex();
        if (params.containsKey("AppId")) {
            appId = params.get("AppId").toString();
        }
        Object param = params.get("param");
        // With no param at all there is no model check.
        if (null == param) {
            return;
        }
        // CM and RPT share one check and FIDM has its own; any other appId gets no model check.
        if (ApplicationTypeEnum.CM.getOIndex().equals(appId) || ApplicationTypeEnum.RPT.getOIndex().equals(appId)) {
            checkCMModelPerm(params);
        } else if (ApplicationTypeEnum.FIDM.getOIndex().equals(appId)) {
            checkFIDMModelPerm(params);
        }
    }

    /**
     * CM/RPT应用体系服务端校验权限
     */
    private void checkCMModelPerm(Map<String, Object> params) {
        String methodName = (String) params.get("method");
        Object param = params.get("param");
        if (ExcelConstant.CHECK_CM_MODEL_WHITELIST.contains(methodName)) {
            return;
        }
        long modelId = 0L;
        // For these three methods param is the model id itself; for all others it must be a map.
        if (methodName.equals("getScenePeriodMap") || methodName.equals("getUserInfo")
                || methodName.equals("getDocumentFileEntity")) {
            modelId = LongUtil.toLong(param);
        } else {
            // Keys are tried in order and the first one present wins; Cubecatalog and modelNumber
            // are model numbers resolved to an id.
            Map<String, Object> map = (Map<String, Object>) param;
            if (map.containsKey("modelId")) {
                modelId = LongUtil.toLong(map.get("modelId"));
            } else if (map.containsKey("ModelId")) {
                modelId = LongUtil.toLong(map.get("ModelId"));
            } else if (map.containsKey("modelid")) {
                modelId = LongUtil.toLong(map.get("modelid"));
            } else if (map.containsKey("Cubecatalog")) {
                modelId = MemberReader.findModelIdByNum(map.get("Cubecatalog").toString());
            } else if (map.containsKey("modelNumber")) {
                modelId = MemberReader.findModelIdByNum(map.get("modelNumber").toString());
            }
        }

        // modelId stays 0 when no key matched, and then no check runs; e.g. {"ModelId": 5} checks
        // model 5.
        if (modelId > 0 && !ModelPermHelper.hasModelPerm(modelId)) {
            throw new KDBizException(ResManager.loadKDString("无该体系权限。", "ExcelPlugin_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * FIDM应用体系服务端校验权限
     */
    private void checkFIDMModelPerm(Map<String, Object> params) {
        String methodName = (String) params.get("method");
        Object param = params.get("param");
        if (ExcelConstant.CHECK_FIDM_MODEL_WHITELIST.contains(methodName)) {
            return;
        }
        long modelId = 0L;
        // Unlike the CM check, getDocumentFileEntity is not in this list, and only the "ModelId"
        // key is read.
        if (methodName.equals("getScenePeriodMap") || methodName.equals("getUserInfo")) {
            modelId = LongUtil.toLong(param);
        } else {
            Map<String, Object> map = (Map<String, Object>) param;
            if (map.containsKey(PARAM_MODELID)) {
                modelId = LongUtil.toLong(map.get(PARAM_MODELID));
            }
        }

        if (modelId > 0 && !FidmPermissionHelper.hasModelPerm(modelId)) {
            throw new KDBizException(ResManager.loadKDString("无该体系权限。", "ExcelPlugin_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * 压缩返回内容
     */
    private Object compress(Map<String, Object> params, Object backData) {
        // Compression runs only when isGzip is TRUE and there is data; backData is serialized to
        // JSON with the given date format, then gzipped, and the compressed value replaces it.
        if (params.containsKey("isGzip") && null != backData) {
            Boolean isGzip = (Boolean) params.get("isGzip");
            if (Boolean.TRUE.equals(isGzip)) {
                String jsonData = JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss", new SerializerFeature[0]);
                backData = ObjectSerialUtil.compress4GZip(jsonData);
            }
        }
        return backData;
    }
}
