/*
 * Exports equity-elimination sheet templates of a model to a serialized file in the temporary file
 * cache, and imports such a file back as new template versions. Export reads the template rows,
 * their relation-type numbers, extension-field layouts, and entry documents with their rows. It
 * turns each stored reference into a member or field number, so the file does not depend on ids of
 * the source model. Import deserializes the list and runs validateTmpl on each template. It groups
 * the ones that pass by number, has buildSaveDocMap turn each group into new records with fresh
 * ids and numbers resolved back to ids, and saves all records in one transaction. The converters
 * come in export/import pairs: convertToTemplate with convertToTmplDyn, convertToLayout with
 * convertToLayoutDyn, and convertToEntry with convertToEntryDyn.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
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
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.invest.model.InvSheetEntry;
import kd.fi.bcm.business.invest.model.InvSheetRow;
import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.business.papertemplate.PaperTmplExpImpHelper;
import kd.fi.bcm.business.papertemplate.PaperTmplImportInfo;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 权益抵销模板导入导出助手
 */
public class InvTmplImportExportHelper {

    /**
     * Logger that importTmpls uses for deserialization and save failures.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, InvTmplImportExportHelper.class);
    /**
     * 导出模板
     */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws IOException {
        // Returns the temp-file URL of the serialized list, or null when no template of this model
        // matches tmplIds; the model filter drops ids that belong to another model.
        List<InvTemplate> tmpls = new ArrayList<>(16);
        // Reference fields are read as numbers (extdimid.number, process.number) rather than ids,
        // so they can be resolved again in the target model.
        String selectFields = "id,number,name,versionnumber,showtype,versiondescription,count,extdimid.number,spreadtype,spreadjson,data,process.number";
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("id", "in", tmplIds);
        // Sorting by versionnumber ascending keeps the versions of one number in ascending order
        // in the list. On import, buildSaveDocMap assigns new version numbers in list order, so
        // this order carries over.
        DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate", selectFields,
                qf.toArray(),"versionnumber asc" );
        if (tmplDoc != null && !tmplDoc.isEmpty()){
            Map<Long,Set<String>> relationTypeMap = new HashMap<>(16);
            // The relation types are a multi-valued reference, so they are loaded as full objects
            // with the same filter. Each item of the invrelationtype collection points to a
            // relation type through fbasedataid, and items with no reference are skipped. The map
            // keys template id to the set of relation-type numbers.
            DynamicObject[] relationTypeDyns = BusinessDataServiceHelper.load("bcm_papertemplate","id,invrelationtype,invrelationtype.number",qf.toArray());
            for (DynamicObject dyn : relationTypeDyns) {
                DynamicObjectCollection doc = dyn.getDynamicObjectCollection("invrelationtype");
                for (DynamicObject typeDyn : doc) {
                    if(typeDyn.getDynamicObject("fbasedataid") != null){
                        relationTypeMap.computeIfAbsent(dyn.getLong("id"),k -> new HashSet<>(16)).add(typeDyn.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            }
            // Layout rows are grouped by template id; this query filters on the template ids only,
            // not on the model.
            Map<Long, List<DynamicObject>> fieldLayoutMap = QueryServiceHelper.query("bcm_invsheetacclayout",
                    "id,template,position,extdimid.number",new QFilter[]{new QFilter("template","in",tmplIds)}).stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("template")));
            // Every field of the entry entity is named, so the load returns whole entries,
            // including the invelimtplentry row collection that convertToEntry reads.
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_invsheetttplentrys").getAllFields().keySet();
            Map<Long, List<DynamicObject>> entryMaps = Arrays.stream(BusinessDataServiceHelper.load("bcm_invsheetttplentrys","id,"+String.join(",",fields),
                    new QFilter[]{new QFilter("model","=",modelId),new QFilter("sheettemplate","in",tmplIds)}))
                    .collect(Collectors.groupingBy(e -> e.getLong("sheettemplate.id")));
            // A template with no layout or entries gets null from the maps, and convertToLayout
            // and convertToEntry return empty lists for that. A template with no relation types
            // keeps a null set.
            for (DynamicObject dyn : tmplDoc) {
                long tmplId = dyn.getLong("id");
                InvTemplate tmpl = convertToTemplate(dyn);
                tmpl.setFieldLayout(convertToLayout(fieldLayoutMap.get(tmplId)));
                tmpl.setInvSheetEntryList(convertToEntry(modelId , entryMaps.get(tmplId)));
                tmpl.setInvrelationTypeNumbers(relationTypeMap.get(tmplId));
                tmpls.add(tmpl);
            }

            // The serialized list is stored under the dated name built by getFileName.
            return createJsonFile(ObjectSerialUtil.toByteSerialized(tmpls),getFileName());
        }

        return null;
    }

