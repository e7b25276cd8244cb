package kd.fi.bcm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Base of the module's list plugins. Besides passing the host's list events on, it keeps the
 * model the list works on (model field, cached id), the member F7 fields with their filters, the
 * user's last choices of those fields, and an export of entity rows to a workbook.
 */
public abstract class AbstractBaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    private static final String PERM_MAP = "KEY_PERM_MAP";

    protected final Log log = LogFactory.getLog(getClass());
    private final Map<String, SingleF7TypeEnum> singleMemberF7 = new LinkedHashMap<>(8);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : singleMemberF7.keySet()) {
            BasedataEdit edit = getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Member F7 fields (dimension key to leaf-only or any member) whose lookups this base filters
     * by the list's model.
     */
    protected void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        singleMemberF7.putAll(map);
    }

    protected void asMapF7toType(List<String> keys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        keys.forEach(key -> map.put(key, type));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        SingleF7TypeEnum type = singleMemberF7.get(key);
        if (type == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", getModelId());
        if (type == SingleF7TypeEnum.LEAF) {
            filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        BasedataEdit edit = getControl(key);
        edit.setQFilter(filter);
        Map<String, Object> customData = getF7CustomData(key);
        if (customData != null && evt.getFormShowParameter() != null) {
            evt.getFormShowParameter().getCustomParams().putAll(customData);
        }
    }

    /**
     * Extra parameters handed to the F7 form of the given field.
     */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        return null;
    }

    /**
     * Key of the model field on the page; empty when the list has none.
     */
    public String getModelSign() {
        return "model";
    }

    public long getModelId() {
        String cached = getPageCache().get(KEY_MODEL_ID);
        if (StringUtils.isNotEmpty(cached)) {
            return Long.parseLong(cached);
        }
        return getModelId(getModelSign());
    }

    /**
     * After the model changed: caches the new model and clears the fields that belong to the old
     * one.
     */
    protected void propertyChangedModelUse(List<String> keys) {
        long modelId = getModelId(getModelSign());
        getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
        getPageCache().remove(PERM_MAP);
        keys.forEach(key -> getModel().setValue(key, null));
    }

    private long getModelId(String sign) {
        Object value = StringUtils.isEmpty(sign) ? null : getModel().getValue(sign);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : LongUtil.toLong(value);
    }

    /**
     * Fills the model field and the given fields with the user's last choices on this page; with
     * no stored model, the first model of the page's application is taken.
     */
    protected void refreshBillByUserSelect(List<String> keys, boolean onlyModel) {
        JSONObject selected = readUserSelect();
        String sign = getModelSign();
        if (StringUtils.isNotEmpty(sign)) {
            Long modelId = selected.getLong(sign);
            if (!LongUtil.isvalidLong(modelId)) {
                DynamicObject first = QueryServiceHelper.queryOne("bcm_model", "id",
                        new QFilter("reporttype", "=", getApplicationType().getOIndex()).toArray());
                modelId = first == null ? 0L : first.getLong("id");
            }
            getModel().setValue(sign, modelId);
            getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
        }
        if (!onlyModel) {
            keys.stream().filter(selected::containsKey).forEach(key -> getModel().setValue(key, selected.getLong(key)));
        }
    }

    /**
     * Remembers the user's current choice of the model, the member F7 fields and the changed
     * field for the next visit.
     */
    protected void savetUserSelectWhenOtherChange(String key, UserSelectModel model) {
        JSONObject selected = readUserSelect();
        List<String> keys = new ArrayList<>(singleMemberF7.keySet());
        keys.add(key);
        if (StringUtils.isNotEmpty(getModelSign())) {
            keys.add(getModelSign());
        }
        for (String k : keys) {
            String id = UserSelectUtil.getF7SelectId(getView(), k);
            if (StringUtils.isNotEmpty(id)) {
                selected.put(k, Long.valueOf(id));
            }
        }
        userSelectCache().put(userSelectKey(), selected.toJSONString(), 30, TimeUnit.DAYS);
    }

    private JSONObject readUserSelect() {
        String text = userSelectCache().get(userSelectKey());
        return StringUtils.isEmpty(text) ? new JSONObject() : JSON.parseObject(text);
    }

    private DistributeSessionlessCache userSelectCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm_userselect");
    }

    private String userSelectKey() {
        return RequestContext.get().getCurrUserId() + "_" + getView().getEntityId();
    }

    /**
     * Sets the consolidation scheme field to the model's first scheme when it is empty or when
     * forced.
     */
    protected void initCslschemeValue(String modelId, boolean force) {
        if (!force && getModel().getValue("cslscheme") != null || !LongUtil.isvalidLong(LongUtil.toLong(modelId))) {
            return;
        }
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                new QFilter("model", "=", LongUtil.toLong(modelId)).toArray());
        getModel().setValue("cslscheme", scheme == null ? null : scheme.getLong("id"));
    }

    /**
     * The user's permission (PermEnum value) on each organisation member of the list's model, by
     * member id; kept in the page cache until the model changes.
     */
    protected Map<String, Integer> getPermMapFromCache() {
        String cached = getPageCache().get(PERM_MAP);
        Map<String, Integer> result = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cached)) {
            JSON.parseObject(cached).forEach((k, v) -> result.put(k, LongUtil.toLong(v).intValue()));
            return result;
        }
        long modelId = getModelId();
        Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        PermissionServiceImpl service = PermissionServiceImpl.getInstance(modelId);
        for (DynamicObject member : QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter("model", "=", modelId).toArray())) {
            Long id = member.getLong("id");
            PermEnum perm = service.hasWritePerm(dimId, id) ? PermEnum.READWRITE
                    : service.hasReadPerm(dimId, id) ? PermEnum.READONLY : PermEnum.NOPERM;
            result.put(String.valueOf(id), perm.getValue());
        }
        getPageCache().put(PERM_MAP, JSON.toJSONString(result));
        return result;
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    public ApplicationTypeEnum getApplicationType() {
        return ApplicationTypeEnum.getApplication(getBizAppId());
    }

    /**
     * The entity the list shows.
     */
    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /**
     * Records the operation (name and result) on this list in the operation log of the model.
     */
    protected void writeOperationLog(String opName, String result) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        logService.addLog(OperationLogUtil.buildLogInfo(opName, opName + " " + result, getModelId(), getBizEntityNumber()));
    }

    public AbstractFormPlugin getPlugin() {
        return this;
    }

    public Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Stops the action with a message when the user lacks the permission item of the given
     * toolbar key on this list.
     */
    protected void checkPerm(String itemKey) {
        String appId = AppMetadataCache.getAppInfo(getBizAppId()).getId();
        if (!PermissionServiceHelper.checkPermission(getUserId(), appId, getView().getEntityId(), itemKey)) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Called with the rows of each export before they are written; subclasses may reject the
     * export or adjust the rows.
     */
    public void handleDys(DynamicObject[] dys) {
    }

    /**
     * Exports the matching rows of the entity to a workbook named after the list and opens it for
     * download. The sheet carries the number of the import template the file fits.
     */
    protected void exportData(String entityNumber, QFilter[] filters, String fileName, String templateNumber) {
        DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber, null, filters);
        handleDys(dys);
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(templateNumber);
            List<String> columns = new ArrayList<>();
            if (dys.length > 0) {
                for (IDataEntityProperty property : dys[0].getDynamicObjectType().getProperties()) {
                    columns.add(property.getName());
                }
            }
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                head.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < dys.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = dys[r].get(columns.get(c));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).get("number");
                    }
                    row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            book.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 7200);
            getView().openUrl(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
