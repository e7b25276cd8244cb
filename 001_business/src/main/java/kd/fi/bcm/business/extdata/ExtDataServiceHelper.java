/*
 * Static entry point for reading, writing and checking extension data. Reads go to
 * ExtDataQueryService or to an EDResultSet filled from rows or query parameters. Save, delete and
 * overwrite calls first pass through checkDataLocked; only when that returns false do they reach
 * ExtDataSaveService. The many isExist… methods answer "is this model, field or group in use" with
 * exists-queries over the extension data and reference tables. getmemberRateMap builds
 * per-organization conversion rates for numeric columns. The only shared state is a per-thread
 * cache of extension-model ids filled by checkDataLocked.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Every member is static and the class declares no fields; the ThreadCache entry written in
 * checkDataLocked is the only state that survives between calls on a thread.
 */
public class ExtDataServiceHelper {

    /**
     * 获取指定扩展模型下的维度和指标组合数据
     * @param edCommandInfo 查询参数
     * @return DataSet
     */
    public static DataSet queryDataset(EdQueryComInfo edCommandInfo){
        // A new query service is created for every call, so no service instance is shared between
        // callers.
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        return extDataQueryService.queryDataset(edCommandInfo);
    }

    /**
     * 填充扩展数据对象
     * @param rows
     * @param edCommandInfo 查询参数
     * @return EDResultSet 扩展数据对象
     */
    public static EDResultSet fillRows(List<Row> rows, EdQueryComInfo edCommandInfo) {
        // Unlike queryData, this fills the result set from rows the caller already holds;
        // queryData uses the populate overload that takes only the query parameters.
        EDResultSet re = new EDResultSet();
        re.populate(rows, edCommandInfo);
        return re;
    }

    /**
     * 查询扩展模型下的维度和指标组合数据
     * @param edCommandInfo 查询参数
     * @return EDResultSet 扩展数据对象
     */
    public static EDResultSet queryData(EdQueryComInfo edCommandInfo){
        EDResultSet re = new EDResultSet();
        re.populate(edCommandInfo);
        return re;
    }

    /**
     * 保存扩展数据
     * @param saveComInfo 扩展指标保存参数
     * @return long[]
     */
    public static long[] saveData(EDSaveComInfo saveComInfo){
        // The lock check comes first: a locked combination returns an empty id array, with no save
        // and no exception.
        boolean isLock = checkDataLocked(saveComInfo);
        if(!isLock){
            ExtDataSaveService extDataSaveService = new ExtDataSaveService();
            // The uniqueness check runs after the lock gate and before saveData, so it happens
            // ahead of any write.
            ExtDataCheckHelper.uniquecheck(saveComInfo);
            return extDataSaveService.saveData(saveComInfo);
        }
        return new long[0];
    }

    /**
     * 根据条件删除数据
     * @param saveComInfo 删除条件组合
     * @return affect 受影响条数
     */
    public static int deleteDataBySaveInfo(EDSaveComInfo saveComInfo){
        // A locked combination returns 0, the same value as a delete that matched nothing.
        boolean isLock = checkDataLocked(saveComInfo);
        if(!isLock){
            ExtDataSaveService extDataSaveService = new ExtDataSaveService();
            return extDataSaveService.deleteDataBySaveInfo(saveComInfo);
        }
        return 0;
    }