    private static String getFileName() {
        // Builds the download name from a localized prefix, an underscore, the server's current
        // date as YYYYMMDD and a .json extension; %02d pads month and day to two digits while the
        // year keeps all its digits.
        String fileName = ResManager.loadKDString("权益抵销模板导出", "InvestTemplateHelper_1", "fi-bcm-business");
        LocalDate now = LocalDate.now();
        fileName += String.format("_%02d%02d%02d",now.getYear(),now.getMonthValue(),now.getDayOfMonth())+ ".json";
        return fileName;
    }

    /**
     * Encodes the string as UTF-8, hands the bytes to the temporary file cache and returns the URL
     * the cache gives back. The finally block closes the stream even when saving throws.
     */
    public static String createJsonFile(String jsonString, String fileName) throws IOException {
        ByteArrayInputStream inStream = null;
        try {
            inStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8")));
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Maps each layout row to a pair of extension-field number and position. Null or empty input
     * gives an empty list, never null.
     */
    private static List<Pair<String, String>> convertToLayout(List<DynamicObject> dyns) {
        List<Pair<String, String>> layoutList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dyns)){
            return layoutList;
        }

        for (DynamicObject dyn : dyns) {
            layoutList.add(Pair.onePair(dyn.getString("extdimid.number"),dyn.getString("position")));
        }
        return layoutList;
    }

