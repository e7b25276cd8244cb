/*
 * Provides static lookups for paper templates (bcm_papertemplate): which organizations the
 * templates are assigned to, which version of a template group applies to a year and period,
 * template rows and spread data, and per-dimension member scopes for a template. Version
 * resolution passes through getRightTplIdByVersioned, which getVerionTemplateId wraps and which
 * the getRightVerionTemplate and getVerionTemplateInfo loaders call. Assignment and scope lookups
 * expand member ranges through MembRangeItem and add the base member of any shared member. Only
 * the logger is shared between calls.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.LinkedHashMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class IntrTemplateHelper {

    /**
     * Used only by getExtTemplate, to warn when more than one extension template matches.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrTemplateHelper.class);

    /**
     * Shared field list for getTemplateInfo, getTemplateByGroup and getGroupTmplIds;
     * getAllTemplateInfo appends spreadjson and data to it.
     */
    public static final String BASE_INFO = "id,number,name,areapoint,group,seller.id,purchaser.id,mergenode.id,seller.number,purchaser.number,mergenode.number,seller.name,purchaser.name,mergenode.name,usage";

    /**
     * 过滤出下发成员的模板ID
     *
     * @return 成员ID(主键为)<-- 模板ID
     */
    public static LinkedHashMultimap<Long, Long> queryDispensedTmpls(Long modelId, Set<Long> orgids, Set<Long> tempIds) {
        // Keyed by organization member id with template ids as values; LinkedHashMultimap keeps
        // insertion order and stores a repeated (org, template) pair only once.
        LinkedHashMultimap<Long, Long> listMultimap = LinkedHashMultimap.create();
        // Either set empty means nothing can match, so no query is run.
        if (CollectionUtils.isEmpty(orgids) || CollectionUtils.isEmpty(tempIds)) {
            return listMultimap;
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.and(new QFilter("template", "in", tempIds));
        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range,isexcept";
        // Records are filtered by model and template only; orgids is applied later, while ranges
        // are expanded.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateassignrecord", selectFields, qf.toArray());
        // 按照是否例外进行分组
        List<DynamicObject> fitList = new ArrayList<>(16);
        List<DynamicObject> exceptList = new ArrayList<>(16);
        for (DynamicObject dyn : doc) {
            String isexcept = dyn.getString("isexcept");
            // A blank or "0" isexcept marks a normal assignment; any other value marks an
            // exception record.
            if (!StringUtils.isBlank(isexcept) && !"0".equals(isexcept)) {
                // 排除例外
                exceptList.add(dyn);
                continue;
            }
            fitList.add(dyn);
        }

        // 优先判断例外
        Map<Long, List<MembRangeItem>> exceptItems = getMemMembRangeItem(modelId, exceptList);
        LinkedHashMultimap<Long, Long> exceptMap = LinkedHashMultimap.create();
        for (Map.Entry<Long, List<MembRangeItem>> kv : exceptItems.entrySet()) {
            for (MembRangeItem exceptItem : kv.getValue()) {
                exceptItem.matchItems(e -> {
                    exceptMap.put(kv.getKey(), e.getId());
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, e.getId());
                    // Excluding a shared member also excludes its base member, so an exception
                    // placed on a shared copy blocks the base organization as well.
                    if (node.isShare()) {
                        exceptMap.put(kv.getKey(), node.getBaseTreeNode().getId());
                    }
                });
            }
        }

        // Each normal assignment is expanded through its range; an org is kept only if the caller
        // asked for it and the same template has no exception for it.
        Map<Long, List<MembRangeItem>> fitItems = getMemMembRangeItem(modelId, fitList);
        for (Map.Entry<Long, List<MembRangeItem>> kv : fitItems.entrySet()) {
            Set<Long> exceptOrgIds = exceptMap.get(kv.getKey());
            if (exceptOrgIds == null) {
                exceptOrgIds = new HashSet<>(16);
            }
            for (MembRangeItem exceptItem : kv.getValue()) {
                // 匹配组织根据例外ID进行过滤
                Set<Long> finalExceptOrgIds = exceptOrgIds;
                exceptItem.matchItems(e -> {
                    // Example: template 7 covers org A, and A is a shared copy of B. If A is in
                    // orgids, (A, 7) is added; if B is in orgids and not excepted, (B, 7) is added
                    // too.
                    if (orgids.contains(e.getId()) && !finalExceptOrgIds.contains(e.getId())) {
                        listMultimap.put(LongUtil.toLong(e.getId()), kv.getKey());
                    }
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, e.getId());
                    if (node.isShare()) {
                        Long baseId = node.getBaseTreeNode().getId();
                        if (orgids.contains(baseId) && !finalExceptOrgIds.contains(baseId)) {
                            listMultimap.put(LongUtil.toLong(baseId), kv.getKey());
                        }
                    }
                });
            }
        }

        return listMultimap;
    }

    /**
     * Builds one MembRangeItem per record on the entity member tree and groups them by template
     * id; several records for one template accumulate in its list.
     */
    private static Map<Long, List<MembRangeItem>> getMemMembRangeItem(Long modelId, List<DynamicObject> fitList) {
        Map<Long, List<MembRangeItem>> result = new HashMap<>(16);
        for (DynamicObject d : fitList) {
            boolean isCustom;
            long mId;
            String mnumber;
            // A non-zero property value makes the range custom, built on that property value
            // instead of on the entity member.
            if (d.getLong("propertyvalue.id") != 0) {
                isCustom = true;
                mId = d.getLong("propertyvalue.id");
                mnumber = d.getString("propertyvalue.number");
            } else {
                isCustom = false;
                mId = d.getLong("entity.id");
                mnumber = d.getString("entity.number");
            }
            MembRangeItem rangeItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(d.getInt("range")), isCustom, modelId);
            result.computeIfAbsent(d.getLong("template.id"), k -> new ArrayList<>(16)).add(rangeItem);
        }
        return result;
    }

    /**
     * Reads only the spread-related fields of one template, restricted to the given model.
     */
    public static DynamicObject getTemplateSpread(Long modelId, Long templateId) {
        String selectFileds = "id,areapoint,spreadjson,data";
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", selectFileds, qf.toArray());
    }

    /**
     * Reads the BASE_INFO fields of one template within the model.
     */
    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", BASE_INFO, qf.toArray());
    }

    /**
     * Combines the BASE_INFO fields with the spread fields in one query.
     */
    public static DynamicObject getAllTemplateInfo(Long modelId, Long templateId) {
        String selectFileds = BASE_INFO + ",spreadjson,data";
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", selectFileds, qf.toArray());
    }

    /**
     * 取历史版本管理模板正确的模板ID
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId,
                                                           Set<Long> templateIds) {
        // Maps each given template id to the id of the version in its group that applies to the
        // year and period; templates with no applicable version are absent from the map.
        Map<Long, Long> source2Right = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds)) {
            return source2Right;
        }
        // 取设置为时间戳版本的财年月日
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            return source2Right;
        }

        // One source id is kept per group; if two given templates share a group, the later one in
        // query order replaces the earlier.
        Map<Long, Long> group2SourceId = new HashMap<>();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("id", "in", templateIds);
        QueryServiceHelper.query("bcm_papertemplate", "id,group", qfBuilder.toArray())
                .forEach(e -> group2SourceId.put(e.getLong("group"), e.getLong("id")));

        // 取有效的对应模板组的模板
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_papertemplate",
                        "id, group, effectivedate, expiringdate,versionnumber",
                        new QFBuilder("model", "=", modelId)
                                .add("status", "=", "1")
                                .and("group", "in", group2SourceId.keySet())
                                .toArray(),
                        "group, versionnumber").stream()
                .collect(Collectors.groupingBy(e -> e.getLong("group")));

        // 组内有效且重叠
        templateGroups.forEach((group, tpls) -> {
            // Every qualifying version writes the same key, so the last qualifying one in version
            // order wins. Example: period days 100 to 130; version 1 starts at 50 with no expiry
            // (contains), version 2 starts at 115 (overlaps); the source maps to version 2.
            for (DynamicObject t : tpls) {
                Long id = t.getLong("id");
                Date effectivedate = t.getDate("effectivedate");
                // A version with no effective date applies to every period.
                if (effectivedate == null) {
                    // 没有设置的模板是跟模型一样支持所有时点。
                    source2Right.put(group2SourceId.get(group), id);
                    continue;
                }
                Date expiringdate = t.getDate("expiringdate");
                // 包含关系 生效日期小于等于开始日期 且 失效日期大于等于开始日期
                if (effectivedate.getTime() <= firstDate.getTime()
                        && (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())) {
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                } else if (effectivedate.getTime() >= firstDate.getTime() && effectivedate.getTime() <= lastDate.getTime()) {
                    // 重叠关系 生效日期大于等于开始日期 且小于等于结束日期
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                }
            }

        });
        return source2Right;
    }

    /**
     * Resolves the applicable version first, then reads its spread fields.
     */
    public static DynamicObject getRightVerionTemplate(Long modelId, Long yearId, Long periodId, Long templateId) {
        return getTemplateSpread(modelId, getVerionTemplateId(modelId, yearId, periodId, templateId));
    }

    /**
     * Resolves the applicable version first, then reads its BASE_INFO fields.
     */
    public static DynamicObject getVerionTemplateInfo(Long modelId, Long yearId, Long periodId, Long templateId) {
        return getTemplateInfo(modelId, getVerionTemplateId(modelId, yearId, periodId, templateId));
    }

    /**
     * Reads the template's group without a model filter, then resolves versions over every
     * template of that group in the model.
     */
    public static Long getVerionTemplateId(Long modelId, Long yearId, Long periodId, Long templateId) {
        DynamicObject tem = QueryServiceHelper.queryOne("bcm_papertemplate", "id, group",
                new QFilter[] {
                        new QFilter("id", "=", templateId)
                });
        DynamicObjectCollection templates = IntrTemplateHelper.getTemplateByGroup(modelId, tem.getLong("group"));
        Set<Long> tmplIds = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        Map<Long, Long> tplIdByVersioned = IntrTemplateHelper.getRightTplIdByVersioned(modelId, yearId, periodId, tmplIds);
        // No applicable version raises a business error, and so does more than one entry in the
        // map.
        if (tplIdByVersioned == null || tplIdByVersioned.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("找不到有效版本的模板，请检查模板的版本的生效日期。", "IntrReportHelper_0", "fi-bcm-business"));
        }
        if (tplIdByVersioned.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("找到多个有效版本的模板，请检查模板的版本的生效日期。", "IntrReportHelper_1", "fi-bcm-business"));
        }
        // Returns the resolved version id, the map value, not the source template key.
        return tplIdByVersioned.entrySet().stream()
                .findFirst()
                .get()
                .getValue();
    }

    /**
     * Returns every template of the group within the model, all versions included.
     */
    public static DynamicObjectCollection getTemplateByGroup(Long modelId, Long group) {
        QFBuilder qf = new QFBuilder();
        qf.add("group", "=", group);
        qf.add("model", "=", modelId);
        return QueryServiceHelper.query("bcm_papertemplate", BASE_INFO, qf.toArray());
    }

    /**
     * 取拓展维模板
     *
     * @param modelId    模型ID
     * @param extModelId 拓展维模型ID
     * @param yearId     财年ID
     * @param periodId   期间ID
     */
    public static DynamicObject getExtTemplate(Long modelId, Long extModelId, Long yearId, Long periodId) {
        // Collects the templates referenced by this model and extension model pair, then resolves
        // their applicable versions through TemplateUtil.
        QFilter tempQFilter = new QFilter("model", "=", modelId);
        tempQFilter.and("extmodel", "=", extModelId);
        Set<Long> refTemplates = QueryServiceHelper.query("bcm_extmodelref", "id,template.id", tempQFilter.toArray())
                                                   .stream()
                                                   .map(e -> e.getLong("template.id"))
                                                   .collect(Collectors.toSet());
        Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, refTemplates, true);
        // No referenced template or no applicable version yields null rather than an error.
        if (id2Right == null || id2Right.isEmpty()) {
            return null;
        }
        if (id2Right.size() > 1) {
            log.warn(String.format("拓展维ID：%s，财年：%s，期间：%s，找到多个拓展维模板，随机取第一个。", extModelId, yearId, periodId));
        }
        // With several matches the first entry in the map's iteration order is used, after the
        // warning.
        Long tmplId = id2Right.entrySet().stream()
                .findFirst()
                .get()
                .getValue();
        // The chosen id is read from bcm_templateentity, not from bcm_papertemplate.
        return QueryServiceHelper.queryOne("bcm_templateentity", "id,name,number",
                new QFilter[] {
                        new QFilter("id", "=", tmplId)
                });
    }

    /**
     * Pads only the first sheet up to IntrConstant.TMP_INIT_ROW_COUNT rows and never removes rows;
     * with a constant of N and N-5 rows present, 5 rows are added.
     */
    public static void repairTableRow(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        int maxRowCount = sheet.getMaxRowCount();
        if (maxRowCount < IntrConstant.TMP_INIT_ROW_COUNT) {
            // 行数不足时补齐
            sheet.addRows(IntrConstant.TMP_INIT_ROW_COUNT - maxRowCount);
        }
    }

    /**
     * 维度IC公司范围
     *
     * @param templateId 模板ID
     * @return 维度编码--<模板维度设置对象
     */
    public static Map<String, IntrTplDimScope> getDimScope(Long templateId) {
        // Result keys are dimension numbers or extension field numbers. The query returns one row
        // per dimscope entry; rows with a dimension feed the first loop and rows with an extension
        // field are grouped by field number for the second.
        Map<String, IntrTplDimScope> result = new HashMap<>(16);
        String selectFields = "id,model,dimscope.extendfield.id,dimscope.extendfield.number,dimscope.dimension.id,dimscope.dimension.membermodel,"
                + "dimscope.dimension.number,dimscope.memberid,dimscope.propertyid,dimscope.scope,dimscope.isfix,dimscope.fixvalueid,dimscope.displaymode";
        DynamicObjectCollection dimScopeDoc = QueryServiceHelper.query("bcm_papertemplate", selectFields,
                new QFilter[] {
                        new QFilter("id", "=", templateId)
                });
        if (dimScopeDoc == null || dimScopeDoc.isEmpty()) {
            return result;
        }

        List<DynamicObject> dimScopes = dimScopeDoc.stream()
                .filter(e -> e.getLong("dimscope.dimension.id") != 0)
                .collect(Collectors.toList());
        Map<String, List<DynamicObject>> extfieldScopeMap = dimScopeDoc.stream()
                .filter(e -> e.getLong("dimscope.extendfield.id") != 0)
                .collect(Collectors.groupingBy(t -> t.getString("dimscope.extendfield.number")));
        for (DynamicObject dimScope : dimScopes) {
            Long modelId = dimScope.getLong("model");
            String dimModelNum = dimScope.getString("dimscope.dimension.membermodel");
            String dimNum = dimScope.getString("dimscope.dimension.number");
            // Rows without a dimension number are skipped.
            if (StringUtils.isBlank(dimNum)) {
                // 旧数据
                continue;
            }
            IntrTplDimScope intrTplDimScope = result.get(dimNum);
            if (intrTplDimScope == null) {
                intrTplDimScope = new IntrTplDimScope();
                result.put(dimNum, intrTplDimScope);
            }
            // Display mode is set on each row, so the last row for a dimension decides it.
            intrTplDimScope.setDisplayMode(IntrDimDisplayModeEnum.getEnumByValue(dimScope.getString("dimscope.displaymode")));
            // 从公司维度拿ICCompany范围的，不走下面
            if ((IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(dimNum)
                    || IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(dimNum))) {
                continue;
            }
            // A row with neither a fixed value nor a scope adds nothing beyond the display mode.
            if (dimScope.getLong("dimscope.fixvalueid") != 0 || dimScope.getInt("dimscope.scope") != 0) {
                // The fixed flag is also overwritten per row, so the last qualifying row decides
                // it.
                intrTplDimScope.setFix(dimScope.getBoolean("dimscope.isfix"));
                Set<Long> dimMemberIds = new HashSet<>(16);
                if (dimScope.getBoolean("dimscope.isfix")) {
                    dimMemberIds.add(dimScope.getLong("dimscope.fixvalueid"));
                } else if (dimScope.getInt("dimscope.scope") != 0) {
                    boolean isCustom;
                    long mId;
                    String mnumber;
                    // A non-zero property id builds a custom range on the property value node from
                    // bcm_definedpropertyvalue; otherwise the member is read from the dimension's
                    // own member model.
                    if (dimScope.getLong("dimscope.propertyid") != 0) {
                        isCustom = true;
                        mId = dimScope.getLong("dimscope.propertyid");
                        IDNumberTreeNode propertyNode = MemberReader.findMemberById(modelId, "bcm_definedpropertyvalue", mId);
                        mnumber = propertyNode.getNumber();
                    } else {
                        isCustom = false;
                        mId = dimScope.getLong("dimscope.memberid");
                        IDNumberTreeNode node = MemberReader.findMemberById(modelId, dimModelNum, mId);
                        mnumber = node.getNumber();
                    }
                    Set<Long> finalMemberIds = new HashSet<>();
                    // Expands the member or property over its range into concrete member ids.
                    new MembRangeItem(dimModelNum, mId, mnumber, RangeEnum.getRangeByVal(dimScope.getInt("dimscope.scope")), isCustom, modelId)
                            .matchItems(e -> finalMemberIds.add(e.getId()));
                    dimMemberIds.addAll(finalMemberIds);
                }

                // 补之
                Set<Long> memberIds = intrTplDimScope.getMemberIds();
                if (memberIds == null) {
                    memberIds = new HashSet<>(16);
                    intrTplDimScope.setMemberIds(memberIds);
                }
                memberIds.addAll(dimMemberIds);

                // 所有对应的成员ID
                Set<Long> allMemberIds = intrTplDimScope.getAllMemberIds();
                if (allMemberIds == null) {
                    allMemberIds = new HashSet<>(16);
                    intrTplDimScope.setAllMemberIds(allMemberIds);
                }
                // allMemberIds also receives the copyfromId of every shared member, so lookups
                // match both the copy and its source.
                for (Long memId : dimMemberIds) {
                    allMemberIds.add(memId);
                    IDNumberTreeNode node = MemberReader.findMemberById(modelId, dimModelNum, memId);
                    if (node.isShare()) {
                        allMemberIds.add(node.getCopyfromId());
                    }
                }
            }
        }
        // Extension fields share the result map with dimensions, so a field number equal to a
        // dimension number writes into that dimension's entry.
        for (Map.Entry<String, List<DynamicObject>> entry : extfieldScopeMap.entrySet()) {
            String extendFieldNum = entry.getKey();
            IntrTplDimScope intrTplDimScope = result.get(extendFieldNum);
            if (intrTplDimScope == null) {
                intrTplDimScope = new IntrTplDimScope();
                result.put(extendFieldNum, intrTplDimScope);
            }
            Set<Long> enumIds = new HashSet<>(16);
            // Each row contributes its fixed value id when fixed, else its member id; display mode
            // and the fixed flag again follow the last row.
            for (DynamicObject scope : entry.getValue()) {
                intrTplDimScope.setDisplayMode(IntrDimDisplayModeEnum.getEnumByValue(scope.getString("dimscope.displaymode")));
                intrTplDimScope.setFix(scope.getBoolean("dimscope.isfix"));
                if (scope.getBoolean("dimscope.isfix")) {
                    enumIds.add(scope.getLong("dimscope.fixvalueid"));
                } else {
                    enumIds.add(scope.getLong("dimscope.memberid"));
                }
            }
            // If no enum values are found, the entry keeps only its display mode and fixed flag.
            DynamicObjectCollection enumCol = EnumItemServiceHelper.queryEnumValueByValueId(enumIds);
            if (enumCol == null || enumCol.isEmpty()) {
                continue;
            }
            intrTplDimScope.setEnumList(enumCol.stream()
                    .map(e -> e.getString("enumvalue"))
                    .collect(Collectors.toList()));
            // Unlike the dimension loop, these sets are replaced: allMemberIds takes the raw ids
            // and memberIds the ids of the enum rows found.
            intrTplDimScope.setAllMemberIds(enumIds);
            intrTplDimScope.setMemberIds(enumCol.stream()
                    .map(e -> e.getLong("id"))
                    .collect(Collectors.toSet()));
        }
        return result;
    }

    /**
     * Returns the extension group id, or null when no extension model row exists for the id.
     */
    public static Long getGroupIdByExtModelId(Long extModelId) {
        DynamicObject groupDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.id",
                new QFilter[] {
                        new QFilter("id", "=", extModelId)
                });
        if (groupDyn != null) {
            return groupDyn.getLong("extendsgroup.id");
        }
        return null;
    }

    /**
     * Expands the given template ids to every template id, all versions, in the same groups within
     * the model, using two queries.
     */
    public static Set<Long> getGroupTmplIds(Long modelId, Set<Long> tmplIds) {
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_papertemplate", "id, group",
                new QFilter[] {
                        new QFilter("model", "=", modelId),
                        new QFilter("id", "in", tmplIds)
                });
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("group", "in", doc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet()));
        return QueryServiceHelper.query("bcm_papertemplate", BASE_INFO, qf.toArray())
                .stream()
                .map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
    }
}
