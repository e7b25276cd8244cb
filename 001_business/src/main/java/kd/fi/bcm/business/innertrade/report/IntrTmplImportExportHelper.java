/*
 * Exports the inner-trade offset templates of a model to a serialized file and imports such a file
 * back as new template versions. Export reads template rows, their field rows, dimension-scope
 * rows and offset settings (bcm_adjsetting), replaces every stored id with the matching number,
 * and stores the serialized IntrTemplate list in the temporary file cache, returning its URL.
 * Import deserializes the text, checks each template against the target model with validateTmpl,
 * groups the valid ones by template number, and turns each group into new records through
 * buildSaveDocMap, which maps numbers back to ids of the target model. All templates, offset
 * settings, scene links and distributions are then saved in one transaction, so a failure in any
 * save leaves none of them stored. Because numbers rather than ids travel in the file, the file
 * does not depend on the ids of the model it came from.
 */
package kd.fi.bcm.business.innertrade.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.model.IntrAdjEntry;
import kd.fi.bcm.business.innertrade.model.IntrAdjRow;
import kd.fi.bcm.business.innertrade.model.IntrDimScope;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTemplate;
import kd.fi.bcm.business.innertrade.model.IntrTmplFiled;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.PaperTmplExpImpHelper;
import kd.fi.bcm.business.papertemplate.PaperTmplImportInfo;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部交易抵销模板导入导出功能
 */
public class IntrTmplImportExportHelper {
    /**
     * Shared logger for the static methods; import deserialization and save failures are written
     * here before being rethrown as business exceptions.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrTmplImportExportHelper.class);


    /**
     * A debit or credit value equal to this text, ignoring case, is carried through import
     * unchanged instead of being resolved to an extension-field id; on export it also passes
     * unchanged because it is not numeric.
     */
    private static final String BNFORMULA="bn()";
    /**
     * 导出
     * @param modelId
     * @param tmplIds
     * @return
     */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws IOException {
        List<IntrTemplate> tmpls = new ArrayList<>(16);
        // Reference fields such as seller, purchaser and mergenode are read as their numbers so
        // the exported file carries no ids of this model.
        String select ="id,number,name,versionnumber,description,sequence,versiondescription,spreadtype,spreadjson,"
                + "data,usage,seller.number,purchaser.number,mergenode.number,areapoint,mfformula";
        // The same filter is reused for the three queries on bcm_papertemplate below, so the
        // header, field and scope rows all cover exactly the same templates.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("id", "in", tmplIds);
        // Rows come back in ascending version order; import numbers templates of one number in
        // list order, so keeping this order makes a re-import create versions in the same sequence
        // as the source.
        DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate", select, qf.toArray(), "versionnumber asc");
        // When no requested template belongs to the model, the method returns null instead of a
        // file URL.
        if(tmplDoc == null || tmplDoc.isEmpty()) {
            return null;
        }

        // Each row of this query pairs a template id with one papertemplatefield row; the unique
        // and required flags are selected from both the extension-field and the dimension-field
        // reference because a field row uses one of the two.
        String fields = "id,papertemplatefield.formula,papertemplatefield.formulaname,papertemplatefield.formulades,"
                + "papertemplatefield.executeseq,papertemplatefield.ismerge,papertemplatefield.extmodelfield.extfield.number,"
                + "papertemplatefield.extmodelfield.isnecessary,"
                + "papertemplatefield.extmodelfield.uniquecheck,papertemplatefield.dimmodelfield.dimension.number,"
                + "papertemplatefield.dimmodelfield.isnecessary,"
                + "papertemplatefield.dimmodelfield.uniquecheck";
        DynamicObjectCollection fieldDoc = QueryServiceHelper.query("bcm_papertemplate", fields, qf.toArray(), "versionnumber asc");
        // Grouping by template id lets the loop below pick each template's field rows; a template
        // with no entry in the map yields null, which convertToIntrField treats as an empty list.
        Map<Long,List<DynamicObject>> fieldMap =
                fieldDoc.stream().collect(Collectors.groupingBy(e->e.getLong("id")));

        String scopeFields =  "id,dimscope.extendfield.number,dimscope.dimension.number,dimscope.memberid,dimscope.propertyid,"
                + "dimscope.scope,dimscope.isfix,dimscope.fixvalueid,dimscope.displaymode";
        // Scope rows are flattened in the same way as field rows and grouped by template id for
        // convertToDimScope.
        DynamicObjectCollection scopeDoc = QueryServiceHelper.query("bcm_papertemplate", scopeFields, qf.toArray(), "versionnumber asc");
        Map<Long,List<DynamicObject>> scopeMap =
                scopeDoc.stream().collect(Collectors.groupingBy(e->e.getLong("id")));

        // All fields of bcm_adjsetting are loaded so that each setting comes with its entryentity
        // rows; settings are then grouped by their templateid column.
        Set<String> adjFields= EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
        Map<Long,List<DynamicObject>> entryMaps =
                Arrays.stream(BusinessDataServiceHelper.load("bcm_adjsetting", "id," + String.join(",", adjFields)
                        ,new QFilter[] {
                                new QFilter("model","=", modelId),
                                new QFilter("templateid", "in", tmplIds)
                        }))
                        .collect(Collectors.groupingBy(e->e.getLong("templateid")));


        // Maps each dimension's fieldmapped column to the dimension number, for example the
        // dimension stored in column dim1; on duplicate column keys the first dimension is kept.
        // convertToAdjEntry uses it to tag user-defined values with their dimension.
        Map<String, String> dimMappedNumMap = QueryServiceHelper
                .query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension", new QFBuilder().add("model", "=", modelId).toArray())
                .stream().collect(Collectors.toMap(k -> k.getString("fieldmapped"), v -> v.getString("number"), (e1, e2) -> e1));

        // Each template is assembled from its header row plus the grouped field, scope and
        // offset-setting rows sharing its id.
        for(DynamicObject dyn:tmplDoc) {
            long tmplId = dyn.getLong("id");
            IntrTemplate tmpl = convertToTemplate(dyn);
            tmpl.setFiledList(convertToIntrField(fieldMap.get(tmplId)));
            tmpl.setDimScopeList(convertToDimScope(modelId, scopeMap.get(tmplId)));
            tmpl.setAdjEntrys(convertToAdjEntry(modelId, entryMaps.get(tmplId), dimMappedNumMap));
            tmpls.add(tmpl);
        }

        // The serialized list is written through createJsonFile under a date-stamped name from
        // getFileName.
        return createJsonFile(ObjectSerialUtil.toByteSerialized(tmpls), getFileName());
    }