    /**
     * 根据条件删除数据
     * @param saveComInfo 删除条件组合
     * @return affect 受影响条数
     */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds,EDSaveComInfo saveComInfo){
        // The delete is narrowed to the given primary keys, but the lock is still judged from
        // saveComInfo's fixed dimensions, not from the rows behind pkIds.
        boolean isLock = checkDataLocked(saveComInfo);
        if(!isLock){
            ExtDataSaveService extDataSaveService = new ExtDataSaveService();
            return extDataSaveService.deleteDataBySaveInfo(pkIds,saveComInfo);
        }
        return 0;
    }

    /**
     * 判断扩展模型被多维模型引用 / 已经在使用
     * @param modelNum
     * @param extModelNums
     * @return Boolean
     */
    public static Boolean isExtModelExistData(String modelNum, List<String> extModelNums) {
        // One filter, model number equal and datamodel in the list, is checked against both data
        // tables; the || short-circuits, so the second table is only queried when the first has no
        // match.
        QFBuilder qb = new QFBuilder("modelnumber", "=", modelNum)
                .add("datamodel", "in", extModelNums);
        return QueryServiceHelper.exists("bcm_extenddata", qb.toArray()) || QueryServiceHelper.exists("bcm_extenddata_bus", qb.toArray());
    }

    /**
     * 判断扩展模型被引用/已经在使用
     * @param modelid
     * @param extModelIds
     * @return Boolean
     */
    public static Boolean isExtModelUsed(long modelid, List<Long> extModelIds) {
        // The reference table is matched on model and extension model, but the paper template
        // filter has no model condition, so a template pointing at the extension model counts as
        // use whatever its model.
        QFBuilder qb = new QFBuilder("model", "=", modelid)
                .add("extmodel", "in", extModelIds);
        QFBuilder qf = new QFBuilder("extdimid", "in", extModelIds);
        return QueryServiceHelper.exists("bcm_extmodelref", qb.toArray())||
                QueryServiceHelper.exists("bcm_papertemplate",qf.toArray());
    }

    /**
     * 根据扩展指标维度判断维度是否被多维模型引用/已经在使用
     * @param modelNum
     * @param extFieldMemIds
     * @return
     */
    public static Boolean isExistDataOfExtMem(String modelNum, List<Long> extFieldMemIds) {
        // Two lookups: field member ids give extension model ids through bcm_extmodelfield, those
        // ids give model numbers through bcm_extendsmodel, and the numbers go to
        // isExtModelExistData. Empty intermediate lists are passed on unchanged into the "in"
        // filters.
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        DynamicObjectCollection dynamicObject =
                QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        List<Long> fieldmapped = dynamicObject.stream().map(x -> x.getLong("extmodelid")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", fieldmapped);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_extendsmodel", "number", new QFilter[]{qf});
        List<String> number = dys.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        return ExtDataServiceHelper.isExtModelExistData(modelNum, number);
    }

    /**
     * 根据指定模型/扩展模型/维度判断是否被引用
     * @param modelNumber
     * @param extendsModelNumber
     * @param extFieldMemIds
     * @return
     */
    public static Boolean isExistDataOfExtMemSpecific(String modelNumber, String extendsModelNumber, List<Long> extFieldMemIds, String grouptype) {
        QFBuilder qb = new QFBuilder("id", "in", extFieldMemIds);
        DynamicObjectCollection extFields = QueryServiceHelper.query("bcm_structofextend", "fieldmapped,grouptype", qb.toArray());
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("datamodel","=", extendsModelNumber);
        // The mapped column's prefix decides what "has a value" means: text columns must be
        // non-empty, numeric columns non-zero, date columns not null. For example, a field mapped
        // to numext3 becomes the filter numext3 != 0.
        for (DynamicObject extField : extFields) {
            String fieldmapped = extField.getString("fieldmapped");
            QFilter qFilter = null;
            if (fieldmapped.startsWith("textext")) {
                qFilter = new QFilter(fieldmapped, "!=", "");
            } else if (fieldmapped.startsWith("numext")) {
                qFilter = new QFilter(fieldmapped, "!=", 0);
            } else if (fieldmapped.startsWith("dateext")) {
                qFilter = new QFilter(fieldmapped, "is not null", null);
            }

            // The table is chosen from the grouptype argument, not from the grouptype column read
            // above: "1" checks bcm_extenddata, any other value bcm_extenddata_bus. The first
            // field with data ends the loop with true.
            if("1".equals(grouptype)){
                if(QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf, nQf, qFilter})){
                    return true;
                }
            }else{
                if(QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf, nQf, qFilter})){
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Same check for original dimension fields. Each dimension number is first turned into the
     * data table column that stores it.
     */
    public static boolean isExistDataOfDimMemSpecific(String modelNumber, String extendsModelNumber, List<String> oriDimFieldNums, String grouptype) {
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("datamodel","=", extendsModelNumber);
        for(String oriDimFieldNum: oriDimFieldNums){
            QFilter qFilter;
            // User-defined dimensions get their column name from bcm_dimension's fieldmapped for
            // this model and number. Other dimensions use the lowercased number itself as the
            // column.
            if("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(oriDimFieldNum))){
                // The model is looked up inside the loop, once for each user-defined dimension in
                // the list.
                DynamicObject model = ModelUtil.getModel(modelNumber);
                QFilter modelQf = new QFilter("model", "=", model.getLong("id"));
                QFilter numberQf = new QFilter("number", "=", oriDimFieldNum);
                DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "fieldmapped", new QFilter[]{modelQf,numberQf});
                qFilter = new QFilter(dim.getString("fieldmapped"), "!=", "");
            }else{
                qFilter = new QFilter(oriDimFieldNum.toLowerCase(), "!=", "");
            }

            if("1".equals(grouptype)){
                if(QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf, nQf, qFilter})){
                    return true;
                }
            }else{
                if(QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf, nQf, qFilter})){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断多维模型是否引用了扩展模型数据
     * @param modelId
     * @param extFieldMemIds
     * @return
     */
    public static Boolean isExistReportQuoteOfExtMem(Long modelId, List<Long> extFieldMemIds) {
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        DynamicObjectCollection dynamicObject =
                QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        // A null or empty lookup result returns false without calling isExtModelUsed.
        // isExistDataOfExtMem has no such guard.
        if (dynamicObject != null && dynamicObject.size() > 0) {
            List<Long> extmodelid = dynamicObject.stream().map(x -> x.getLong("extmodelid")).collect(Collectors.toList());
            return ExtDataServiceHelper.isExtModelUsed(modelId, extmodelid);
        }
        return false;
    }

    /**
     * 按组织计算各数值列的折算汇率
     *
     * @param param
     * @return
     */
    public static Map<String, Map<String, BigDecimal>> getmemberRateMap(ConvertExtParam param) {
        // The result maps organization number to a map from numeric column key to the rate to
        // apply to that column.
        HashMap<String, String> orgCurrencyMap = param.getOrgCurrencyMap();
        Map<String, Map<String, BigDecimal>> orgMemberRateMap = new HashMap<>(orgCurrencyMap.size());
        StringBuilder errorMsg = new StringBuilder();
        // BaseData is built once from the model id (p1), scene, year and period and is reused for
        // every organization; only the org node and source currency change per iteration.
        BaseData baseData = new BaseData(param.getModel().p1, param.getScene(), param.getFy(), param.getPeriod());
        for (Map.Entry<String, String> org : orgCurrencyMap.entrySet()) {
            String originCurrency = org.getValue();
            String orgNumber = org.getKey();
            try {
                IDNumberTreeNode orgNode =
                        MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(param.getModel().p1), orgNumber);
                // Organizations whose number is not found are skipped without error and get no
                // entry in the result.
                if (IDNumberTreeNode.NotFoundTreeNode != orgNode) {
                    RateModel rate = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(orgNode), originCurrency,
                            param.getTargetCurrency());
                    Map<String, String> numericcols = param.getNumericcols();
                    Map<String, BigDecimal> memberRateMap = new HashMap<>(numericcols.size());
                    // Only column codes "1" and "2" receive a rate; empty or other codes are
                    // skipped, so those columns have no key in the inner map.
                    Set<String> ratestr = Sets.newHashSet("1", "2");
                    for (Map.Entry<String, String> member : numericcols.entrySet()) {

                        if (StringUtils.isEmpty(member.getValue()) || !ratestr.contains(member.getValue())) {
                            continue;

                        }
                        switch (member.getValue()) {
                            case "1":
                                BigDecimal periodendRate = rate.getPeriodendRate();
                                // A zero period-end rate is kept as zero, which avoids dividing by
                                // zero. A multiply-type rate is used as is; otherwise it is
                                // inverted to 15 decimal places, half-up. Example: rate 4, not
                                // multiply, gives 1/4 = 0.250000000000000.
                                BigDecimal myrate =
                                        BigDecimal.ZERO.compareTo(periodendRate) == 0 ? periodendRate
                                                : rate.isMultiply() ? periodendRate
                                                : BigDecimal.ONE.divide(periodendRate, 15, BigDecimal.ROUND_HALF_UP);
                                memberRateMap.put(member.getKey(), myrate);
                                break;
                            case "2":
                                // Code "2" applies the same zero, multiply and inversion rules to
                                // the average rate.
                                BigDecimal averageRate = rate.getAverageRate();
                                myrate =
                                        BigDecimal.ZERO.compareTo(averageRate) == 0 ? averageRate
                                                : rate.isMultiply() ? averageRate
                                                : BigDecimal.ONE.divide(averageRate, 15, BigDecimal.ROUND_HALF_UP);
                                memberRateMap.put(member.getKey(), myrate);
                                break;
                            default:
                                break;
                        }

                    }
                    orgMemberRateMap.put(org.getKey(), memberRateMap);
                }
            } catch (Exception e) {
                // Any exception for one organization is caught and turned into a localized message
                // carrying the org number and the exception text.
                errorMsg.append(String.format(ResManager.loadKDString("组织 %1$s 拓展维折算： %2$s \n", "ExtDataServiceHelper_0", "fi-bcm-business", new Object[0]), orgNumber, e.getMessage()));
            }

            // This check sits inside the loop, so the first organization that fails throws
            // straight after its own iteration; later organizations are never processed and no
            // partial map is returned.
            if (StringUtils.isNotEmpty(errorMsg.toString())) {
                throw new KDBizException(errorMsg.toString());
            }
        }
        return orgMemberRateMap;
    }


    /**
     * 将对象转换为 BigDecimal,无法转换时返回 null
     *
     * @param value
     * @return
     */
    public static BigDecimal getBigDecimal(Object value) {
        // null input, non-numeric strings and types that are neither String nor Number all come
        // back as null rather than throwing.
        BigDecimal val = null;
        if (value == null) {
            return val;
        }

        try {
            if (value instanceof BigDecimal) {
                val = (BigDecimal) value;
            } else if (value instanceof String) {
                // Text such as "abc" makes the constructor throw NumberFormatException, which the
                // catch below turns into null.
                val = new BigDecimal((String) value);
            } else if (value instanceof BigInteger) {
                val = new BigDecimal(String.valueOf(value));
            } else if (value instanceof Number) {
                // Going through String.valueOf keeps a double 0.1 as exactly 0.1 instead of its
                // binary expansion. A Boolean or other non-Number type matches no branch and
                // returns null.
                val = new BigDecimal(String.valueOf(value));
            }
        } catch (Exception e) {
            return null;
        }
        return val;
    }

    /**
     * Builds numbered column names from 1 to num, e.g. ("numext", 3) gives [numext1, numext2,
     * numext3]. num 0 returns an empty list; a negative num also yields an empty list because the
     * loop never runs.
     */
    public static List<String> getSQLFieldArray(String prefix, int num) {
        List<String> res = new ArrayList<String>(32);
        if (num == 0) {
            return new ArrayList<String>();
        }
        for (int i = 1; i <= num; i++) {
            res.add(prefix + "" + i);
        }
        return res;
    }

    /**
     * 是否存在模型引用了该数据组
     *
     * @param extGroupId
     * @return
     */
    public static Boolean isExistModelOfExtGroup(Long extGroupId) {
        // True as soon as any extension model row has its extendsgroup matching the given group
        // id.
        QFilter qf = new QFilter("extendsgroup", "in", extGroupId);
        if (QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[]{qf})) {
            return true;
        }
        return false;
    }

    /**
     * 是否存在扩展模型被人【抓取字段】引用
     * @param extFieldMemIds
     * @return
     */
    public static boolean isExistQuoteOfExtModel(List<Long> extFieldMemIds) {
        // Any bcm_extmodelfield row whose extfield is in the list counts as a reference, with no
        // model condition.
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        return QueryServiceHelper.exists("bcm_extmodelfield", new QFilter[]{qb});
    }


    /**
     * 指定模型/数据组/维度下 是否存在数据
     * @param modelNumber
     * @param extFieldMemIds
     * @return
     */
    public static boolean isExistDataOfExt(String modelNumber, List<Long> extFieldMemIds, DynamicObject group) {
        // Unlike isExistDataOfExtMem, rows here are filtered by the group's number, and the table
        // comes from the group object's own grouptype.
        QFBuilder qb = new QFBuilder("id", "in", extFieldMemIds);
        DynamicObjectCollection extFields = QueryServiceHelper.query("bcm_structofextend", "fieldmapped,grouptype", qb.toArray());
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("extendsgroup","=", group.getString("number"));
        for (DynamicObject extField : extFields) {
            String fieldmapped = extField.getString("fieldmapped");
            QFilter qFilter = null;
            if (fieldmapped.startsWith("textext")) {
                qFilter = new QFilter(fieldmapped, "!=", "");
            } else if (fieldmapped.startsWith("numext")) {
                qFilter = new QFilter(fieldmapped, "!=", 0);
            } else if (fieldmapped.startsWith("dateext")) {
                qFilter = new QFilter(fieldmapped, "is not null", null);
            } else {
                // A field with an unknown column prefix gets a filter that is always false (1 =
                // 2), so it never counts as having data.
                qFilter = new QFilter("1","=",2);
            }

            // Only grouptype "1" or "2" runs a query; any other value checks nothing, and the
            // method ends with false.
            if("1".equals(group.getString("grouptype"))){
                if(QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf, nQf, qFilter})){
                    return true;
                }
            }else if("2".equals(group.getString("grouptype"))){
                if(QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf, nQf, qFilter})){
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Checks the investment data table; the requested field numbers are matched against its
     * account column.
     */
    public static boolean isExistDataOfInvestExtMem(String modelNumber, String extModelNumber, List<String> extFieldNums){
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);

        // The extension model condition is added only for a non-empty number; otherwise every
        // extension model of this model is searched.
        if(StringUtils.isNotEmpty(extModelNumber)){
            qf.and("datamodel", "=", extModelNumber);
        }

        qf.and("account", "in", extFieldNums);

        return QueryServiceHelper.exists("bcm_extenddata_inv", qf.toArray());
    }

    public static boolean isExistDataOfInvestExtModel(String modelNumber, List<String> extModelNumbers){
        // A null or empty list returns false without querying.
        if(extModelNumbers == null || extModelNumbers.size() == 0){
            return false;
        }
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        qf.and("datamodel", "in", extModelNumbers);

        return QueryServiceHelper.exists("bcm_extenddata_inv", qf.toArray());
    }

    /**
     * 查询指定模型/数据组下该字段有值的数据
     * @param modelNumber
     * @param fieldmapped
     * @return
     */
    public static DynamicObject[] queryDataOfMem(String modelNumber, String fieldmapped, DynamicObject group,String newFieldMapped) {
        // Loads full entities holding id, the current column and newFieldMapped for rows where the
        // current column has a value, using the same prefix rules as above.
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("extendsgroup","=", group.getString("number"));
        QFilter qFilter = null;
        if (fieldmapped.startsWith("textext")) {
            qFilter = new QFilter(fieldmapped, "!=", "");
        } else if (fieldmapped.startsWith("numext")) {
            qFilter = new QFilter(fieldmapped, "!=", 0);
        } else if (fieldmapped.startsWith("dateext")) {
            qFilter = new QFilter(fieldmapped, "is not null", null);
        }
        String selected = "id,"+ fieldmapped+","+ newFieldMapped;
        // Group type "1" loads from bcm_extenddata; any other value loads from bcm_extenddata_bus.
        if("1".equals(group.getString("grouptype"))){
            return BusinessDataServiceHelper.load("bcm_extenddata", selected, new QFilter[]{mQf, nQf, qFilter});
        }
        return BusinessDataServiceHelper.load("bcm_extenddata_bus", selected, new QFilter[]{mQf, nQf, qFilter});
    }

    /**
     * 数据未锁定时覆盖保存扩展数据
     * @param outline
     * @param delParms
     * @param saveCommand
     */
    public static void overwrite(IOutline outline, Pair<List<Long>,SaveCommand> delParms, SaveCommand saveCommand) {
        // When the data is locked the overwrite is skipped without any signal to the caller.
        boolean isLock = checkDataLocked(saveCommand);
        if(!isLock){
            ExtDataSaveService extDataSaveService = new ExtDataSaveService();
            extDataSaveService.overwrite(outline,delParms,saveCommand);
        }
    }

    public static boolean checkDataLocked(EDSaveComInfo edSaveComInfo){
        String modelNum = edSaveComInfo.getModelNum();
        // The extension model id is cached per thread under "modelNum|datamodel", e.g. "M1|E1", so
        // the query runs once per key per thread. A missing model is cached as 0L. The key uses
        // the model number while the query filters on the model id.
        Long extModelId = (Long)ThreadCache.get(modelNum+"|"+edSaveComInfo.getDatamodel(),()->{
            QFBuilder qfBuilder = new QFBuilder("model.id", "=", edSaveComInfo.getModelId());
            qfBuilder.add("number", "=", edSaveComInfo.getDatamodel());
            DynamicObjectCollection objs = QueryServiceHelper.query("bcm_extendsmodel", "id", qfBuilder.toArray());
            return objs.isEmpty() ? 0L : objs.get(0).getLong("id");
        });
        // Without a matching extension model there is nothing to lock, so the data counts as
        // unlocked.
        if(extModelId == 0L ){
            return false;
        }
        Map<String, String> fixedDimension = edSaveComInfo.getfixedDimension();
        String entityNum = fixedDimension.get(DimTypesEnum.ENTITY.getNumber());
        String scenarioNum = fixedDimension.get(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = fixedDimension.get(DimTypesEnum.YEAR.getNumber());
        String periodNum = fixedDimension.get(DimTypesEnum.PERIOD.getNumber());
        String currencyNum = fixedDimension.get(DimTypesEnum.CURRENCY.getNumber());
        String processNum = fixedDimension.get(DimTypesEnum.PROCESS.getNumber());
        // All six fixed dimensions must be present; if any is empty, the data is treated as
        // unlocked and writes go ahead.
        if(StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(scenarioNum) || StringUtils.isEmpty(yearNum)
                || StringUtils.isEmpty(periodNum) || StringUtils.isEmpty(currencyNum) || StringUtils.isEmpty(processNum)){
            return false;
        }
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entityNum);
        // For related-process members, the lock is checked on the parent organization rather than
        // the given one.
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {// 关联流程取上级组织
            entityNode = entityNode.getParent();
        }
        IDNumberTreeNode scenarioNode = MemberReader.findScenaMemberByNum(modelNum, scenarioNum);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currencyNum);
        // The member numbers are resolved to ids above, and the lock service decides for that
        // exact combination.
        boolean isLock = ExtDataLockServiceHelper.isLocked(edSaveComInfo.getModelId(), extModelId,
                entityNode.getId(),scenarioNode.getId(),yearNode.getId(),periodNode.getId(),currencyNode.getId());
        return isLock;
    }
}