    /**
     * Rebuilds layout rows for the new template id. Each field number becomes the id of that field
     * under extension group extGroupId, or null when getRuleExtFieldIdByNum cannot place it in
     * that group.
     */
    private static List<DynamicObject> convertToLayoutDyn(Long extGroupId,long tmplId, Long modelId, List<Pair<String, String>> fieldLayout) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(fieldLayout)){
            return result;
        }
        for (Pair<String, String> pair : fieldLayout) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetacclayout");
            dyn.set("template",tmplId);
            dyn.set("extdimid",getRuleExtFieldIdByNum(modelId, extGroupId, pair.p1));
            dyn.set("position",pair.p2);
            result.add(dyn);
        }
        return result;
    }

    /**
     * Turns each entry document into an InvSheetEntry with its rows. References become numbers,
     * and the six user-defined dimensions become (dimension number, member number) pairs, so
     * import knows which dimension each member belongs to.
     */
    private static List<InvSheetEntry> convertToEntry(long modelId, List<DynamicObject> dyns) {
        List<InvSheetEntry> entryList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dyns)){
            return entryList;
        }
        for (DynamicObject dyn : dyns) {
            InvSheetEntry entry = new InvSheetEntry();
            entry.setNumber(dyn.getString("number"));
            entry.setName(dyn.getString("name"));
            entry.setJournalType(dyn.getString("journaltype"));
            entry.setLinkCreateType(dyn.getString("linkcreatetype"));
            entry.setBalanceType(dyn.getString("balancetype"));
            entry.setRelationTypeNumber(dyn.getString("relationtype.number"));
            entry.setRemark(dyn.getString("remark"));
            entry.setBillStatus(dyn.getString("billstatus"));

            DynamicObjectCollection invelimtplentry = dyn.getDynamicObjectCollection("invelimtplentry");
            List<InvSheetRow> rows = new ArrayList<>(16);
            for (DynamicObject elimDyn : invelimtplentry) {
                InvSheetRow row = new InvSheetRow();
                row.setDescriction(elimDyn.getString("description"));
                row.setAccountNumber(elimDyn.getString("account.number"));
                row.setChangTpyeNumber(elimDyn.getString("changetype.number"));
                row.setEntity(elimDyn.getString("entitycomb"));
                row.setMycompany(elimDyn.getString("mycompany.number"));
                row.setIntercompany(elimDyn.getString("internalcompany.number"));
                row.setAudittrailNumber(elimDyn.getString("audittrail.number"));
                row.setDatasortNumber(elimDyn.getString("datasource.number"));
                row.setMultigaapNumber(elimDyn.getString("multigaap.number"));
                row.setUserdefined1Number(Pair.onePair(elimDyn.getString("userdefine1.dimension.number"),elimDyn.getString("userdefine1.number")));
                row.setUserdefined2Number(Pair.onePair(elimDyn.getString("userdefine2.dimension.number"),elimDyn.getString("userdefine2.number")));
                row.setUserdefined3Number(Pair.onePair(elimDyn.getString("userdefine3.dimension.number"),elimDyn.getString("userdefine3.number")));
                row.setUserdefined4Number(Pair.onePair(elimDyn.getString("userdefine4.dimension.number"),elimDyn.getString("userdefine4.number")));
                row.setUserdefined5Number(Pair.onePair(elimDyn.getString("userdefine5.dimension.number"),elimDyn.getString("userdefine5.number")));
                row.setUserdefined6Number(Pair.onePair(elimDyn.getString("userdefine6.dimension.number"),elimDyn.getString("userdefine6.number")));
                // ruleexpr and ruleexprdept hold an extension-field id as text, or the literal bn.
                // getExtFieldNumberById keeps bn, maps a known id to its number and maps an
                // unknown id to an empty string.
                row.setRuleExprNumber(getExtFieldNumberById(modelId, elimDyn.getString("ruleexpr")));
                row.setRuleExprDeptNumber(getExtFieldNumberById(modelId, elimDyn.getString("ruleexprdept")));
                rows.add(row);
            }
            entry.setRowList(rows);
            entryList.add(entry);
        }
        return entryList;
    }

    /**
     * Creates new entry documents for template tmplId. Each gets a fresh global id, the importing
     * user as creator and modifier, and the current time. The relation type is looked up by number
     * in the target model and is null when absent.
     */
    private static List<DynamicObject> convertToEntryDyn(Long extGroupId, Map<String, String> dimFieldMapped, List<InvSheetEntry> invSheetEntryList, long tmplId, Long modelId, Long sceneId) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(invSheetEntryList)){
            return result;
        }
        for (InvSheetEntry entry : invSheetEntryList) {
            DynamicObject entryDyn = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys");
            long entryId = GlobalIdUtil.genGlobalLongId();
            entryDyn.set("id",entryId);
            entryDyn.set("number",entry.getNumber());
            entryDyn.set("name",entry.getName());
            entryDyn.set("model",modelId);
            entryDyn.set("scenario",sceneId);
            entryDyn.set("sheettemplate",tmplId);
            entryDyn.set("journaltype",entry.getJournalType());
            entryDyn.set("linkcreatetype",entry.getLinkCreateType());
            entryDyn.set("balancetype",entry.getBalanceType());
            entryDyn.set("remark",entry.getRemark());
            entryDyn.set("billstatus",entry.getBillStatus());
            entryDyn.set("relationtype", getRelationTypeByNum(modelId, entry.getRelationTypeNumber()));
            String userId = RequestContext.get().getUserId();
            entryDyn.set("creator", userId);
            entryDyn.set("modifier", userId);
            Date now = new Date();
            entryDyn.set("createtime", now);
            entryDyn.set("modifytime", now);

            DynamicObjectCollection doc = entryDyn.getDynamicObjectCollection("invelimtplentry");
            // Rows are numbered from 1 in file order, and seq goes up by one per row, so their
            // order survives the import.
            int seq = 1;
            for (InvSheetRow row : entry.getRowList()) {
                DynamicObject rowDyn = new DynamicObject(doc.getDynamicObjectType());
                rowDyn.set("seq",seq);
                rowDyn.set("description",row.getDescriction());
                rowDyn.set("account", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.ACCOUNT_DIM,row.getAccountNumber()));
                rowDyn.set("changetype", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.CHANGETYPE_DIM,row.getChangTpyeNumber()));
                rowDyn.set("entitycomb",row.getEntity());
                // For my-company, data source, rule and the user-defined dimensions, getOrDeafult
                // receives three arguments: whether the dimension appears in dimFieldMapped, the
                // id of the row's member, and the id of a fixed default member. The defaults are
                // MCNone, Actual, PRCGAAP, or the mapped dimension number followed by None. Both
                // ids are looked up before the call, whichever one is used.
                rowDyn.set("mycompany", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.MYCOMPANY_DIM),
                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.MYCOMPANY_DIM,row.getMycompany()),PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.MYCOMPANY_DIM,"MCNone")));
                rowDyn.set("internalcompany", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.INTERNALCOMPANY_DIM,row.getIntercompany()));
                rowDyn.set("audittrail", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.AUDITTRIAL_DIM,row.getAudittrailNumber()));
                rowDyn.set("datasource", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.DATASORT_DIM),
                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.DATASORT_DIM,row.getDatasortNumber()),PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.DATASORT_DIM,"Actual")));
                rowDyn.set("multigaap", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.RULE_DIM),
                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM,row.getMultigaapNumber()),PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM,"PRCGAAP")));
                // A user-defined pair gives the dimension number in p1 and the member number in
                // p2. The pair itself must be non-null, which holds for files written by
                // convertToEntry.
                rowDyn.set("userdefine1",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim1"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined1Number().p1,row.getUserdefined1Number().p2),PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim1"),dimFieldMapped.get("dim1")+"None")));
                rowDyn.set("userdefine2",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim2"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined2Number().p1,row.getUserdefined2Number().p2),PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim2"),dimFieldMapped.get("dim2")+"None")));
                rowDyn.set("userdefine3",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim3"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined3Number().p1,row.getUserdefined3Number().p2),PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim3"),dimFieldMapped.get("dim3")+"None")));
                rowDyn.set("userdefine4",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim4"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined4Number().p1,row.getUserdefined4Number().p2),PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim4"),dimFieldMapped.get("dim4")+"None")));
                rowDyn.set("userdefine5",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim5"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined5Number().p1,row.getUserdefined5Number().p2),PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim5"),dimFieldMapped.get("dim5")+"None")));
                rowDyn.set("userdefine6",PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim6"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined6Number().p1,row.getUserdefined6Number().p2),PaperTmplExpImpHelper.getMemberId(modelId, dimFieldMapped.get("dim6"),dimFieldMapped.get("dim6")+"None")));
                // Rule-expression field numbers are mapped back to field ids under the template's
                // extension group; with no group, every row gets null.
                rowDyn.set("ruleexpr", getRuleExtFieldIdByNum(modelId,extGroupId,row.getRuleExprNumber()));
                rowDyn.set("ruleexprdept", getRuleExtFieldIdByNum(modelId,extGroupId,row.getRuleExprDeptNumber()));
                doc.add(rowDyn);
                seq++;
            }
            result.add(entryDyn);
        }
        return result;
    }


    /**
     * Returns bn unchanged, otherwise reads extFieldId as an id in bcm_structofextend and gives
     * that node's number, or an empty string when no node has that id.
     */
    private static String getExtFieldNumberById(long modelId, String extFieldId) {
        if ("bn".equals(extFieldId)){
            return extFieldId;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_structofextend", LongUtil.toLong(extFieldId));
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            return "";
        }
        return node.getNumber();
    }

    /**
     * Finds the id of the extension field numbered extFieldNum as it sits under group extGroupId.
     * The field is looked up by number in the model's extension dimension. If its own parent is
     * the group, its id is used; otherwise its share nodes are scanned for one whose parent is the
     * group. Example: a field under group 10, shared under group 20, gives the share node's id for
     * extGroupId 20 and null for group 30. A null group returns null, and bn passes through
     * unchanged.
     */
    private static String getRuleExtFieldIdByNum(long modelId,Long extGroupId, String extFieldNum){
        if (extGroupId == null) {
            return null;
        }
        if ("bn".equals(extFieldNum)){
            return extFieldNum;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimEntityNumEnum.EXTENDS.getNumber(), extFieldNum);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
         	return null;
        }
        IDNumberTreeNode fieldNode = null;
        if (extGroupId.equals(node.getParent().getId())) {
        	fieldNode = node;
        } else {
        	// Share nodes are placements of the same field under other parents; the first one
        	// found under extGroupId is taken and the scan stops.
        	if (!CollectionUtils.isEmpty(node.getShareNodes())) {
        		for (IDNumberTreeNode shareNode : node.getShareNodes()) {
        			if (extGroupId.equals(shareNode.getParent().getId())) {
        				fieldNode = shareNode;
        				break;
        			}
        		}
        	}
        }
        if (fieldNode != null) {
        	return fieldNode.getId().toString();
        }
       
        return null;
    }



    private static InvTemplate convertToTemplate(DynamicObject dyn) {
        InvTemplate tmpl = new InvTemplate();
        tmpl.setNumber(dyn.getString("number"));
        tmpl.setName(dyn.getString("name"));
        BigDecimal versionnumber = dyn.getBigDecimal("versionnumber");
        // Version numbers are written with one decimal, rounded half up: 2 becomes 2.0 and 1.25
        // becomes 1.3. A null version becomes an empty string.
        tmpl.setVersionNumber(versionnumber != null ? versionnumber.setScale(1, RoundingMode.HALF_UP).toPlainString() : "");
        tmpl.setVersiondescriction(dyn.getString("versiondescription"));
        tmpl.setCount(dyn.getInt("count"));
        tmpl.setExtmodelNumber(dyn.getString("extdimid.number"));
        tmpl.setSpreadType(dyn.getString("spreadtype"));
        tmpl.setSpreadJson(dyn.getString("spreadjson"));
        tmpl.setData(dyn.getString("data"));
        tmpl.setProcessNumber(dyn.getString("process.number"));
        tmpl.setShowType(dyn.getString("showtype"));
        return tmpl;
    }

    /**
     * Builds a new template record that joins group groupId as version number version. The id is
     * newly generated, so an import adds records rather than overwriting existing templates.
     * Description, execute order and disabled status are fixed values, not copied from the file.
     * effectivedate is null except where buildSaveDocMap passes the model begin date.
     */
    private static DynamicObject convertToTmplDyn(InvTemplate tmpl, Long modelId, Long sceneid, Long catalogId, Integer version, Long groupId, Date effectivedate) {
        DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tmplDyn.set("id", GlobalIdUtil.genGlobalLongId());
        tmplDyn.set("number",tmpl.getNumber());
        tmplDyn.set("name",tmpl.getName());
        tmplDyn.set("group",groupId);
        tmplDyn.set("versionnumber", BigDecimal.valueOf(version));
        tmplDyn.set("versiondescription", ResManager.loadKDString("导入生成","InvTmplImportExportHelper_3","fi-bcm-business"));
        tmplDyn.set("count",tmpl.getCount());
        // The extension model and process are resolved from their numbers in the target model.
        tmplDyn.set("extdimid", PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getExtmodelNumber()));
        tmplDyn.set("spreadtype",tmpl.getSpreadType());
        tmplDyn.set("spreadjson",tmpl.getSpreadJson());
        tmplDyn.set("data",tmpl.getData());
        tmplDyn.set("process", PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.PROCESS_DIM,tmpl.getProcessNumber()));
        tmplDyn.set("templatecatalog",catalogId);
        tmplDyn.set("model",modelId);
        tmplDyn.set("scenario",sceneid);
        tmplDyn.set("showtype",tmpl.getShowType());
        String userId = RequestContext.get().getUserId();
        tmplDyn.set("creator", userId);
        tmplDyn.set("modifier", userId);
        Date now = new Date();
        tmplDyn.set("createtime", now);
        tmplDyn.set("modifytime", now);
        tmplDyn.set("effectivedate",effectivedate);
        tmplDyn.set("executeorder",new BigDecimal("99999"));
        //状态设为禁用
        tmplDyn.set("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
        // Relation types are matched by number within the target model, and numbers with no match
        // add nothing. validateTmpl rejects templates with missing relation-type numbers before
        // this point.
        if(!CollectionUtils.isEmpty(tmpl.getInvrelationTypeNumbers())) {
            DynamicObjectCollection doc = tmplDyn.getDynamicObjectCollection("invrelationtype");
            DynamicObjectCollection typeDoc = QueryServiceHelper.query("bcm_invrelatype","id",new QFilter[] {
                    new QFilter("model","=",modelId),new QFilter("number","in",tmpl.getInvrelationTypeNumbers())});
            for (DynamicObject typeDyn : typeDoc) {
                DynamicObject type = new DynamicObject(doc.getDynamicObjectType());
                type.set("fbasedataid",typeDyn.get("id"));
                doc.add(type);
            }
        }
        return tmplDyn;
    }

    private static Long getRelationTypeByNum(Long modelId, String typeNum) {
        // Caches the id per thread under a key made of the number followed by the model id, so
        // many entries with the same type cost one query. For example, number T1 in model 100 uses
        // key RelationTypeId-T1100. A missing type yields null.
        return ThreadCache.get("RelationTypeId-"+typeNum+modelId, () -> {
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_invrelatype", "id", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("number", "=", typeNum)});
            if (dyn != null){
                return dyn.getLong("id");
            }
            return null;
        });
    }


    /**
     * 导入模板
     */
    public static PaperTmplImportResult importTmpls(Long modelId, Long sceneid, Long catalog, String jsonString) {
        // The three lists are attached to result before they are filled, so entries added later
        // appear in the returned result.
        PaperTmplImportResult result = new PaperTmplImportResult();
        List<InvTemplate> tmpls = new ArrayList<>(16);
        try {
            // Any deserialization failure is logged and replaced by a localized message saying the
            // file format is wrong or damaged.
            tmpls = ObjectSerialUtil.deSerializedBytes(jsonString);
        } catch (Exception e) {
            log.error("invest template import error.", e);
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。","InvTmplImportExportHelper_4","fi-bcm-business"));
        }

        List<PaperTmplImportInfo> successTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> needUpdateTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> failTmpls = new ArrayList<>(16);
        result.setSuccessTmpls(successTmpls);
        result.setNeedUpdateTmpls(needUpdateTmpls);
        result.setFailTmpls(failTmpls);

        // Valid templates are grouped by number in file order, so templates that share a number
        // become consecutive versions of one group.
        Map<String, List<InvTemplate>> successImportMap = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (InvTemplate tmpl : tmpls) {
            // validateTmpl returns the first problem it finds, or null. A template with a problem
            // is reported with that message and left out of every save.
            String failMsg = validateTmpl(modelId, modelNum, tmpl);
            if (StringUtils.isNotEmpty(failMsg)) {
                failTmpls.add(new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(), tmpl.getVersionNumber(),failMsg));
                continue;
            }
            successTmpls.add(new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(), tmpl.getVersionNumber()));
            successImportMap.computeIfAbsent(tmpl.getNumber(), k -> new ArrayList<>(16)).add(tmpl);
        }

        // Nothing is saved and nothing is queried further when no template passed validation.
        if (CollectionUtils.isEmpty(successTmpls)) {
            return result;
        }

        // Read once for all groups; only the first template of a brand-new group uses it.
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        // For numbers already present in the model's investment-elimination catalog, this map
        // holds a tuple; numbers absent from the map are new. buildSaveDocMap reads item1 as the
        // current maximum version, item2 as the group id, item3 as input to createDistributionDyn
        // and item4 as the catalog id.
        Map<String, FourTuple<Integer, Long, Long, Long>> updateTmplVersionMap = PaperTmplExpImpHelper.getTmplMaxVersion(modelId,TemplateCatalogEnum.INVELIM ,successTmpls.stream().map(PaperTmplImportInfo::getNumber).collect(Collectors.toSet()));
        List<DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> layoutDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);
        for(Map.Entry<String,List<InvTemplate>> kv : successImportMap.entrySet()) {
            List<InvTemplate> tmplList = kv.getValue();
            // A number is reported as needing update when it already exists in the model or
            // appears more than once in the file. These templates are still imported and still
            // listed in successTmpls.
            if (updateTmplVersionMap.containsKey(kv.getKey()) || tmplList.size() > 1) {
                needUpdateTmpls.addAll(tmplList.stream().map(e2 -> new PaperTmplImportInfo(e2.getNumber(), e2.getLocalName(), e2.getVersionNumber())).collect(Collectors.toList()));
            }

            // buildSaveDocMap fills every key read here, possibly with an empty list.
            Map<String, List<DynamicObject>> saveMap = buildSaveDocMap(tmplList, modelId, sceneid, catalog, updateTmplVersionMap.get(kv.getKey()), modelBeginDate);
            tmplDynList.addAll(saveMap.get("tmpl"));
            layoutDynList.addAll(saveMap.get("layout"));
            adjustDynList.addAll(saveMap.get("adjust"));
            tmplSceneDynList.addAll(saveMap.get("tmplScene"));
            distributionDynList.addAll(saveMap.get("distribution"));
        }

        // All five record kinds are saved in one transaction, templates first. Any Throwable marks
        // the transaction for rollback, so no part of the import remains, and is rethrown as a
        // KDBizException after logging.
        try (final TXHandle tx = TX.required("saveInvTemplate")) {
            try {
                SaveServiceHelper.save(tmplDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(layoutDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(adjustDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(tmplSceneDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(distributionDynList.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                // 设置事务回滚
                tx.markRollback();
                log.error("saveInvTemplate error", t);
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }

        return result;
    }

    /**
     * Turns the templates that share one number into new records. With an existing group, versions
     * continue from its maximum and the group and catalog are reused. Otherwise a new group id is
     * generated, versions start at 1, and a template-scene record is added when sceneid is given.
     * Example: maximum 3 and two imported templates give versions 4 and 5; a new number with two
     * templates gives 1 and 2.
     */
    private static Map<String, List<DynamicObject>> buildSaveDocMap(List<InvTemplate> tmplList, Long modelId, Long sceneid, Long catalogId, FourTuple<Integer, Long, Long, Long> versionGroupId, Date modelBeginDate) {
        List<DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> layoutDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);

        int version = 0;
        // A groupId of 0 means no existing group, the same as a null versionGroupId, and triggers
        // creation of a new group.
        Long groupId= 0L;
        if (versionGroupId != null){
            version = versionGroupId.item1;
            groupId = versionGroupId.item2;
        }
        if (groupId == 0){
            groupId = GlobalIdUtil.genGlobalLongId();
            if(sceneid != null) {
                tmplSceneDynList.add(PaperTmplExpImpHelper.createTmplSceneDyn(modelId, sceneid, groupId, PaperTemplateTypeEnum.INVELIM));
            }
        }

        Map<String, String> dimFieldMapped = PaperTmplExpImpHelper.getDimFieldMapped(modelId);
        // version is raised before each template is built, so the first one gets the previous
        // maximum plus one.
        for (int i = 0; i < tmplList.size(); i++) {
            version++;
            InvTemplate tmpl = tmplList.get(i);
            // Only the first template of a new group keeps modelBeginDate as its effective date.
            // Once cleared, the variable stays null for the rest of the loop.
            if (versionGroupId != null ||  i != 0){//非新增的第一个，不写入有生效时间
                modelBeginDate = null;
            }
            Long newCatalodId = versionGroupId != null ? versionGroupId.item4 : catalogId;
            DynamicObject tmplDyn = convertToTmplDyn(tmpl, modelId, sceneid, newCatalodId, version, groupId, modelBeginDate);
            tmplDynList.add(tmplDyn);
            // Distribution records are built only when the number already existed, from the new
            // template id and item3 of the tuple.
            if (versionGroupId != null){
                distributionDynList.addAll(PaperTmplExpImpHelper.createDistributionDyn(modelId, tmplDyn.getLong("id"), versionGroupId.item3));
            }

            // The extension group of each template's extension model decides which field ids its
            // layout and rule expressions resolve to.
            Long extGroupId = IntrTemplateHelper.getGroupIdByExtModelId(PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getExtmodelNumber()));
            layoutDynList.addAll(convertToLayoutDyn(extGroupId, tmplDyn.getLong("id"), modelId, tmpl.getFieldLayout()));
            adjustDynList.addAll(convertToEntryDyn(extGroupId, dimFieldMapped, tmpl.getInvSheetEntryList(), tmplDyn.getLong("id"), modelId, sceneid));
        }

        // These keys are the ones importTmpls reads back.
        return MapInitHelper.ofMap("tmpl", tmplDynList, "layout", layoutDynList, "adjust", adjustDynList, "tmplScene", tmplSceneDynList, "distribution", distributionDynList);
    }


    /**
     * Checks run in a fixed order and return the localized message of the first failure: extension
     * model, relation types, process, layout fields, then members per dimension. Null means the
     * template can be imported.
     */
    private static String validateTmpl(Long modelId, String model, InvTemplate tmpl) {
        // 校验拓展维模型
        QFilter modelQf = new QFilter("model", "=", modelId);
        if (!QueryServiceHelper.exists("bcm_extendsmodel",new QFilter[]{modelQf,new QFilter("number", "=", tmpl.getExtmodelNumber())})) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。",
                    "InvTemplateHelper_1","fi-bcm-business",new Object[0]),tmpl.getExtmodelNumber());
        }

        // getNotExistNumber also removes null numbers from the template's own relation-type
        // collection in place.
        String notExistInvRelationType = getNotExistNumber("bcm_invrelatype",new QFilter[]{modelQf,
                new QFilter("number", "in",tmpl.getInvrelationTypeNumbers())},"number",tmpl.getInvrelationTypeNumbers());
        if (!StringUtils.isBlank(notExistInvRelationType)) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的持股类型。",
                    "InvTemplateHelper_2","fi-bcm-business",new Object[0]),notExistInvRelationType);
        }

        // 校验过程
        String notExistProcess = PaperTmplExpImpHelper.getNotExistNumber(model,PresetConstant.PROCESS_DIM, Sets.newHashSet(tmpl.getProcessNumber()));
        if (!StringUtils.isBlank(notExistProcess)) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的过程。",
                    "InvTemplateHelper_3","fi-bcm-business",new Object[0]),notExistProcess);
        }

        // 校验拓展维字段布局
        if (!CollectionUtils.isEmpty(tmpl.getFieldLayout())) {
            // All field numbers in the layout must belong to the template's extension model. The
            // existence check above guarantees that queryOne finds this model.
            Set<String> fieldNumSet = tmpl.getFieldLayout().stream().map(e -> e.p1).collect(Collectors.toSet());
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{modelQf, new QFilter("number", "=", tmpl.getExtmodelNumber())});
            String notExistFieldNums = getNotExistNumber("bcm_extmodelfield",new QFilter[]{new QFilter("extmodelid","=",dyn.getLong("id")),
                    new QFilter("extfield.number","in",fieldNumSet)},"extfield.number",fieldNumSet);
            if (!StringUtils.isBlank(notExistFieldNums)){
                return String.format(ResManager.loadKDString("拓展维模型[%1$s]中没有找到编码为[%2$s]的拓展维字段。",
                        "InvTemplateHelper_4","fi-bcm-business",new Object[0]),tmpl.getExtmodelNumber(),notExistFieldNums);
            }
        }

        // 校验分录内容，维值
        if (!CollectionUtils.isEmpty(tmpl.getInvSheetEntryList())){
            // Member numbers are gathered per dimension number across all rows of all entries, so
            // each dimension is checked with one call. User-defined members are filed under the
            // dimension number given in the file.
            Map<String,Set<String>> memberNumMap = new HashMap<>(16);
            for (InvSheetEntry entry : tmpl.getInvSheetEntryList()) {
                for (InvSheetRow row : entry.getRowList()) {
                    memberNumMap.computeIfAbsent(PresetConstant.ACCOUNT_DIM, k -> new HashSet<>(16)).add(row.getAccountNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.CHANGETYPE_DIM, k -> new HashSet<>(16)).add(row.getChangTpyeNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.AUDITTRIAL_DIM, k -> new HashSet<>(16)).add(row.getAudittrailNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.DATASORT_DIM, k -> new HashSet<>(16)).add(row.getDatasortNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.RULE_DIM, k -> new HashSet<>(16)).add(row.getMultigaapNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.MYCOMPANY_DIM, k -> new HashSet<>(16)).add(row.getMycompany());
                    memberNumMap.computeIfAbsent(PresetConstant.INTERNALCOMPANY_DIM, k -> new HashSet<>(16)).add(row.getIntercompany());
                    memberNumMap.computeIfAbsent(row.getUserdefined1Number().p1, k -> new HashSet<>(16)).add((row.getUserdefined1Number().p2));
                    memberNumMap.computeIfAbsent(row.getUserdefined2Number().p1, k -> new HashSet<>(16)).add((row.getUserdefined2Number().p2));
                    memberNumMap.computeIfAbsent(row.getUserdefined3Number().p1, k -> new HashSet<>(16)).add((row.getUserdefined3Number().p2));
                    memberNumMap.computeIfAbsent(row.getUserdefined4Number().p1, k -> new HashSet<>(16)).add((row.getUserdefined4Number().p2));
                    memberNumMap.computeIfAbsent(row.getUserdefined5Number().p1, k -> new HashSet<>(16)).add((row.getUserdefined5Number().p2));
                    memberNumMap.computeIfAbsent(row.getUserdefined6Number().p1, k -> new HashSet<>(16)).add((row.getUserdefined6Number().p2));
                }
            }

            for (Map.Entry<String, Set<String>> kv : memberNumMap.entrySet()) {
                // A user-defined pair without a dimension number puts its member under a null key,
                // which is skipped rather than checked.
                if (kv.getKey() == null){
                    continue;
                }
                // getErrorMsg receives the model number, the dimension number and that dimension's
                // member numbers. The first non-blank message ends validation.
                String errorMsg = PaperTmplExpImpHelper.getErrorMsg(model, kv.getKey(), kv.getValue());
                if (!StringUtils.isBlank(errorMsg)) {
                    return errorMsg;
                }
            }
        }

        return null;
    }

    /**
     * Returns the numbers in the collection that no row of entityName matches under qFilters,
     * joined by commas. It returns an empty string when all match or there is nothing to check.
     * Nulls are first removed from the caller's collection in place. Example: numbers A, B and C
     * with only A found give B and C, in no fixed order because they pass through a set.
     */
    private static String getNotExistNumber(String entityName,QFilter[] qFilters, String numberField, Collection<String> numbers){
        if (numbers != null) {
            numbers.removeIf(Objects::isNull);
        }
        if (numbers == null || numbers.isEmpty()) {
            return "";
        }
        // Only rows that exist come back, so any number missing from numberSet has no matching
        // record.
        DynamicObjectCollection doc = QueryServiceHelper.query(entityName, "id,"+numberField,qFilters);
        Set<String> numberSet = doc.stream().map(e -> e.getString(numberField)).collect(Collectors.toSet());

        return String.join(",",numbers.stream().filter(e -> !numberSet.contains(e)).collect(Collectors.toSet()));
    }
}