    /**
     * 转换 抵销设置
     * @param modelId
     * @param doc
     * @return
     */
    private static List<IntrAdjEntry> convertToAdjEntry(long modelId, List<DynamicObject> doc, Map<String, String> dimMappedNumMap) {
        // Returns an empty list for a template without offset settings, so the exported template
        // always carries a non-null list.
        List<IntrAdjEntry> result = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(doc)) {
            return result;
        }
        for(DynamicObject dyn : doc) {
            IntrAdjEntry entry = new IntrAdjEntry();
            entry.setNumber(dyn.getString("number"));
            entry.setName(dyn.get("name"));
            entry.setBussinesstype(dyn.getString("businesstype"));
            entry.setJournaltype(dyn.getString("journaltype"));
            entry.setProcessNum(dyn.getString("process.number"));
            entry.setLinkage(dyn.getString("islinkage"));
            entry.setDescription(dyn.get("description"));
            entry.setStatus(dyn.getString("status"));

            // Each entryentity row becomes one IntrAdjRow; entity, mycompany and opcompany are
            // copied as stored strings, while account, change type, audit trail, data sort and
            // multigaap are exported by member number.
            DynamicObjectCollection rowDoc = dyn.getDynamicObjectCollection("entryentity");
            List<IntrAdjRow> rows = new ArrayList<>(16);
            for(DynamicObject rowDyn: rowDoc) {
                IntrAdjRow row = new IntrAdjRow();
                row.setAccountNumber(rowDyn.getString("account.number"));
                row.setChangTpyeNumber(rowDyn.getString("changetype.number"));
                row.setEntity(rowDyn.getString("entity"));
                row.setMycompany(rowDyn.getString("mycompany"));
                row.setIntercompany(rowDyn.getString("opcompany"));
                row.setAudittrailNumber(rowDyn.getString("audittrail.number"));
                row.setDatasortNumber(rowDyn.getString("datasort.number"));
                row.setMultigaapNumber(rowDyn.getString("multigaap.number"));
                // User-defined values are exported as a pair of dimension number and member
                // number; if the model maps column dim1 to dimension D, the pair is (D, member
                // number), and import later looks the member up under D. An unmapped column gives
                // a null dimension, which validateTmpl skips.
                row.setUserdefined1Number(Pair.onePair(dimMappedNumMap.get("dim1"), rowDyn.getString("dim1.number")));
                row.setUserdefined2Number(Pair.onePair(dimMappedNumMap.get("dim2"), rowDyn.getString("dim2.number")));
                row.setUserdefined3Number(Pair.onePair(dimMappedNumMap.get("dim3"), rowDyn.getString("dim3.number")));
                row.setUserdefined4Number(Pair.onePair(dimMappedNumMap.get("dim4"), rowDyn.getString("dim4.number")));
                row.setUserdefined5Number(Pair.onePair(dimMappedNumMap.get("dim5"), rowDyn.getString("dim5.number")));
                row.setUserdefined6Number(Pair.onePair(dimMappedNumMap.get("dim6"), rowDyn.getString("dim6.number")));
                // Debit and credit store extension-field ids as text; getExtFieldNumberById turns
                // them into numbers so they can be resolved again in the target model.
                row.setDebitNum(getExtFieldNumberById(modelId, rowDyn.getString("debit")));
                row.setCreditNum(getExtFieldNumberById(modelId, rowDyn.getString("credit")));
                rows.add(row);
            }
            entry.setRowList(rows);
            result.add(entry);
        }

