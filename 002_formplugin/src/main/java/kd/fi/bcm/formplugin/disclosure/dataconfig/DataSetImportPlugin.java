/*
 * Imports disclosure data set configurations from a file into the header entity fidm_dataset and
 * its detail entity fidm_dataset_single, scoped to the disclosure model named by the BcmModelId
 * import option. setContext loads that model. beforeSave calls initData, which fills the shared
 * lookup state: source models by number, existing records by data set number, and the user's
 * permitted model ids. validateBillData turns each row into a DatasetDto through buildDataSet,
 * rejecting bad sources, type changes, duplicates and name mismatches, and caches extension model
 * tuples per source id. Existing rows are rewritten in place by buildUpdateDynamicObject, while
 * new rows get generated header ids in batchInsertDBOpt.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.dataset.DatasetCheckUtil;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;
import kd.fi.bcm.business.faranalysis.model.DatasetDto;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 数据配置
 */
public class DataSetImportPlugin extends AbsCommonImport {

    /**
     * Disclosure model loaded in setContext from the BcmModelId option. Its id, number,
     * modelsourcetype and modeltype drive the source checks, and its id becomes discmodel on new
     * headers.
     */
    private DynamicObject model;
    /**
     * Maps each source model number to a (model id, source type) pair. initData fills it;
     * buildDataSet reads it to validate merge and report sources, and buildDatasetDsDym reads it
     * to resolve datasrcid.
     */
    private Map<String, Pair<Long, String>> bcmModelMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Existing fidm_dataset_single records of this disclosure model whose dataset.number appears
     * in the file, keyed by that number. A row found here is an update; any other row is an
     * insert.
     */
    private Map<String, DynamicObject> recordMap;
    /**
     * Data set numbers already validated in this import. Set.add returns false for a second row
     * with the same number, which flags the duplicate.
     */
    private Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
    /**
     * Model ids from MemberPermHelper.getLimitedModelListByUser. A merge or report source whose id
     * is absent here is rejected.
     */
    private Set<Long> bcmAdminModels = Sets.newHashSetWithExpectedSize(16);
    /**
     * Cache of extension model tuples per source id, filled during validation so buildDatasetDsDym
     * can resolve extendsmodelid without calling the service again. A tuple's p1 is matched
     * against the extension number, and its p3 is parsed as the id.
     */
    private Map<Long, List<Tuple<String, String, String>>> extendsModel = Maps.newHashMapWithExpectedSize(16);
    private FIDMDimService fidmDimService = new FIDMDimService();
    /**
     * Captured when the plugin is constructed and written as creator and modifier of new headers.
     */
    private Long userId = RequestContext.get().getCurrUserId();


    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        model = DMDataReader.getModel(LongUtil.toLong(ctx.getOption().get("BcmModelId")));
        this.entityName = "fidm_dataset_single";
        return this;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        initData(billdatas);
    }

    /**
     * Must run before rows are validated, because buildDataSet and getDbOld read the maps it
     * fills. The current model is registered under its own number only when its modelsourcetype is
     * bcm_model: as report type if modeltype is RPT, and as merge type otherwise.
     */
    private void initData(List<ImportBillData> billData) {
        bcmAdminModels = MemberPermHelper.getLimitedModelListByUser();

        if (Objects.equals("bcm_model", model.getString("modelsourcetype"))) {
            String type = DataSrcTypeEnum.MERGE_MODEL.getType();
            if (Objects.equals(model.getString("modeltype"), DisModelTypeEnum.RPT.getType())) {
                type = DataSrcTypeEnum.RPT_MODEL.getType();
            }
            bcmModelMap.put(model.getString("number")
                    , new Pair<>(model.getLong("id")
                    , type));
        }

        Set<String> numbers = Sets.newHashSetWithExpectedSize(billData.size());
        for (ImportBillData billDatum : billData) {
            String dataSrcType = ImportHelper.getImportBillProp(billDatum, "datasrctype").toString();
            String dataSrcNumber = ImportHelper.getImportBillProp(billDatum, "datasrcnumber").toString();
            String number = ImportHelper.getImportBillProp(billDatum, "dataset.number").toString();
            numbers.add(number);
            // Each distinct merge or report source number is queried once. A number not found in
            // bcm_model stays absent, so buildDataSet later reports that model as not found. A
            // reporttype equal to the CM index maps to merge, and any other value maps to report.
            if ((Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), dataSrcType)
                    || Objects.equals(DataSrcTypeEnum.RPT_MODEL.getType(), dataSrcType))
                    && !bcmModelMap.containsKey(dataSrcNumber)) {
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "id,reporttype",
                        new QFilter[]{new QFilter("shownumber", "=", dataSrcNumber)});
                if (Objects.nonNull(dy)) {
                    String reporttype = dy.getString("reporttype");
                    String type = ApplicationTypeEnum.CM.getOIndex().equals(reporttype)
                            ? DataSrcTypeEnum.MERGE_MODEL.getType() : DataSrcTypeEnum.RPT_MODEL.getType();
                    bcmModelMap.put(dataSrcNumber
                            , new Pair<>(dy.getLong("id")
                                    , type));
                }
            }
        }

        // Loads every field of the existing detail records for this disclosure model and the
        // file's numbers in one query. toMap keeps the first record when two share a number.
        QFilter modelFilter = new QFilter("dataset.discmodel", "=", ctx.getOption().get("BcmModelId"));
        QFilter numberFilter = new QFilter("dataset.number", "in", numbers);
        DynamicObject[] load = BusinessDataServiceHelper.load(this.entityName,
                String.join(",",
                        EntityMetadataCache.getDataEntityType(this.entityName).getAllFields().keySet()),
                new QFilter[]{modelFilter, numberFilter});
        recordMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getString("dataset.number"), Function.identity(), (k1, k2) -> k1));
    }


    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        DatasetDto datasetDto = new DatasetDto();
        try {
            buildDataSet(bill, null, datasetDto);
            DatasetCheckUtil.valid(datasetDto, !StringUtils.isBlank(datasetDto.getExtendsModelNumber()));
        } catch (KDBizException e) {
            return Optional.of(e.getMessage());
        }

        if (!repeatKeys.add(datasetDto.getNumber())) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17",
                    "fi-bcm-formplugin"));
        }
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        Optional<DynamicObject> dbOld = getDbOld(bill);
        // When a stored record exists, a NEW-only import rejects the row. Other import types
        // require the file's name to equal the stored dataset.name, so a row cannot rename an
        // existing data set.
        if (dbOld.isPresent()) {
            if (Objects.equals(importType, ImportOperateType.NEW)) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13",
                        "fi-bcm-formplugin"));
            } else if (!Objects.equals(dbOld.get().getString("dataset.name"), datasetDto.getName())) {
                return Optional.of(ResManager.loadKDString("编码与名称不匹配。", "DataSetImportPlugin_7",
                        "fi-bcm-formplugin"));
            }
        }
        return Optional.empty();
    }

    /**
     * Fills dto from the row and throws KDBizException at the first broken rule. It also stores
     * extension tuples in extendsModel, which buildDatasetDsDym later depends on.
     */
    private void buildDataSet(ImportBillData bill, Long id, DatasetDto dto) {
        if (id != null) {
            dto.setId(id);
        }
        dto.setDiscmodelId(model.getLong("id"));
        dto.setNumber(ImportHelper.getImportBillProp(bill, "dataset.number").toString());
        DatasetServiceHelper.checkDatasetNumberFormat(dto.getNumber());
        String defvalue = ImportHelper.getImportBillProp(bill, "defvalue").toString();
        // A blank default value makes a multiple-row set, and any non-blank one makes a
        // single-valued set; e.g. defvalue "0" gives single-valued. A stored record must keep its
        // type, so switching a set between the two kinds by import fails.
        dto.setType(StringUtils.isBlank(defvalue) ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType());
        DynamicObject dynamicObject = recordMap.get(dto.getNumber());
        if (Objects.nonNull(dynamicObject) && !Objects.equals(dynamicObject.getString("dataset.type"), dto.getType())) {
            throw new KDBizException(ResManager.loadKDString("数据集类型更新失败。", "DataSetImportPlugin_6",
                    "fi-bcm-formplugin"));
        }

        dto.setName(ImportHelper.getImportBillProp(bill, "dataset.name"));
        dto.setDataSrcType(ImportHelper.getImportBillProp(bill, "datasrctype").toString());
        dto.setDataSrcNumber(ImportHelper.getImportBillProp(bill, "datasrcnumber").toString());
        // A current-model source must use the disclosure model's own number and takes that model's
        // id; e.g. model number M1 accepts only datasrcnumber M1.
        if (Objects.equals(DataSrcTypeEnum.CURRENT_MODEL.getType(), dto.getDataSrcType())) {
            if (!Objects.equals(model.getString("number"), dto.getDataSrcNumber())) {
                throw new KDBizException(ResManager.loadKDString("来源编码和数据来源类型不匹配，请修改后重新导入。",
                        "DataSetImportPlugin_3", "fi-bcm-formplugin"));
            }
            dto.setDataSrcId(model.getLong("id"));

        }
        // A merge or report source must be a known model whose recorded type matches the row's
        // type, and it must be among the user's permitted models. The disclosure model itself is
        // accepted only with the current-model type.
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dto.getDataSrcType())
                || DataSrcTypeEnum.RPT_MODEL.getType().equals(dto.getDataSrcType())) {
            Pair<Long, String> pair = this.bcmModelMap.get(dto.getDataSrcNumber());
            if (Objects.isNull(pair)) {
                throw new KDBizException(String.format(ResManager.loadKDString("未查询到\"%s\"体系。", "DataSetImportPlugin_4",
                        "fi-bcm-formplugin"), dto.getDataSrcNumber()));
            }
            if (!pair.p2.equals(dto.getDataSrcType())) {
                throw new KDBizException(ResManager.loadKDString("来源编码和数据来源类型不匹配，请修改后重新导入。",
                        "DataSetImportPlugin_3", "fi-bcm-formplugin"));
            }
            if (Objects.equals("bcm_model", model.getString("modelsourcetype"))
                    && Objects.equals(model.getString("number"), dto.getDataSrcNumber())) {
                throw new KDBizException(ResManager.loadKDString("来源编码和数据来源类型不匹配，请修改后重新导入。",
                        "DataSetImportPlugin_3",
                        "fi-bcm-formplugin"));
            }
            if (!this.bcmAdminModels.contains(pair.p1)) {
                throw new KDBizException(String.format(ResManager.loadKDString("没有\"%s\"体系管理员导入失败。", "DataSetImportPlugin_5",
                        "fi-bcm-formplugin"), dto.getDataSrcNumber()));
            }
            dto.setDataSrcId(pair.p1);
        }

        String extendsmodelnumber = ImportHelper.getImportBillProp(bill, "extendsmodelnumber").toString();
        // Extension tuples are fetched once per source id and then cached. If no tuple's p1 equals
        // the given number, extendsModelId stays unset and the measure check below is skipped.
        if (StringUtils.isNotBlank(extendsmodelnumber)) {
            dto.setExtendsModelNumber(extendsmodelnumber);
            List<Tuple<String, String, String>> tuples;
            if (extendsModel.containsKey(dto.getDataSrcId())) {
                tuples = extendsModel.get(dto.getDataSrcId());
            } else {
                tuples = fidmDimService.getExtendsModel(dto.getDataSrcType(), dto.getDataSrcId());
                extendsModel.put(dto.getDataSrcId(), tuples);
            }
            Optional<Tuple<String, String, String>> any = tuples.stream().filter(t -> Objects.equals(t.p1, extendsmodelnumber)).findAny();
            any.ifPresent(stringStringStringTuple -> dto.setExtendsModelId(Long.valueOf(stringStringStringTuple.p3)));
        }
        dto.setExpression(ImportHelper.getImportBillProp(bill, "expression").toString());
        dto.setValue(ImportHelper.getImportBillProp(bill, "value").toString());
        if (Objects.nonNull(dto.getExtendsModelId())) {
            Map<String, String> extSelects = fidmDimService
                    .getExtendsFields(dto.getDataSrcType(), dto.getDataSrcId(), dto.getExtendsModelId(),
                            StringUtils.EMPTY);
            // Every comma-separated entry of value must be a key of the extension fields; e.g.
            // value "a,b" against fields {a, c} fails on b.
            String[] split = dto.getValue().split(",");
            if (!extSelects.keySet().containsAll(Arrays.stream(split).collect(Collectors.toSet()))) {
                throw new KDBizException(ResManager.loadKDString("度量值必须为当前拓展模型下的成员。",
                        "DataSetImportPlugin_2", "fi-bcm-formplugin"));
            }
        }
        dto.setDefValue(ImportHelper.getImportBillProp(bill, "defvalue").toString());
        dto.setGroupBy(ImportHelper.getImportBillProp(bill, "groupby").toString());
        dto.setOrderBy(ImportHelper.getImportBillProp(bill, "orderby").toString());
        dto.setAsc(ImportHelper.getImportBillProp(bill, "asc").toString());

        // A blank top becomes 0. A non-blank value must pass StringUtil.checkNumber, or the row is
        // rejected.
        String top = ImportHelper.getImportBillProp(bill, "top").toString();
        if (StringUtils.isBlank(top)) {
            dto.setTop(0);
        } else {
            if (!StringUtil.checkNumber(top)) {
                throw new KDBizException(ResManager.loadKDString("“前几数据”必须是正整数。", "DataSetImportPlugin_1",
                        "fi-bcm-formplugin"));
            }
        }
        dto.setDimNum(ImportHelper.getImportBillProp(bill, "dimnum").toString());
        String membernum = ImportHelper.getImportBillProp(bill, "membernum").toString();
        // Members are stored as a JSON array string; e.g. "m1,m2" becomes ["m1","m2"].
        if (StringUtils.isNotBlank(membernum)) {
            String[] split = membernum.split(",");
            dto.setMemberNum(SerializationUtils.toJsonString(split));
        }
    }


    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        String number = ImportHelper.getImportBillProp(rowData, "dataset.number").toString();
        DynamicObject dynamicObject = recordMap.get(number);

        return Optional.ofNullable(dynamicObject);
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        return new DynamicObject[0];
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(billDataList.size());
        for (ImportBillData bill : billDataList) {
            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (!dbOld.isPresent()) {
                continue;
            }
            DynamicObject dataSet = dbOld.get();
            buildDatasetDsDym(dys, bill, dataSet, dataSet.getLong("dataset.id"), dataSet.getString("dataset.type"));
        }
        return dys.toArray(new DynamicObject[0]);
    }

    /**
     * Writes one row's detail fields onto singleDyn and appends it to dys. When singleDyn is null,
     * as on the insert path, a fresh fidm_dataset_single is created. type decides which fields are
     * written.
     */
    private void buildDatasetDsDym(List<DynamicObject> dys, ImportBillData bill, DynamicObject singleDyn, Long datasetId, String type) {
        if (Objects.isNull(singleDyn)) {
            singleDyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
        }
        singleDyn.set("dataset", datasetId);
        singleDyn.set("datasrctype", ImportHelper.getImportBillProp(bill, "datasrctype").toString());
        singleDyn.set("datasrcnumber", ImportHelper.getImportBillProp(bill, "datasrcnumber").toString());
        // The source number is looked up in bcmModelMap, either as the current bcm model
        // registered in initData or as a merge or report model found by shownumber. A
        // current-model source that is not a bcm model takes the disclosure model's id.
        Pair<Long, String> pair = bcmModelMap.get(singleDyn.getString("datasrcnumber"));
        singleDyn.set("datasrcid", Objects.isNull(pair) ? model.getLong("id") : pair.p1);
        String extendsmodelnumber = ImportHelper.getImportBillProp(bill, "extendsmodelnumber").toString();
        // extendsModel must already hold tuples for this datasrcid; validation puts them there
        // when it reads the same extension number. Without an extension number, both fields are
        // cleared and the id is set to "0".
        if (StringUtils.isNotBlank(extendsmodelnumber)) {
            List<Tuple<String, String, String>> tuples = this.extendsModel.get(singleDyn.getLong("datasrcid"));
            singleDyn.set("extendsmodelnumber", extendsmodelnumber);
            Optional<Tuple<String, String, String>> any = tuples.stream().filter(t -> Objects.equals(t.p1, extendsmodelnumber)).findAny();
            if (any.isPresent()) {
                singleDyn.set("extendsmodelid", Long.valueOf(any.get().p3));
            }
        } else {
            singleDyn.set("extendsmodelnumber", "");
            singleDyn.set("extendsmodelid", "0");
        }
        singleDyn.set("expression", ImportHelper.getImportBillProp(bill, "expression").toString());
        singleDyn.set("value", ImportHelper.getImportBillProp(bill, "value").toString());
        // Single-valued sets only get defvalue. The member, grouping, ordering, top and asc fields
        // are written for multiple-row sets only.
        if (Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), type)) {
            singleDyn.set("defvalue", ImportHelper.getImportBillProp(bill, "defvalue").toString());
            dys.add(singleDyn);
            return;
        }
        singleDyn.set("dimnum", ImportHelper.getImportBillProp(bill, "dimnum").toString());
        String membernum = ImportHelper.getImportBillProp(bill, "membernum").toString();
        if (StringUtils.isNotBlank(membernum)) {
            String[] split = membernum.split(",");
            singleDyn.set("membernum", SerializationUtils.toJsonString(split));
        }
        singleDyn.set("groupby", ImportHelper.getImportBillProp(bill, "groupby").toString());
        singleDyn.set("orderby", ImportHelper.getImportBillProp(bill, "orderby").toString());
        String top = ImportHelper.getImportBillProp(bill, "top").toString();
        // A blank top is stored as 0; any other value is parsed as an int, e.g. "5" gives 5.
        singleDyn.set("top", Integer.valueOf(StringUtils.isBlank(top) ? 0 : Integer.parseInt(top)));
        singleDyn.set("asc", ImportHelper.getImportBillProp(bill, "asc").toString());
        dys.add(singleDyn);
    }

    @Override
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        // Generates one fidm_dataset id per row up front, so each detail row can reference its
        // header through the id at the same index.
        long[] longs = DBServiceHelper.genLongIds("fidm_dataset", billDataList.size());
        List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(billDataList.size());
        List<DynamicObject> dataSetEntries = Lists.newArrayListWithExpectedSize(billDataList.size());
        for (int i = 0; i < billDataList.size(); i++) {
            ImportBillData bill = billDataList.get(i);
            String defvalue = ImportHelper.getImportBillProp(bill, "defvalue").toString();
            DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
            dataSet.set("id", longs[i]);
            dataSet.set("discmodel", model.getLong("id"));
            String type = StringUtils.isBlank(defvalue) ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType();
            dataSet.set("type", type);
            dataSet.set("number", ImportHelper.getImportBillProp(bill, "dataset.number").toString());
            dataSet.set("name", ImportHelper.getImportBillProp(bill, "dataset.name").toString());
            // New headers start with status "1", scope 1 and chapterid 0. The current user is set
            // as creator and modifier, and TimeServiceHelper.now() supplies both times.
            dataSet.set("status", "1");
            dataSet.set("creator", userId);
            dataSet.set("createtime", TimeServiceHelper.now());
            dataSet.set("modifier", userId);
            dataSet.set("modifytime", TimeServiceHelper.now());
            dataSet.set("scope", 1);
            dataSet.set("chapterid", 0);
            dataSets.add(dataSet);
            buildDatasetDsDym(dataSetEntries, bill, null, dataSet.getLong("id"), type);
        }
        // Headers are saved before the detail rows that point to them.
        SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dataSetEntries.toArray(new DynamicObject[0]));
    }
}
