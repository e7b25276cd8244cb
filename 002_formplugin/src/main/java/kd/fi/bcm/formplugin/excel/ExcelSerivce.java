/*
 * Answers the Office client's read requests for consolidation data, and only queries, never
 * writes. Most calls take a parameter map: modelFilter turns its model id into a filter, a
 * QueryServiceHelper query over a bcm_ entity runs with it, and each row becomes a dto through
 * named, plus members for tree shaped results. Member lists are read from the entity named by a
 * dimension's membermodel column, so getDimension has to resolve before members can run. No state
 * is kept between calls, and each call queries again.
 */
package kd.fi.bcm.formplugin.excel;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimension;
import kd.fi.bcm.formplugin.excel.dto.CslScheme;
import kd.fi.bcm.formplugin.excel.dto.EnumValue;
import kd.fi.bcm.formplugin.excel.dto.NamedItem;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.OrgNameChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.PeriodMemberEx;
import kd.fi.bcm.formplugin.excel.dto.TreeItem;
import kd.fi.bcm.formplugin.excel.dto.UserInfo;

/**
 * Calls of the Office client that read the consolidation side: licence, version, user, the
 * model's dimensions, members and schemes, organisation change records, and files. The model is
 * taken from the "modelId"/"ModelId"/"modelid" parameter, the dimension from "dimensionNumber".
 */
public class ExcelSerivce {

    /**
     * Delegates to a FidmAction built with an empty parameter map; only appId is passed on.
     */
    public LicenseCheckResult checkLicense(String appId) {
        return new FidmAction(new HashMap<>(1)).checkLicense(appId);
    }

    public String getVersion() {
        return LicenseServiceHelper.getProductVersion();
    }

    /**
     * Fills the answer from the request context of the current call and echoes modelId back
     * unchanged.
     */
    public UserInfo getUserInfo(long modelId) {
        RequestContext ctx = RequestContext.get();
        UserInfo info = new UserInfo();
        info.setUserId(ctx.getCurrUserId());
        // userNumber comes from RequestContext.getUserId, while userId above comes from
        // getCurrUserId.
        info.setUserNumber(ctx.getUserId());
        info.setUserName(ctx.getUserName());
        info.setModelId(modelId);
        // A model id of zero or below counts as permitted without asking ModelPermHelper: 0 gives
        // true, while 12 gives whatever hasModelPerm(12) returns.
        info.setHasModelPerm(modelId <= 0 || ModelPermHelper.hasModelPerm(modelId));
        return info;
    }