        return result;
    }

    /**
     * Text that is not a number, such as the value of BNFORMULA, is returned as it is; a numeric
     * id is looked up among bcm_structofextend members, and an id with no member gives an empty
     * string.
     */
    private static String getExtFieldNumberById(long modelId, String extFieldId) {
        if(!NumberUtils.isCreatable(extFieldId)) {
            return extFieldId;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_structofextend", LongUtil.toLong(extFieldId));
        if(IDNumberTreeNode.NotFoundTreeNode == node) {
            return "";
        }
        return node.getNumber();
    }

    /**
     * 转换维度范围
     * @param modelId
     * @param dyns
     * @return
     */
    private static List<IntrDimScope> convertToDimScope(long modelId, List<DynamicObject> dyns) {
        // A template without scope rows exports an empty list.
        List<IntrDimScope> result = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(dyns)) {
            return result;
        }
        //扩展字段枚举值ID与枚举值的映射
        Set<Long> enumValueIds = dyns.stream().map(e->e.getLong("dimscope.memberid")).collect(Collectors.toSet());
        enumValueIds.addAll(dyns.stream().map(e->e.getLong("dimscope.fixvalueid")).collect(Collectors.toSet()));
        Map<Long, String> enumIdNameMap = EnumItemServiceHelper.queryEnumValueByValueId(enumValueIds).stream().collect(Collectors
                .toMap(k -> k.getLong("id"), v -> v.getString("enumvalue"), (e1, e2) -> e1));
        // The model number is looked up once because every MemberReader call in the loop is keyed
        // by it.
        String modelNum = MemberReader.findModelNumberById(modelId);
        for(DynamicObject dyn : dyns) {
            IntrDimScope scope = new IntrDimScope();
            String extFieldNum = dyn.getString("dimscope.extendfield.number");
            scope.setExtFieldNum(extFieldNum);
            String dimNum = dyn.getString("dimscope.dimension.number");
            scope.setDimNum(dimNum);
            long memberId = dyn.getLong("dimscope.memberid");
            // A member id of 0 means no member is set. When both a dimension and an extension
            // field are present, the dimension wins and the id is read as a dimension member; only
            // otherwise is it read as an enum value id.
            if(memberId != 0) {
                if(!StringUtils.isBlank(dimNum)) {
                    scope.setMemberNum(MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNum),
                            memberId).getNumber());
                } else if(!StringUtils.isBlank(extFieldNum)) {//扩展字段枚举值
                    scope.setMemberNum(enumIdNameMap.get(memberId));
                }
            }
            // A non-zero property id is exported as the number of the defined property value.
            long propertyId = dyn.getLong("dimscope.propertyid");
            if(propertyId != 0) {
                scope.setPropertyNum(MemberReader.findMemberById(modelNum, "bcm_definedpropertyvalue", propertyId).getNumber());
            }
            scope.setScope(dyn.getString("dimscope.scope"));
            scope.setIsfix(dyn.getBoolean("dimscope.isfix"));
            // The fixed value is exported only when isfix is true and an id is present, using the
            // same dimension-before-extension-field rule as the member id.
            long fixvalueId = dyn.getLong("dimscope.fixvalueid");
            if(scope.getIsfix() && fixvalueId != 0) {
                if(!StringUtils.isBlank(dimNum)) {
                    scope.setFixvalueNum(MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNum),
                            fixvalueId).getNumber());
                } else if(!StringUtils.isBlank(extFieldNum)) {//扩展字段枚举值
                    scope.setFixvalueNum(enumIdNameMap.get(fixvalueId));
                }
            }
            scope.setDisplaymode(dyn.getString("dimscope.displaymode"));
            result.add(scope);
        }

        return result;
    }

    /**
     * 转换 模板字段定义
     * @param dyns
     * @return
     */
    private static List<IntrTmplFiled> convertToIntrField(List<DynamicObject> dyns) {
        // An empty or null input gives an empty list.
        List<IntrTmplFiled> result = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(dyns)) {
            return result;
        }
        for(DynamicObject dyn:dyns) {
            IntrTmplFiled field = new IntrTmplFiled();
            String extFieldNum = dyn.getString("papertemplatefield.extmodelfield.extfield.number");
            field.setExtFieldNum(extFieldNum);
            String extDimNum = dyn.getString("papertemplatefield.dimmodelfield.dimension.number");
            field.setDimFieldNum(extDimNum);
            // The unique and required flags come from the extension-field reference when it has a
            // number, otherwise from the dimension-field reference; if neither has a number the
            // flags stay unset.
            if(!StringUtils.isBlank(extFieldNum)) {
                field.setUnique(dyn.getBoolean("papertemplatefield.extmodelfield.uniquecheck"));
                field.setRequest(dyn.getBoolean("papertemplatefield.extmodelfield.isnecessary"));
            } else if(!StringUtils.isBlank(extDimNum)) {
                field.setUnique(dyn.getBoolean("papertemplatefield.dimmodelfield.uniquecheck"));
                field.setRequest(dyn.getBoolean("papertemplatefield.dimmodelfield.isnecessary"));
            }
            field.setFormula(dyn.getString("papertemplatefield.formula"));
            field.setFormulaname(dyn.getString("papertemplatefield.formulaname"));
            // Formula, formula name, execution sequence, description and merge flag are copied for
            // every field regardless of which reference it uses.
            field.setExecuteseq(dyn.getInt("papertemplatefield.executeseq"));
            field.setFormulades(dyn.getString("papertemplatefield.formulades"));
            field.setIsmerge(dyn.getBoolean("papertemplatefield.ismerge"));
            result.add(field);
        }
        return result;
    }

    /**
     * 转换模板信息
     * @param dyn
     * @return
     */
    private static IntrTemplate convertToTemplate(DynamicObject dyn) {
        IntrTemplate tmpl = new IntrTemplate();
        tmpl.setNumber(dyn.getString("number"));
        tmpl.setName(dyn.get("name"));
        BigDecimal versionnumber = dyn.getBigDecimal("versionnumber");
        // The version is rounded half-up to one decimal place, so 2 becomes "2.0" and 1.25 becomes
        // "1.3"; a null version gives an empty string. Import only reports this text, as it
        // numbers new versions itself.
        tmpl.setVersionNumber(versionnumber!=null?versionnumber.setScale(1,RoundingMode.HALF_UP).toPlainString():"");
        tmpl.setVersiondescriction(dyn.getString("versiondescription"));
        tmpl.setSequence(dyn.getInt("sequence"));
        tmpl.setDescription(dyn.getString("description"));
        tmpl.setUsage(dyn.getString("usage"));
        tmpl.setAreapoint(dyn.getString("areapoint"));
        tmpl.setMergenode(dyn.getString("mergenode.number"));
        tmpl.setMfformula(dyn.getString("mfformula"));
        tmpl.setPurchaser(dyn.getString("purchaser.number"));
        tmpl.setSeller(dyn.getString("seller.number"));
        tmpl.setSpreadJson(dyn.getString("spreadjson"));
        tmpl.setData(dyn.getString("data"));
        return tmpl;
    }

    private static String getFileName() {
        // The base name is a localized resource text.
        String fileName = ResManager.loadKDString("内部交易抵销模板导出", "IntrTmpImportExportHelper_1", "fi-bcm-business");
        LocalDate now = LocalDate.now();
        // Appends "_", the year, the two-digit month and the two-digit day, then ".json"; with a
        // four-digit year this reads as year-month-day run together.
        fileName = fileName + String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()) + ".json";
        return fileName;
    }

    /**
     * @Description 生成json文件url
     */
    public static String createJsonFile(String jsonString, String fileName) throws IOException {
        // The text is encoded as UTF-8 and handed to the temporary file cache, which returns a URL
        // for the stored file; 10000 is passed as the cache lifetime argument.
        ByteArrayInputStream inStream = null;
        try {
            inStream = new ByteArrayInputStream(jsonString.getBytes(StandardCharsets.UTF_8));
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream,10000);
        } finally {
            // The stream is closed in finally so it is released even when saving to the cache
            // throws.
            if (inStream != null) {
                inStream.close();
            }
        }
    }


    /**
     * 导入
     * @param modelId
     * @param sceneid
     * @param catalog
     * @param jsonString
     * @return
     */
    public static PaperTmplImportResult importTmpls(long modelId, Long sceneid, Long catalog, String jsonString) {
        PaperTmplImportResult result = new PaperTmplImportResult();
        List<IntrTemplate> tmpls =new ArrayList<>(16);
        try {
            // Any failure to deserialize the text is logged and reported with a localized
            // format-or-corrupted message; nothing has been validated or saved at this point.
            tmpls = (List<IntrTemplate>)ObjectSerialUtil.deSerializedBytes(jsonString);
        } catch (Exception e) {
            log.error("intr template import error.", e);
            throw new KDBizException(
                    ResManager.loadKDString("文件格式不正确或已损坏，请检查。",
                            "InvTmplImportExportHelper_4", "fi-bcm-business"));
        }
        // The three lists are attached to the result before they are filled, so even an early
        // return gives the caller the success and failure lists.
        List<PaperTmplImportInfo> successTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> needUpdateTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> failTmpls = new ArrayList<>(16);
        result.setSuccessTmpls(successTmpls);
        result.setNeedUpdateTmpls(needUpdateTmpls);
        result.setFailTmpls(failTmpls);
        Map<String,List<IntrTemplate>> successImportMap = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Each template is validated on its own; the first failing rule becomes its message, and
        // failed templates are only reported, never saved.
        for(IntrTemplate tmpl : tmpls) {
            String failMsg = validateTmpl(modelId, modelNum, tmpl);
            if(StringUtils.isNotEmpty(failMsg)) {
                failTmpls.add(new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(), tmpl.getVersionNumber(), failMsg));
            }
            else {
                successTmpls.add(new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(), tmpl.getVersionNumber()));
                // Valid templates are grouped by number; two templates with the same number in the
                // file land in one group and receive consecutive versions.
                successImportMap.computeIfAbsent(tmpl.getNumber(), k->new ArrayList<>(16)).add(tmpl);
            }
        }
        // When every template failed, nothing is saved and only the failure list is filled.
        if(CollectionUtils.isEmpty(successTmpls)) {
            return result;
        }
        //查询当前模板的起始日期，作为导入对模板的起始日期
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);

        //批量获取模板最大版本
        Map<String, FourTuple<Integer, Long, Long, Long>> updateTmplVersionMap = PaperTmplExpImpHelper.getTmplMaxVersion(modelId,
                TemplateCatalogEnum.INNERTRADE, successTmpls.stream().map(PaperTmplImportInfo::getNumber).collect(Collectors.toSet()));
        List< DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);
        for(Map.Entry<String,List<IntrTemplate>> kv: successImportMap.entrySet()) {
            List<IntrTemplate> tmplList = kv.getValue();
            // A number that already exists, or that appears more than once in the file, is also
            // listed as needing update; these templates still stay in the success list and are
            // still saved as new versions.
            if(updateTmplVersionMap.containsKey(kv.getKey()) || tmplList.size() > 1) {
                needUpdateTmpls.addAll(tmplList.stream().map(e2->new PaperTmplImportInfo(e2.getNumber(), e2.getLocalName(), e2.getVersionNumber()))
                        .collect(Collectors.toList()));
            }
            // Passing null for a new number makes buildSaveDocMap start a new group at version 1.
            Map<String,List<DynamicObject>> saveMap = buildSaveDocMap(tmplList, modelId, sceneid, catalog, updateTmplVersionMap.get(kv.getKey()),
                    modelBeginDate);
            tmplDynList.addAll(saveMap.get("tmpl"));
            adjustDynList.addAll(saveMap.get("adjust"));
            tmplSceneDynList.addAll(saveMap.get("tmplScene"));
            distributionDynList.addAll(saveMap.get("distribution"));
        }
        // All four record lists are saved inside one required transaction; any throwable marks it
        // for rollback, so none of the templates, settings, scene links or distributions remain
        // stored.
        try(TXHandle tx = TX.required("saveInvTemplate")) {
            try {
                SaveServiceHelper.save(tmplDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(adjustDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(tmplSceneDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(distributionDynList.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                tx.markRollback();
                log.error("saveIntrTemplate error", t);
                // The original throwable is kept as the cause and its text placed in the error
                // code for the caller.
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
        return result;
    }

    /**
     *
     * @param tmplList 模板集合
     * @param modelId
     * @param sceneid
     * @param catalogId
     * @param versionGroupId 更新时模板最大版本的 version, groupId,sceneId,catalogId, 更新时使用catalogId, sceneId 分配使用场景
     * @param modelBeginDate 起始日期，当最大版本不更新时，为空
     * @return
     */
    private static Map<String,List<DynamicObject>> buildSaveDocMap(List<IntrTemplate> tmplList,
                                                                   long modelId,
                                                                   Long sceneid,
                                                                   Long catalogId,
                                                                   FourTuple<Integer, Long, Long,Long> versionGroupId,
                                                                   Date modelBeginDate){
        // Four lists are returned under the keys tmpl, adjust, tmplScene and distribution, which
        // importTmpls reads back by those exact keys.
        List<DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);
        int version = 0;
        Long groupId = 0L;
        // For an existing number the versions continue after the stored maximum and the templates
        // join its group; otherwise version starts at 0 and group at 0.
        if(versionGroupId != null) {
            version = versionGroupId.item1;
            groupId = versionGroupId.item2;
        }
        // A group id of 0 marks a new group: a fresh global id is generated and, when a scene is
        // given, one scene link record is created for the group. Existing groups get distributions
        // per template instead.
        if(groupId == 0) {
            groupId = GlobalIdUtil.genGlobalLongId();
            if(sceneid != null) {
                tmplSceneDynList.add(PaperTmplExpImpHelper.createTmplSceneDyn(modelId, sceneid, groupId, PaperTemplateTypeEnum.INNERTRADE));
            }
        }
        //获取当前模型的维度映射的维度
        Map<String, String> dimFieldMapped = PaperTmplExpImpHelper.getDimFieldMapped(modelId);
        for(int i=0;i<tmplList.size(); i++) {
            // Versions increase by one per template; with a stored maximum of 3 and two templates
            // in the file they become 4 and 5, and for a new number they become 1 and 2.
            version += 1;
            IntrTemplate tmpl = tmplList.get(i);
            // Only the first template of a new group keeps the begin date as its effective date;
            // for a new number with two templates the first gets the date and the second null, and
            // templates added to an existing group all get null.
            if(versionGroupId != null || i != 0) {//仅当新分组的首条模板，设置模板的起始日期
                modelBeginDate = null;
            }
            // Templates joining an existing group keep that group's catalog from the tuple; only a
            // new group uses the catalog passed by the caller.
            Long newCatalodId =  versionGroupId != null ? versionGroupId.item4:catalogId;
            DynamicObject tmplDyn = convertToTmplDyn(tmpl, modelId, sceneid, newCatalodId, version, groupId, modelBeginDate);
            tmplDynList.add(tmplDyn);
            // Templates added to an existing group are distributed to the scene stored in the
            // tuple rather than the scene passed in.
            if(versionGroupId != null) {
                distributionDynList.addAll(PaperTmplExpImpHelper.createDistributionDyn(modelId, tmplDyn.getLong("id"),
                        versionGroupId.item3));
            }
            // The extension group of the merge node decides which extension-field node the debit
            // and credit numbers resolve to.
            Long extGroupId = IntrTemplateHelper.getGroupIdByExtModelId(PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getMergenode()));
            adjustDynList.addAll(convertToEntryDyn(extGroupId, dimFieldMapped, tmpl.getAdjEntrys(), tmplDyn.getLong("id"), modelId, sceneid));
        }
        return MapInitHelper.ofMap("tmpl", tmplDynList, "adjust", adjustDynList, "tmplScene", tmplSceneDynList,
                "distribution", distributionDynList);
    }

    /**
     * 转换抵销设置
     * @param extGroupId
     * @param dimFieldMapped
     * @param adjEntrys
     * @param tmplId
     * @param modelId
     * @param sceneid
     * @return
     */
    private static List<DynamicObject> convertToEntryDyn(Long extGroupId,
                                                         Map<String, String> dimFieldMapped,
                                                         List<IntrAdjEntry> adjEntrys,
                                                         long tmplId,
                                                         long modelId,
                                                         Long sceneid) {
        List<DynamicObject> result = new ArrayList<>(16);
        // One timestamp and the current user are shared by all settings built in this call.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for(IntrAdjEntry adj : adjEntrys) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
            dyn.set("model", modelId);
            dyn.set("templateid", tmplId);
            dyn.set("createtime", now);
            dyn.set("modifytime", now);
            dyn.set("creator", userId);
            dyn.set("modifier", userId);
            dyn.set("scenario", sceneid);
            dyn.set("status", adj.getStatus());
            dyn.set("number", adj.getNumber());
            dyn.set("name", adj.getName());
            dyn.set("businesstype",adj.getBussinesstype());
            dyn.set("journaltype", adj.getJournaltype());
            // The process is resolved by number; validateTmpl has already rejected templates whose
            // process numbers are missing from the model.
            dyn.set("process", MemberReader.findProcessMemberByNum(modelNumber, adj.getProcessNum()).getId());
            dyn.set("islinkage", adj.getLinkage());
            dyn.set("description", adj.getDescription());
            if(!CollectionUtils.isEmpty(adj.getRowList())) {
                DynamicObjectCollection doc = dyn.getDynamicObjectCollection("entryentity");
                // Row sequence numbers start at 1 for each setting.
                int seq = 1;
                for(IntrAdjRow row : adj.getRowList()) {
                    DynamicObject rowDyn = new DynamicObject(doc.getDynamicObjectType());
                    rowDyn.set("seq", seq);
                    rowDyn.set("account", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.ACCOUNT_DIM, row.getAccountNumber()));
                    rowDyn.set("changetype", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.CHANGETYPE_DIM, row.getChangTpyeNumber()));
                    rowDyn.set("entity", row.getEntity());
                    // Whether the model maps the mycompany dimension decides, through
                    // getOrDeafult, between the row's mycompany value and its entity.
                    rowDyn.set("mycompany", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.MYCOMPANY_DIM), row.getMycompany(), row.getEntity()));
                    rowDyn.set("opcompany", row.getIntercompany());
                    rowDyn.set("audittrail", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.AUDITTRIAL_DIM, row.getAudittrailNumber()));
                    // Data sort and multigaap use the imported member when their dimension is
                    // mapped in the target model; otherwise the member numbered "Actual" or
                    // "PRCGAAP" is the alternative passed to getOrDeafult.
                    rowDyn.set("datasort", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.DATASORT_DIM), PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.DATASORT_DIM, row.getDatasortNumber()),
                            PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.DATASORT_DIM, "Actual")));
                    rowDyn.set("multigaap", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.RULE_DIM), PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM, row.getMultigaapNumber()),
                            PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM, "PRCGAAP")));
                    // Each user-defined column resolves the exported pair under its own dimension
                    // number; the alternative is the member whose number is the mapped dimension
                    // number followed by "None", so for a column mapped to D it is "DNone".
                    rowDyn.set("dim1",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim1"), PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined1Number().p1, row.getUserdefined1Number().p2)
                            ,PaperTmplExpImpHelper.getMemberId(modelId,dimFieldMapped.get("dim1"),dimFieldMapped.get("dim1") + "None")));
                    rowDyn.set("dim2", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim2"),PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined2Number().p1, row.getUserdefined2Number().p2)
                            ,PaperTmplExpImpHelper.getMemberId(modelId,dimFieldMapped.get("dim2"),dimFieldMapped.get("dim2") + "None")));
                    rowDyn.set("dim3",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim3"),PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined3Number().p1, row.getUserdefined3Number().p2)
                            ,PaperTmplExpImpHelper.getMemberId(modelId,dimFieldMapped.get("dim3"),dimFieldMapped.get("dim3") + "None")));
                    rowDyn.set("dim4",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim4"),PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined4Number().p1, row.getUserdefined4Number().p2)
                            ,PaperTmplExpImpHelper.getMemberId(modelId,dimFieldMapped.get("dim4"),dimFieldMapped.get("dim4") + "None")));
                    rowDyn.set("dim5",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim5"),PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined5Number().p1, row.getUserdefined5Number().p2)
                            ,PaperTmplExpImpHelper.getMemberId(modelId,dimFieldMapped.get("dim5"),dimFieldMapped.get("dim5") + "None")));
                    rowDyn.set("dim6",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim6"),PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined6Number().p1, row.getUserdefined6Number().p2)
                            ,PaperTmplExpImpHelper.getMemberId(modelId,dimFieldMapped.get("dim6"),dimFieldMapped.get("dim6") + "None")));
                    // Debit and credit become extension-field ids within the merge node's group;
                    // with no group they are null.
                    rowDyn.set("debit", getExtFieldIdByNum(modelId, extGroupId, row.getDebitNum()));
                    rowDyn.set("credit",  getExtFieldIdByNum(modelId, extGroupId, row.getCreditNum()));
                    doc.add(rowDyn);
                    seq++;
                }
            }
            result.add(dyn);
        }
        return result;
    }


    /**
     * With no extension group no field can be matched, so the result is null.
     */
    private static String getExtFieldIdByNum(long modelId, Long extGroupId, String extFieldNum) {
        if(extGroupId == null) {
            return null;
        }
        // The special value is stored as text, matching how export kept it.
        if(BNFORMULA.equalsIgnoreCase(extFieldNum)) {
            return extFieldNum;
        }
        // The number is looked up among extension members of the model; an unknown number gives
        // null.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimEntityNumEnum.EXTENDS.getNumber(), extFieldNum);
        if(IDNumberTreeNode.NotFoundTreeNode == node) {
            return null;
        }
        IDNumberTreeNode fieldNode = null;
        // The node counts only if its parent is the wanted group; otherwise its shared copies are
        // searched for one under that group. For a field placed under group A and shared under
        // group B, asking for B returns the shared node's id.
        if(extGroupId.equals(node.getParent().getId())) {
            fieldNode = node;
        }
        else if(!CollectionUtils.isEmpty(node.getShareNodes())) {
            for(IDNumberTreeNode shareNode : node.getShareNodes()) {
                if(extGroupId.equals(shareNode.getParent().getId())) {
                    fieldNode = shareNode;
                    break;
                }
            }
        }
        // The id is returned as text because the debit, credit and extendfield columns hold text;
        // no match in any group gives null.
        if(fieldNode != null) {
            return fieldNode.getId().toString();
        }
        return null;
    }

    /**
     * 转为模板表（bcm_papertemplate）模型实体
     * @param tmpl
     * @param modelId
     * @param sceneid
     * @param catalogId
     * @param version
     * @param groupId
     * @param modelBeginDate
     * @return
     */
    private static  DynamicObject convertToTmplDyn(IntrTemplate tmpl,
                                                   long modelId,
                                                   Long sceneid,
                                                   Long catalogId,
                                                   int version,
                                                   Long groupId,
                                                   Date modelBeginDate) {
        // Each imported template gets a new global id, a version number from buildSaveDocMap and
        // the localized import text as version description, and starts in the disabled status.
        DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tmplDyn.set("id", GlobalIdUtil.genGlobalLongId());
        tmplDyn.set("number", tmpl.getNumber());
        tmplDyn.set("name", tmpl.getName());
        tmplDyn.set("templatetype", tmpl.getTemplatetype());
        tmplDyn.set("sequence", tmpl.getSequence());
        tmplDyn.set("versionnumber", BigDecimal.valueOf(version));
        tmplDyn.set("versiondescription", ResManager.loadKDString("导入生成", "InvTmplImportExportHelper_3", "fi-bcm-business"));
        tmplDyn.set("spreadjson", tmpl.getSpreadJson());
        tmplDyn.set("data", tmpl.getData());
        tmplDyn.set("description", tmpl.getDescription());
        tmplDyn.set("group", groupId);
        tmplDyn.set("templatecatalog", catalogId);
        tmplDyn.set("model", modelId);
        tmplDyn.set("scenario", sceneid);
        Long userId = RequestContext.get().getCurrUserId();
        tmplDyn.set("creator", userId);
        tmplDyn.set("modifier", userId);
        Date now = new Date();
        tmplDyn.set("createtime", now);
        tmplDyn.set("modifytime", now);
        tmplDyn.set("effectivedate", modelBeginDate);
        tmplDyn.set("status", PaperTemplateStatusEnum.DISABLE.getStatusValue());
        tmplDyn.set("usage", tmpl.getUsage());
        // Seller, purchaser and merge node numbers are resolved to extension model ids of the
        // target model.
        tmplDyn.set("seller", PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getSeller()));
        tmplDyn.set("purchaser", PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getPurchaser()));
        Long mergeNodeId = PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getMergenode());
        tmplDyn.set("mergenode", mergeNodeId);
        tmplDyn.set("areapoint", tmpl.getAreapoint());
        tmplDyn.set("mfformula", tmpl.getMfformula());
        // Field rows are tied to the merge node's field references by number; a blank number or a
        // missing reference leaves that column null. Row sequence starts at 1.
        if(!CollectionUtils.isEmpty(tmpl.getFiledList())) {
            DynamicObjectCollection fieldDoc = tmplDyn.getDynamicObjectCollection("papertemplatefield");
            int seq = 1;
            for (IntrTmplFiled filed : tmpl.getFiledList()) {
                    DynamicObject fieldDyn = new DynamicObject(fieldDoc.getDynamicObjectType());
                    fieldDyn.set("extmodelid", mergeNodeId);
                    fieldDyn.set("extmodelfield", getExtFieldRefId(mergeNodeId, filed.getExtFieldNum()));
                    fieldDyn.set("dimmodelfield", getDimFieldRefId(mergeNodeId, filed.getDimFieldNum()));
                    fieldDyn.set("formula", filed.getFormula());
                    fieldDyn.set("formulaname", filed.getFormulaname());
                    fieldDyn.set("executeseq", filed.getExecuteseq());
                    fieldDyn.set("formulades", filed.getFormulades());
                    fieldDyn.set("ismerge", filed.getIsmerge());
                    fieldDyn.set("seq", seq);
                    seq++;
                    fieldDoc.add(fieldDyn);
            }
        }

        if(!CollectionUtils.isEmpty(tmpl.getDimScopeList())) {
            // The group of the merge node is needed so extension fields in the scope resolve to
            // the node under that group.
            Long extGroupId = IntrTemplateHelper.getGroupIdByExtModelId(PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getMergenode()));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            DynamicObjectCollection scopeDoc = tmplDyn.getDynamicObjectCollection("dimscope");
            for(IntrDimScope scope:tmpl.getDimScopeList()) {
                DynamicObject scopeDyn = new DynamicObject(scopeDoc.getDynamicObjectType());
                if(!StringUtils.isBlank(scope.getExtFieldNum())) {
                    String extFieldId = getExtFieldIdByNum(modelId, extGroupId, scope.getExtFieldNum());
                    scopeDyn.set("extendfield",  extFieldId);
                }
                // When the scope has no dimension the id stays 0, and a later property lookup then
                // filters on dimension 0.
                Long dimensionId = 0L;
                if(!StringUtils.isBlank(scope.getDimNum())) {
                    dimensionId = MemberReader.getDimensionIdByNum(modelId, scope.getDimNum());
                    scopeDyn.set("dimension", dimensionId);
                }
                scopeDyn.set("isfix", scope.getIsfix());
                // A fixed scope stores only its fixed value; a non-fixed scope stores a member and
                // a property. In both, a dimension number takes precedence over an extension
                // field, and extension fields resolve through their enum values.
                if(scope.getIsfix()) {
                    if(!StringUtils.isBlank(scope.getDimNum())) {
                        scopeDyn.set("fixvalueid", MemberReader.findMemberByNumber(modelNumber, scope.getDimNum(),
                                scope.getFixvalueNum()).getId());
                    }
                    else if(!StringUtils.isBlank(scope.getExtFieldNum())) {
                        scopeDyn.set("fixvalueid", getEunmIdByNum(modelId, scope.getExtFieldNum(), scope.getFixvalueNum()));
                    }
                }
                else {
                    if(!StringUtils.isBlank(scope.getMemberNum())) {
                        if(!StringUtils.isBlank(scope.getDimNum())) {
                            scopeDyn.set("memberid", MemberReader.findMemberByNumber(modelNumber,
                                    scope.getDimNum(), scope.getMemberNum()).getId());
                        }
                        else if(!StringUtils.isBlank(scope.getExtFieldNum())) {
                            Long eunmId = getEunmIdByNum(modelId, scope.getExtFieldNum(), scope.getMemberNum());
                            scopeDyn.set("memberid", eunmId);
                        }
                    }

                    if(!StringUtils.isBlank(scope.getPropertyNum())) {
                        // The property is found by model, dimension and number; if none matches,
                        // propertyid is left unset.
                        DynamicObject property = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                                "id", new QFilter[] {
                                new QFilter("model", "=", modelId),
                                        new QFilter("dimension", "=", dimensionId),
                                        new QFilter("number", "=", scope.getPropertyNum())
                        });
                        if(property != null) {
                            scopeDyn.set("propertyid", property.getLong("id"));
                        }
                    }
                }
                scopeDyn.set("scope", scope.getScope());
                scopeDyn.set("displaymode", scope.getDisplaymode());
                scopeDoc.add(scopeDyn);
            }
        }
        return tmplDyn;
    }

    /**
     * Finds the merge node's dimension reference whose dimension has the given number; a blank
     * number or no match gives null.
     */
    private static Long getDimFieldRefId(Long mergeNodeId, String dimFieldNum) {
        if(StringUtils.isBlank(dimFieldNum)) {
            return null;
        }

        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extmodeldim", "id",
                new QFilter[] {
                        new QFilter("extmodelid", "=", mergeNodeId),
                        new QFilter("dimension.number", "=", dimFieldNum)
                });
        if(dyn != null) {
            return dyn.getLong("id");
        }
        return null;
    }

    /**
     * Finds the merge node's extension-field reference whose field has the given number; a blank
     * number or no match gives null.
     */
    private static Long getExtFieldRefId(Long mergeNodeId, String extFieldNum) {
        if(StringUtils.isBlank(extFieldNum)) {
            return null;
        }

        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extmodelfield", "id",
                new QFilter[] {
                        new QFilter("extmodelid", "=", mergeNodeId),
                        new QFilter("extfield.number", "=", extFieldNum)
                });
        if(dyn != null) {
            return dyn.getLong("id");
        }
        return null;
    }


    /**
     * 校验数据有效性
     * @param modelId
     * @param modelNum
     * @param tmpl
     * @return
     */
    private static String validateTmpl(long modelId, String modelNum, IntrTemplate tmpl) {
        // Returns the first failing rule as a localized message, or null when every check passes.
        // The merge node must exist in the model, while seller and purchaser are checked only when
        // they are given.
        QFilter modelQf = new QFilter("model","=", modelId);
        DynamicObject extMergeModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id, number", new QFilter[] {
                modelQf,
                new QFilter("number", "=", tmpl.getMergenode())
        });
        if(extMergeModel == null) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。", "InvTemplateHelper_1",
                    "fi-bcm-business"), tmpl.getMergenode());
        }
        if(!StringUtils.isBlank(tmpl.getSeller())
                && !QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[] {
                modelQf,
                new QFilter("number", "=", tmpl.getSeller())
        })) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。", "InvTemplateHelper_1",
                    "fi-bcm-business"), tmpl.getSeller());
        }
        if(!StringUtils.isBlank(tmpl.getPurchaser())
                && !QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[] {
                modelQf,
                new QFilter("number", "=", tmpl.getPurchaser())
        })) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。", "InvTemplateHelper_1",
                    "fi-bcm-business"), tmpl.getPurchaser());
        }
        //拓展维模型中的字段集合
        Map<String, IntrTmplFiled> fieldMap = getTmplFileMap(extMergeModel.getLong("id"));
        ExtDimHelper.getTmpFieldByExtModelId(extMergeModel.getLong("id")).stream()
                .collect(Collectors.toMap(IntrField::getNumber, v -> v, (e1, e2) -> e1));
        //字段配置的必填，唯一校验
        for(IntrTmplFiled expFiled : tmpl.getFiledList()) {
            // A field's number comes from its dimension reference when present, otherwise from its
            // extension-field reference, matching how getTmplFileMap keys both kinds.
            String fieldNum = StringUtils.isBlank(expFiled.getDimFieldNum()) ? expFiled.getExtFieldNum():expFiled.getDimFieldNum();
            IntrTmplFiled intrfield = fieldMap.get(fieldNum);
            if(intrfield == null) {
                return String.format(ResManager.loadKDString("拓展维模型[%1$s]中，没有找到编码为[%2$s]的字段。",
                        "IntrTmplImportExportHelper_1", "fi-bcm-business"), tmpl.getMergenode(), fieldNum);
            }
            // The imported unique and required flags must equal those of the target field; for
            // example an exported unique flag of true against a target flag of false fails with
            // both values in the message.
            if(!intrfield.getUnique().equals(expFiled.getUnique())) {
                return String.format(ResManager.loadKDString("当前体系的拓展维模型[%1$s]中，字段编码为[%2$s]的字段，是否唯一键的属性值为："
                                + "%3$s，导入的字段属性值为：%4$s，数值不一致。", "IntrTmplImportExportHelper_2", "fi-bcm-business"),
                        tmpl.getMergenode(), fieldNum, intrfield.getUnique(), expFiled.getUnique());
            }

            if(!intrfield.getRequest().equals(expFiled.getRequest())) {
                return String.format(ResManager.loadKDString("当前体系的拓展维模型[%1$s]中，字段编码为[%2$s]的字段，是否必填的属性值为："
                                + "%3$s，导入的字段属性值为：%4$s，数值不一致。", "IntrTmplImportExportHelper_3", "fi-bcm-business"),
                        tmpl.getMergenode(), fieldNum, intrfield.getRequest(), expFiled.getRequest());
            }

        }
        //校验维度范围中数据合法性
        for(IntrDimScope scope: tmpl.getDimScopeList()) {
            // The dimension id is looked up for every scope row because the property check filters
            // by it.
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, scope.getDimNum());
            if(!StringUtils.isBlank(scope.getPropertyNum())
                    && !QueryServiceHelper.exists("bcm_definedpropertyvalue", new QFilter[] {
                    modelQf,
                    new QFilter("dimension", "=", dimensionId),
                    new QFilter("number", "=", scope.getPropertyNum())
            })) {
                return String.format(ResManager.loadKDString("当前体系维度为[%1$s]中，没有找到编码为[%2$s]的自定义属性。",
                        "IntrTmplImportExportHelper_4", "fi-bcm-business"), scope.getDimNum(), scope.getPropertyNum());
            }
            // A fixed scope is checked through its fixed value, a non-fixed one through its
            // member; a blank value skips both member checks.
            String memberNum = scope.getIsfix() ? scope.getFixvalueNum():scope.getMemberNum();
            if(!StringUtils.isBlank(memberNum)) {
                if(!StringUtils.isBlank(scope.getDimNum())) {
                    // A dimension member must exist by number in the target model.
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, scope.getDimNum(), memberNum);
                    if(IDNumberTreeNode.NotFoundTreeNode == node) {
                        return String.format(ResManager.loadKDString("当前体系维度为[%1$s]中，没有找到编码为[%2$s]的成员。",
                                "IntrTmplImportExportHelper_5", "fi-bcm-business"), scope.getDimNum(), memberNum);
                    }
                }

                // An extension field must exist as an extension member and must own an enum value
                // equal to the scope's value.
                if(!StringUtils.isBlank(scope.getExtFieldNum())) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                            DimEntityNumEnum.EXTENDS.getNumber(), scope.getExtFieldNum());
                    if(IDNumberTreeNode.NotFoundTreeNode == node) {
                        return String.format(ResManager.loadKDString("拓展维模型[%1$s]中，没有找到编码为[%2$s]的字段。",
                                "IntrTmplImportExportHelper_1", "fi-bcm-business"), tmpl.getMergenode(), scope.getExtFieldNum());
                    }

                    Long eunmId = getEunmIdByNum(modelId, scope.getExtFieldNum(), memberNum);
                    if(eunmId == null) {
                        return String.format(ResManager.loadKDString("拓展维字段[%1$s]的枚举值中，没有找到编码为[%2$s]的枚举。",
                                "IntrTmplImportExportHelper_6", "fi-bcm-business"), scope.getExtFieldNum(), memberNum);
                    }
                }
            }
        }

        // Process numbers of all offset settings are checked at once; a non-blank result names
        // those not found.
        String notExistProcess = PaperTmplExpImpHelper.getNotExistNumber(modelNum, PresetConstant.PROCESS_DIM,
                tmpl.getAdjEntrys().stream().map(IntrAdjEntry::getProcessNum).collect(Collectors.toSet()));
        if(!StringUtils.isBlank(notExistProcess)) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的过程。", "InvTemplateHelper_3",
                    "fi-bcm-business"), notExistProcess);
        }

        if(!CollectionUtils.isEmpty(tmpl.getAdjEntrys())) {
            // Member numbers from all rows are collected per dimension so each dimension is
            // checked with one call; user-defined values are keyed by the dimension number carried
            // in their pair.
            Map<String,Set<String>> memberNumMap = new HashMap<>(16);
            for(IntrAdjEntry entry:tmpl.getAdjEntrys()){
                for(IntrAdjRow row: entry.getRowList()) {
                    memberNumMap.computeIfAbsent(PresetConstant.ACCOUNT_DIM, k->new HashSet<>(16)).add(row.getAccountNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.CHANGETYPE_DIM, k->new HashSet<>(16)).add(row.getChangTpyeNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.AUDITTRIAL_DIM, k->new HashSet<>(16)).add(row.getAudittrailNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.DATASORT_DIM, k->new HashSet<>(16)).add(row.getDatasortNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.RULE_DIM, k->new HashSet<>(16)).add(row.getMultigaapNumber());
                    memberNumMap.computeIfAbsent(row.getUserdefined1Number().p1, k->new HashSet<>(16)).add(row.getUserdefined1Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined2Number().p1, k->new HashSet<>(16)).add(row.getUserdefined2Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined3Number().p1, k->new HashSet<>(16)).add(row.getUserdefined3Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined4Number().p1, k->new HashSet<>(16)).add(row.getUserdefined4Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined5Number().p1, k->new HashSet<>(16)).add(row.getUserdefined5Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined6Number().p1, k->new HashSet<>(16)).add(row.getUserdefined6Number().p2);
                }
            }

            for(Map.Entry<String,Set<String>> kv : memberNumMap.entrySet()) {
                // A null key comes from a user-defined column that had no mapped dimension at
                // export, so there is nothing to check for it.
                if(kv.getKey() == null) {
                    continue;
                }
                // The first dimension whose numbers fail is reported; the order follows the hash
                // map's iteration.
                String errorMsg = PaperTmplExpImpHelper.getErrorMsg(modelNum, kv.getKey(), kv.getValue());
                if(!StringUtils.isBlank(errorMsg)) {
                    return errorMsg;
                }
            }
        }


        return null;
    }

    /**
     * Two lookups: the extension field by number gives its enum item, then the enum value with the
     * given text under that item gives the id. A missing field or value gives null.
     */
    private static Long getEunmIdByNum(long modelId, String extFieldNum, String memberNum) {
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_structofextend", "id, enumitem", new QFilter[] {
                new QFilter("model", "=", modelId),
                new QFilter("number", "=", extFieldNum)
        });
        if(dyn != null) {
            DynamicObject eunmDyn= QueryServiceHelper.queryOne("bcm_enumvalue", "id", new QFilter[] {
                    new QFilter("model", "=", modelId),
                    new QFilter("enumitemid", "=", dyn.getLong("enumitem")),
                    new QFilter("enumvalue", "=", memberNum)
            });
            if(eunmDyn != null) {
                return eunmDyn.getLong("id");
            }
        }
        return null;
    }

    /**
     * Keys every extension field and every dimension field of the extension model by its number;
     * dimension fields are put second, so they replace an extension field with the same number.
     */
    private static Map<String, IntrTmplFiled> getTmplFileMap(long extModelId) {
        Map<String, IntrTmplFiled> result = new HashMap<>(16);
        QFilter extModelQFilter = new QFilter("extmodelid", "=", extModelId);
        DynamicObjectCollection extFielddoc = QueryServiceHelper.query("bcm_extmodelfield",
                "id,extmodelid,extfield.number,isnecessary,uniquecheck",
                new QFilter[]{extModelQFilter});
        if(extFielddoc!=null) {
            for(DynamicObject extField:extFielddoc) {
                IntrTmplFiled tmplField = new IntrTmplFiled();
                tmplField.setExtFieldNum(extField.getString("extfield.number"));
                tmplField.setUnique(extField.getBoolean("uniquecheck"));
                tmplField.setRequest(extField.getBoolean("isnecessary"));
                result.put(tmplField.getExtFieldNum(), tmplField);
            }
        }
        DynamicObjectCollection dimFielddoc = QueryServiceHelper.query("bcm_extmodeldim",
                "id,extmodelid,dimension.number,isnecessary,uniquecheck", new QFilter[]{extModelQFilter});
        if(dimFielddoc!=null) {
            for(DynamicObject dimField:dimFielddoc) {
                IntrTmplFiled tmplField = new IntrTmplFiled();
                // The dimension number is stored through the extension-field setter, so callers
                // read both kinds through the same getter.
                tmplField.setExtFieldNum(dimField.getString("dimension.number"));
                tmplField.setUnique(dimField.getBoolean("uniquecheck"));
                tmplField.setRequest(dimField.getBoolean("isnecessary"));
                result.put(tmplField.getExtFieldNum(), tmplField);
            }
        }
        return result;
    }

}
