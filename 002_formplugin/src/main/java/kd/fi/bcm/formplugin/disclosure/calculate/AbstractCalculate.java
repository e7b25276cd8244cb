/*
 * Turns a disclosure component's dataset result into chart-ready maps. The constructor reads the
 * dataset type and ids from the module properties, and calculate then dispatches on that type to
 * getSingleValue, getMultiRow or getMultiValue, which subclasses override. For type "2" it first
 * renames every source column to a generated name of the form newCol_N. The same renaming is
 * applied to the money keys and the filter items, and it splits "number;name" cell values before
 * getMultiRow runs. getMultiRow then relies on the shared multi* fields through getDataSet,
 * getMemberName and createXY. Afterwards the original filter dimension numbers are put back.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractCalculate {
    protected static final Log log = LogFactory.getLog(AbstractCalculate.class);

    protected Long dmModelId;
    protected JSONObject moduleProperties;
    protected Object sourceData;

    protected List<DatasetFilterItem> filterItems;

    protected String datasetType;


    /**
     * Loaded only when the dataset type is "2" and stays null otherwise; convertToNewMutiMoney
     * accepts null and yields an empty set.
     */
    protected Set<String> moneyKeys;


    protected Long datasetiId;


    /**
     * Read from the dataset's formula id, defaulting to 0L when absent.
     */
    protected Long datasetMultiId;

    /**
     * Set to true in the constructor. While true, calculate strips the name part from cell values
     * and fills multiDataNameMap.
     */
    protected Boolean isWithName;

    /**
     * The dimension part of each key is the renamed column, for example newCol_2, not the original
     * dimension number.
     */
    protected Map<String, String> multiDataNameMap = new HashMap(2);// dimNumber_membnerNumber : name


    protected List<Map<String, Object>> multiSourceData = new ArrayList(2);

    protected String multiColumnPre = "newCol_";
    /**
     * A single map is shared by the row, money-key and filter conversions, so one source column
     * gets the same new name in all three places.
     */
    protected Map<String, String> multiColumnNameMap = new HashMap(2);// oldDataSetCol:newDataSetCol

    protected Set<String> multiMoneyKeys = new HashSet(2);

    protected List<DatasetFilterItem> multiFilterItems = new ArrayList(2);

    public AbstractCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        this.dmModelId = dmModelId;
        this.sourceData = sourceData;
        this.moduleProperties = moduleProperties;
        // Missing properties fall back to "" for the type and 0L for the ids, so the switch in
        // calculate reaches default and returns null.
        this.datasetType = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "type", "");
        this.datasetiId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
        this.datasetMultiId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "formula", "id", 0L);
        if (Objects.equals("2", this.datasetType)) {
            this.moneyKeys = ReportDatasetHelper.getMoneyKeySet(dmModelId, this.datasetiId);
        }

        this.filterItems = filterItems;
        this.isWithName = true;
    }

    public Map<String, Object> calculate() {
        Map<String, Object> returnData=null;
        switch (datasetType) {
            case "1":
                returnData = this.getSingleValue();
                break;
            case "2":
                // Proceeds when sourceData is non-null and either not a List or a non-empty List;
                // a null or empty list goes to the error branch.
                if (!Objects.isNull(sourceData) && (!(sourceData instanceof List) || CollectionUtils.isEmpty((List<?>) sourceData) == false)) {

                    List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
                    // Recreated on each call so numbering restarts at newCol_1 and no names from
                    // an earlier run leak in.
                    multiColumnNameMap = new HashMap(2);
                    // The original dimension numbers are captured here because
                    // convertToNewMutiFilterItems overwrites them on the same DatasetFilterItem
                    // objects.
                    List<String> sourceDimensions = new ArrayList<>(2);
                    if (filterItems != null) {
                        filterItems.forEach(f -> sourceDimensions.add(f.getDimensionNumber()));
                    }
                    // Order matters: columns seen in the rows are numbered first, and money keys
                    // or filter dimensions not present in any row get the numbers after them.
                    multiSourceData = this.convertToNewMutiList(list, multiColumnNameMap);
                    multiMoneyKeys = this.convertToNewMutiMoney(moneyKeys, multiColumnNameMap);
                    multiFilterItems = this.convertToNewMutiFilterItems(filterItems, multiColumnNameMap);


                    if (isWithName) {
                        // Also rewrites the cell values of multiSourceData in place, dropping
                        // everything after the first ";".
                        multiDataNameMap = getSourceDataName(multiSourceData, multiMoneyKeys);
                    }
                    // The finally block restores the caller's filter items even if getMultiRow
                    // throws.
                    try {
                        returnData = getMultiRow();
                    } finally {
                        restoreFilterDimensions(sourceDimensions);
                    }
                    if (returnData != null) {
                        sortReturnData(returnData);
                    }
                    break;
                } else {
                    // An empty result returns a map holding only errorMsg, without calling
                    // getMultiRow or sortReturnData.
                    String errorMsg = ResManager.loadKDString("所选数据集取数结果为空。", "FidmCalculate_8", "fi-bcm-formplugin");
                    log.error(errorMsg + ":" + sourceData);
                    returnData = new HashMap<>();
                    returnData.put("errorMsg", errorMsg);
                    return returnData;
                }
            case "3":
                returnData = this.getMultiValue();
                break;
            default:
                break;
        }
        return returnData;
    }

    /**
     * Restores by position, so it depends on filterItems keeping the same order and size as when
     * the numbers were captured.
     */
    private void restoreFilterDimensions(List<String> sourceDimensions) {
        for (int i = 0; i < sourceDimensions.size(); i++) {
            filterItems.get(i).setDimensionNumber(sourceDimensions.get(i));
        }
    }

    /**
     * Default hooks return an immutable empty map; subclasses supply the actual results.
     */
    protected Map<String, Object> getSingleValue() {
        return Collections.emptyMap();
    }

    protected Map<String, Object> getMultiRow() {
        return Collections.emptyMap();
    }

    protected Map<String, Object> getMultiValue() {
        return Collections.emptyMap();
    }

    /**
     * Numbering continues from nameMap.size() + 1. For example, with an empty map and rows {a,b}
     * then {b,c}, the result is a→newCol_1, b→newCol_2, c→newCol_3, though the order within a row
     * follows HashMap iteration. Each row is copied into a new map under the new keys.
     */
    private List<Map<String, Object>> convertToNewMutiList(List<Map<String, Object>> source, Map<String, String> nameMap) {
        List<Map<String, Object>> result = new ArrayList(2);
        int index = nameMap.size() + 1;
        for (Map<String, Object> item : source) {
            Map<String, Object> newItem = new HashMap(2);
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                if (!nameMap.containsKey(entry.getKey())) {
                    nameMap.put(entry.getKey(), multiColumnPre + index);
                    index++;
                }
                newItem.put(nameMap.get(entry.getKey()), entry.getValue());

            }
            result.add(newItem);
        }

        return result;
    }

    /**
     * Continuing the example above, a money key "m" not seen in the rows becomes newCol_4, while a
     * key already mapped reuses its existing name.
     */
    private Set<String> convertToNewMutiMoney(Set<String> source, Map<String, String> nameMap) {
        Set<String> realMoneyKeys = new HashSet(2);
        if (source != null) {
            int index = nameMap.size() + 1;
            for (String item : source) {
                if (!nameMap.containsKey(item)) {
                    nameMap.put(item, this.multiColumnPre + index);
                    index++;
                }
                realMoneyKeys.add(nameMap.get(item));
            }
        }

        return realMoneyKeys;
    }

    /**
     * Renames each item's dimension number in place and returns the same objects in a new list.
     */
    private List<DatasetFilterItem> convertToNewMutiFilterItems(List<DatasetFilterItem> source, Map<String, String> nameMap) {
        List<DatasetFilterItem> result = new ArrayList(2);
        if (source != null) {
            int index = nameMap.size() + 1;
            for (DatasetFilterItem item : source) {
                if (!nameMap.containsKey(item.getDimensionNumber())) {
                    nameMap.put(item.getDimensionNumber(), multiColumnPre + index);
                    index++;
                }
                item.setDimensionNumber(nameMap.get(item.getDimensionNumber()));
                result.add(item);
            }


        }

        return result;
    }

    /**
     * Lets subclasses translate a configured column name into its generated name; an empty name or
     * an unmapped name is returned unchanged.
     */
    protected String getDataSetColumnName(String name) {
        if (StringUtils.isEmpty(name)) {
            return name;
        }
        if (multiColumnNameMap.containsKey(name)) {
            return multiColumnNameMap.get(name);
        } else {
            return name;
        }
    }

    /**
     * Each non-null cell is split on ";" and the first part is kept as the cell value. For
     * example, "1001;Cash" under newCol_1 becomes "1001" and adds newCol_1_1001 → Cash. A value
     * without ";" maps to "". Money columns are trimmed too but never enter the name map.
     */
    private Map<String, String> getSourceDataName(List<Map<String, Object>> newSource, Set<String> newMoneyKeys) {

        Map<String, String> result = new HashMap<>(2);
        if (CollectionUtils.isEmpty(newSource)) {
            return result;
        }

        String[] value;
        for (Map<String, Object> e : newSource) {
            for (Map.Entry<String, Object> entry : e.entrySet()
            ) {
                String key = entry.getKey();
                Object valueObj = entry.getValue();
                if (Objects.isNull(valueObj)) {
                    continue;
                }
                if (valueObj instanceof String) {
                    value = ((String) valueObj).split(";");
                } else {
                    value = valueObj.toString().split(";");
                }
                String name = (value.length > 1) ? value[1] : "";
                e.put(key, value[0]);
                if (!newMoneyKeys.contains(key)) {
                    result.put(key + "_" + value[0], name);
                }
            }
        }
        return result;
    }

    protected String getMemberName(Row row, String dimensionNumber) {
        return this.getMemberName(row.getString(dimensionNumber), dimensionNumber);
    }

    /**
     * Returns null when no name was recorded, for instance when isWithName was false or the column
     * is a money key.
     */
    protected String getMemberName(String memberNumber, String dimensionNumber) {
        return this.multiDataNameMap.get(dimensionNumber + "_" + memberNumber);
    }

    /**
     * Reports true and puts errorMsg into returnData when the dataset has no fields at all or when
     * any non-empty requested field is missing; it stops at the first missing field.
     */
    protected boolean fieldNull(Map<String, Object> returnData, DataSet dataSet, String... fields) {
        String errorMsg = ResManager.loadKDString("所选数据集度量列发生变化，请重新选择数据集。", "FidmCalculate_7", "fi-bcm-formplugin");
        if (dataSet.getRowMeta().getFieldCount() == 0) {
            log.error(errorMsg + ": rowmeta_fields[{},{},{}...] is null, oneline=" + getOneline(), fields);
            returnData.put("errorMsg", errorMsg);
            return true;
        }

        boolean result = false;
        for (String field : fields) {
            if (!StringUtils.isEmpty(field) && dataSet.getRowMeta().getField(field, false) == null) {
                log.error(errorMsg + ": rowmeta_field[{}] is null, rowmeta={}, oneline={}", field, dataSet.getRowMeta().getFields(), getOneline());
                returnData.put("errorMsg", errorMsg);
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Used only in log messages, to show the first raw source row.
     */
    private Map<String, Object> getOneline() {
        List source = (List) this.sourceData;
        return CollectionUtils.isNotEmpty(source) ? (Map) source.get(0) : null;
    }

    /**
     * Each money column of every row is replaced by a BigDecimal, with null becoming 0, so the
     * dataset built from these rows gets numeric measures. This mutates multiSourceData before the
     * filter items are applied.
     */
    protected DataSet getDataSet() {

        Object d;
        BigDecimal val;
        for (Map<String, Object> item : multiSourceData) {
            for (String valeCol : multiMoneyKeys) {
                val = new BigDecimal(0);
                d = item.get(valeCol);
                if (Objects.nonNull(d)) {
                    val = TypeUtils.convertValueToDecimal(d.toString());
                }
                item.put(valeCol, val);
            }
        }
        DataSet dataSet = CalculateHelper.createAlgoDataSet(multiSourceData, multiMoneyKeys);
        dataSet = CalculateHelper.whereByFilter(dataSet, multiFilterItems, multiMoneyKeys);

        return dataSet;
    }

    /**
     * Hook called by calculate on a non-null multi-row result; the base does nothing.
     */
    protected void sortReturnData(Map data) {
    }

    /**
     * An empty yAxisNumber yields an empty list. Without a legend, xAxisList is cleared and
     * refilled with member names in grouping order, and one unnamed series carries the sums. With
     * a legend, xAxisList must already hold the names. Each legend name gets one series,
     * zero-filled to xAxisList's length and written at the x name's position. For example,
     * xAxisList [A,B] and groups (A,L1,5),(B,L1,7),(A,L2,3) give L1 [5,7] and L2 [3,0].
     */
    protected List<Map<String, Object>> createXY(List<String> xAxisList, DataSet dataSet, String typeName, String xAxisNumber, String yAxisNumber, String legendNumber, int yAxisIndex) {

        List<Map<String, Object>> seriesList = new ArrayList(10);

        if (StringUtil.isEmptyString(yAxisNumber)) {
            return seriesList;
        }
        if (StringUtil.isEmptyString(legendNumber)) {
            List<BigDecimal> data = new ArrayList(2);

            xAxisList.clear();
            dataSet.groupBy(new String[]{xAxisNumber}).sum(yAxisNumber).finish().forEach(e -> {
                xAxisList.add(getMemberName(e, xAxisNumber));
                data.add(TypeUtils.convertValueToDecimal(e.getString(yAxisNumber)));
            });

            Map<String, Object> series = new HashMap();
            series.put(DisclosureConstants.ECHARTS_NAME_NAME, "");
            series.put(DisclosureConstants.ECHARTS_TYPE_NAME, typeName);
            series.put(DisclosureConstants.ECHARTS_DATA_NAME, data);
            // yAxisIndex is added only for a secondary axis; index 0 is left implicit.
            if (yAxisIndex > 0) {
                series.put("yAxisIndex", yAxisIndex);
            }
            seriesList.add(series);
        } else {
            dataSet.groupBy(new String[]{xAxisNumber, legendNumber}).sum(yAxisNumber).finish().forEach(e -> {

                String legendName = getMemberName(e, legendNumber);
                String xAxisName = getMemberName(e, xAxisNumber);

                // Series are matched by their display name, so two legend members sharing a name
                // write into one series.
                Map<String, Object> findSeries = seriesList.stream().filter(x -> Objects.equals(x.get(DisclosureConstants.ECHARTS_NAME_NAME), legendName)).findAny().orElse(null);

                if (Objects.nonNull(findSeries)) {
                    List<BigDecimal> valList = (List) findSeries.get(DisclosureConstants.ECHARTS_DATA_NAME);
                    valList.set(xAxisList.indexOf(xAxisName), TypeUtils.convertValueToDecimal(e.getString(yAxisNumber)));
                } else {
                    List<BigDecimal> valList = new ArrayList(xAxisList.size());
                    xAxisList.forEach(v -> valList.add(new BigDecimal(0)));
                    valList.set(xAxisList.indexOf(xAxisName), TypeUtils.convertValueToDecimal(e.getString(yAxisNumber)));

                    Map<String, Object> series = new HashMap();
                    series.put(DisclosureConstants.ECHARTS_NAME_NAME, legendName);
                    series.put(DisclosureConstants.ECHARTS_TYPE_NAME, typeName);
                    series.put(DisclosureConstants.ECHARTS_DATA_NAME, valList);
                    if (yAxisIndex > 0) {
                        series.put("yAxisIndex", yAxisIndex);
                    }
                    seriesList.add(series);
                }

            });
        }

        return seriesList;
    }

    /**
     * Only records the message in returnData; nothing is thrown, so callers must check errorMsg
     * themselves.
     */
    protected void throwMustTips(Map<String, Object> returnData) {
        String errorMsg = ResManager.loadKDString("请检查组件属性的布局面板中必填项！", "FidmCalculate_10", "fi-bcm-formplugin");
        returnData.put("errorMsg", errorMsg);
    }

    /**
     * Records the empty-result message in returnData the same way, without throwing.
     */
    protected void throwEmptyDataTips(Map<String, Object> returnData) {
        String errorMsg = ResManager.loadKDString("组件数据计算结果数据为空！", "FidmCalculate_11", "fi-bcm-formplugin");
        returnData.put("errorMsg", errorMsg);
    }
}