    /**
     * Reads the whole attachment into memory, so the returned array is the complete file.
     */
    public byte[] downloadFile(Map<String, Object> param) {
        // "url" wins over "Url" when both keys are present.
        Object url = param.get("url") == null ? param.get("Url") : param.get("url");
        if (url == null) {
            throw new KDBizException(ResManager.loadKDString("文件地址不能为空。", "ExcelSerivce_0", "fi-bcm-formplugin", new Object[0]));
        }
        // try-with-resources closes the stream whether the read succeeds or fails.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.toString())) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // An IOException is rethrown as a KDBizException that carries only its message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Dimensions come in dseq order, and memberEntity is the membermodel value that
     * getMemberByModelId and getDeleteMemberByModelId query for members.
     */
    public List<AbstractDimension> getDimensionByModelId(Map<String, Object> param) {
        List<AbstractDimension> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,dseq,membermodel",
                modelFilter(param).toArray(), "dseq")) {
            AbstractDimension dim = named(new AbstractDimension(), row);
            dim.setShortNumber(row.getString("shortnumber"));
            dim.setDseq(row.getInt("dseq"));
            dim.setMemberEntity(row.getString("membermodel"));
            result.add(dim);
        }
        return result;
    }

    /**
     * Schemes come in number order with parent id and leaf flag, from which the client can rebuild
     * the tree.
     */
    public List<CslScheme> getCslSchemeByModelId(Map<String, Object> param) throws ParseException {
        List<CslScheme> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_cslscheme", "id,number,name,parent,isleaf",
                modelFilter(param).toArray(), "number")) {
            CslScheme scheme = named(new CslScheme(), row);
            scheme.setParentId(row.getLong("parent"));
            scheme.setIsLeaf(row.getBoolean("isleaf"));
            result.add(scheme);
        }
        return result;
    }

    public List<AbstractDimMember> getMemberByModelId(Map<String, Object> param) {
        // The dimension is resolved first because its membermodel column names the entity to read;
        // an unknown dimension throws before any member query runs.
        DynamicObject dim = getDimension(param);
        // The factory stamps the dimension id on each new member before members fills the
        // remaining fields.
        return members(dim.getString("membermodel"), param, () -> {
            AbstractDimMember member = new AbstractDimMember();
            member.setDimensionId(dim.getLong("id"));
            return member;
        });
    }

    public List<EnumValue> getEnumValueByModelId(Map<String, Object> param) {
        List<EnumValue> result = new ArrayList<>(16);
        // No order is given, so values arrive in whatever order the query returns them.
        for (DynamicObject row : QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", modelFilter(param).toArray())) {
            EnumValue value = new EnumValue();
            value.setId(row.getLong("id"));
            value.setDataType(row.getString("datatype"));
            value.setValue(row.getString("enumvalue"));
            result.add(value);
        }
        return result;
    }

    /**
     * The client sends the member ids it holds under "members" (dimension id to member ids); the
     * answer lists, by dimension, those that no longer exist in the model.
     */
    public Map<Long, List<Long>> getDeleteMemberByModelId(Map<String, Object> param) {
        // LinkedHashMap keeps the dimensions in the iteration order of the "members" map.
        Map<Long, List<Long>> result = new LinkedHashMap<>(8);
        Object members = param.get("members");
        // A missing or non-map value yields an empty result rather than an error.
        if (!(members instanceof Map)) {
            return result;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) members).entrySet()) {
            Long dimId = LongUtil.toLong(entry.getKey());
            // Looks the dimension up by id alone, one query per entry, so a dimension of another
            // model is still found.
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter("id", "=", dimId).toArray());
            // The entry's value must be a collection of ids; a value of any other type fails this
            // cast.
            List<Long> held = LongUtil.toLongList((Collection<?>) entry.getValue());
            Set<Long> existing = new HashSet<>(held.size());
            // When the dimension no longer exists, nothing is found, so every held id is reported
            // as deleted.
            if (dim != null) {
                QueryServiceHelper.query(dim.getString("membermodel"), "id", new QFilter("id", "in", held).toArray())
                        .forEach(row -> existing.add(row.getLong("id")));
            }
            List<Long> deleted = new ArrayList<>(held);
            // For example, held [1, 2, 3] with found {1, 3} gives [2]; removeAll drops every copy,
            // so held [2, 2] with 2 found gives [].
            deleted.removeAll(existing);
            result.put(dimId, deleted);
        }
        return result;
    }

    /**
     * Every scenario of the model with the leaf periods it can be entered for.
     */
    public Map<String, List<String>> getScenePeriodMap(long modelid) {
        // Both queries below share this model filter.
        QFilter model = new QFilter("model", "=", modelid);
        List<String> periods = new ArrayList<>(16);
        // Only leaf periods are kept, in dseq order.
        QueryServiceHelper.query("bcm_periodmembertree", "number", new QFilter[]{model, new QFilter("isleaf", "=", Boolean.TRUE)}, "dseq")
                .forEach(row -> periods.add(row.getString("number")));
        Map<String, List<String>> result = new LinkedHashMap<>(8);
        QueryServiceHelper.query("bcm_scenemembertree", "number", model.toArray(), "dseq")
                .forEach(row -> result.put(row.getString("number"), new ArrayList<>(periods)));
        return result;
    }

    public List<PeriodMemberEx> downloadPeriodMemberEx(Map<String, Object> param) {
        // Reads the fixed period entity with the same tree fields as getMemberByModelId, but sets
        // no dimension id.
        return members("bcm_periodmembertree", param, PeriodMemberEx::new);
    }

    public List<OrgBizChangeRecord> downloadEntityBizChangeRecord(Map<String, Object> param) {
        List<OrgBizChangeRecord> result = new ArrayList<>(32);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate", modelFilter(param).toArray())) {
            // Rows without a change type are skipped, so only rows that carry one become records.
            if (row.get("bizchangerds.changetype") == null) {
                continue;
            }
            OrgBizChangeRecord record = new OrgBizChangeRecord();
            record.setMemberId(row.getLong("id"));
            record.setNumber(row.getString("number"));
            record.setChangeType(row.getString("bizchangerds.changetype"));
            record.setEffectDate(row.getDate("bizchangerds.bizeffdate"));
            record.setExpireDate(row.getDate("bizchangerds.bizexpdate"));
            result.add(record);
        }
        return result;
    }

    public List<OrgNameChangeRecord> downloadEntityizNameChangeRecord(Map<String, Object> param) {
        List<OrgNameChangeRecord> result = new ArrayList<>(32);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                modelFilter(param).toArray())) {
            // A row counts only when it has a full name; the short name and dates are not checked.
            if (row.get("namechangerds.namerds") == null) {
                continue;
            }
            OrgNameChangeRecord record = new OrgNameChangeRecord();
            record.setMemberId(row.getLong("id"));
            record.setNumber(row.getString("number"));
            record.setName(row.getString("namechangerds.namerds"));
            record.setSimpleName(row.getString("namechangerds.simplenamerds"));
            record.setEffectDate(row.getDate("namechangerds.nameeffdate"));
            record.setExpireDate(row.getDate("namechangerds.nameexpdate"));
            result.add(record);
        }
        return result;
    }

    private QFilter modelFilter(Map<String, Object> param) {
        // Key order is "modelId", then "ModelId", then "modelid"; for example {ModelId: 5,
        // modelid: 7} gives 5.
        Object modelId = param.get("modelId");
        if (modelId == null) {
            modelId = param.get("ModelId") == null ? param.get("modelid") : param.get("ModelId");
        }
        return new QFilter("model", "=", LongUtil.toLong(modelId));
    }

    private DynamicObject getDimension(Map<String, Object> param) {
        // "dimensionNumber" wins over "DimensionNumber".
        Object number = param.get("dimensionNumber") == null ? param.get("DimensionNumber") : param.get("dimensionNumber");
        // The number is matched only inside the model, so a dimension with the same number in
        // another model is not returned.
        QFilter filter = modelFilter(param).and(new QFilter("number", "=", number == null ? "" : number.toString()));
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,membermodel", filter.toArray());
        if (dim == null) {
            // When no number was given, %s prints null in the message.
            throw new KDBizException(String.format(ResManager.loadKDString("维度%s不存在。", "ExcelSerivce_1", "fi-bcm-formplugin", new Object[0]), number));
        }
        return dim;
    }

    /**
     * The factory supplies a fresh item per row, named fills id, number and name, and the tree
     * fields follow; rows come in dseq order.
     */
    private <T extends TreeItem> List<T> members(String entity, Map<String, Object> param, Supplier<T> factory) {
        List<T> result = new ArrayList<>(64);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name,parent,level,isleaf,dseq", modelFilter(param).toArray(), "dseq")) {
            T member = named(factory.get(), row);
            member.setParentId(row.getLong("parent"));
            member.setLevel(row.getInt("level"));
            member.setIsLeaf(row.getBoolean("isleaf"));
            member.setDseq(row.getInt("dseq"));
            result.add(member);
        }
        return result;
    }

    /**
     * Returns the same item, so callers can create, fill and use it in one expression.
     */
    private static <T extends NamedItem> T named(T item, DynamicObject row) {
        item.setId(row.getLong("id"));
        item.setNumber(row.getString("number"));
        item.setName(row.getString("name"));
        return item;
    }
}
