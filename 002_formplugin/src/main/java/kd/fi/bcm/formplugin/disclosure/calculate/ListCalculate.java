/*
 * Builds the row data for a list component and orders those rows by the table's column sort
 * settings. getMultiRow turns the configured measure and dimension members into dataset column
 * names. It groups the dataset by the dimension columns once per measure and merges the sums into
 * one row per distinct dimension combination, keyed by the configured member names. sortReturnData
 * reads each table column's sort setting in priority order and chains one comparator per column,
 * using name, money or custom ordering. It then sorts the list in place.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DisclosureSortEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 列表组件数据计算
 */
public class ListCalculate extends AbstractCalculate {
    /**
     * Separator appended after every dimension value when building a row key, so two dimensions
     * with values x and y give the key "x_y_".
     */
    protected String keyAndString = "_";

    public ListCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    /**
     * Returns a map whose "list" entry holds one map per distinct dimension combination, keyed by
     * configured member names, with each measure's sum as a BigDecimal.
     */
    @Override
    public Map<String, Object> getMultiRow() {
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        Map<String, Object> returnData = new HashMap<>(2);
        List<Map<String, Object>> list = new ArrayList<>(2);
        returnData.put("list", list);
        // 1. y
        Map<String, String> columnConvertMap = new HashMap<>(2);
        // columnConvertMap maps each resolved dataset column back to its configured member name,
        // so output rows carry the configured names. newSumColumns holds the dataset column names
        // at the same positions as sourceSumColumns.
        List<String> sourceSumColumns = new ArrayList<>(2);
        List<String> newSumColumns = new ArrayList<>(2);
        if (specialMap.get("y") != null) {
            String[] yArr = (String[])specialMap.get("y");
            for (String tempMember : yArr) {
                String newName = getDataSetColumnName(tempMember);
                // Members that resolve to no column are dropped, and a member repeated in "y" is
                // added only once.
                if (!StringUtil.isEmptyString(newName) && !sourceSumColumns.contains(tempMember)) {
                    sourceSumColumns.add(tempMember);
                    newSumColumns.add(newName);
                    columnConvertMap.put(newName, tempMember);
                }
            }
        }

        // 2. x轴
        String[] dimensionMember = (String[])specialMap.get("fields");
        List<String> newfields = new ArrayList<>(2);
        // 2.1维度前缀处理
        for (String tempMember : dimensionMember) {
            String newName = getDataSetColumnName(tempMember);
            // A dimension member that is also configured as a measure is not used for grouping, so
            // it stays only a summed column.
            if (!StringUtil.isEmptyString(newName) && !sourceSumColumns.contains(tempMember)) {
                newfields.add(newName);
                columnConvertMap.put(newName, tempMember);
            }
        }
        // 3. data
        DataSet dataSet = getDataSet();
        // The dataset is closed in the finally block, on early return and on failure as well.
        try {
            // 3.0 判断维度及度量字段是否有空的
            if (fieldNull(returnData, dataSet, newSumColumns.toArray(new String[0]))
                || fieldNull(returnData, dataSet, newfields.toArray(new String[0]))) {
                // When any measure or dimension column is missing, returnData is returned as
                // fieldNull left it, without any grouping.
                return returnData;
            }

            // 3.1 sum
            Map<String, Map<String, Object>> checkRow = new HashMap<>(2);
            for (String newSum : newSumColumns) {
                // Each measure works on its own copy of the dataset, grouped by every dimension
                // column, so one pass yields one sum per dimension combination for that measure.
                dataSet.copy().groupBy(newfields.toArray(new String[0])).sum(newSum).finish().forEach(e -> {
                    Map<String, Object> row = new HashMap<>(newfields.size() + newSumColumns.size());
                    StringBuilder keyBuilder = new StringBuilder();
                    for (String newfield : newfields) {
                        // The key uses the resolved member name rather than the raw column value,
                        // so rows from different measure passes meet on the same key.
                        String memberVal = getMemberName(e.getString(newfield), newfield);
                        keyBuilder.append(memberVal);
                        keyBuilder.append(keyAndString);
                        row.put(columnConvertMap.get(newfield), memberVal);
                    }
                    // 是否已经存在相同行
                    if (checkRow.containsKey(keyBuilder.toString())) {
                        // A combination seen in an earlier measure pass reuses that row and only
                        // sets this measure's sum; the newly built row is discarded.
                        row = checkRow.get(keyBuilder.toString());
                        row.put(columnConvertMap.get(newSum), TypeUtils.convertValueToDecimal(e.getString(newSum)));
                    } else {
                        // On the first sighting every measure starts at zero, so a combination
                        // absent from another measure's grouping still has a numeric value.
                        // Example: dimension A and measures s1 and s2; a value of A that appears
                        // only in the s2 pass ends with s1 = 0 and s2 = its sum.
                        for (String sum : newSumColumns) {
                            row.put(columnConvertMap.get(sum), new BigDecimal(0));
                        }
                        row.put(columnConvertMap.get(newSum), TypeUtils.convertValueToDecimal(e.getString(newSum)));
                        checkRow.put(keyBuilder.toString(), row);
                        // Rows are appended in order of first appearance; sortReturnData can
                        // reorder them.
                        list.add(row);
                    }
                });
            }
        } finally {
            dataSet.close();
        }
        // 返回信息
        if (CollectionUtils.isEmpty(list)) {
            // An empty result gets the empty-data tip written into returnData.
            throwEmptyDataTips(returnData);
        }

        return returnData;
    }

    /**
     * Sorts returnData's "list" in place. It returns without change when the list, the table
     * properties or the set of columns carrying a sort setting is empty.
     */
    @Override
    protected void sortReturnData(Map returnData) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) returnData.get("list");
        if (data == null || data.size() == 0) {
            return;
        }
        JSONArray tableProperty = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        if (tableProperty == null || tableProperty.size() == 0) {
            return;
        }
        List<Map> realTableProperty = getRealTableProperty(tableProperty);
        if (realTableProperty == null || realTableProperty.size() == 0) {
            return;
        }

        // 排序规则
        Map<String, List<Object>> sortData = getSortDataGroupByColumn(data);
        // Comparators are chained in column priority order: the first sorted column decides, and
        // later ones only break ties.
        Comparator<Map<String, Object>> comparators = null;
        for (Map columnMap : realTableProperty) {
            String number = TypeUtils.getMapValueString(columnMap, "column");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // Columns with an empty column number, no sort map or an unknown sort type are
            // skipped.
            Map sortSetting = (Map)columnMap.get("sort");
            if (sortSetting == null) {
                continue;
            }
            String sortType = sortSetting.get("type") == null ? "" : sortSetting.get("type").toString();
            DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
            if (sortEnum == null) {
                continue;
            }
            // col_type "2" marks a money column, whose values compare as decimals rather than as
            // pinyin strings.
            boolean isMoney = "2".equals(TypeUtils.getMapValueString(columnMap, "col_type"));
            // The direction is read from the enum constant's name: any constant containing "_ASC"
            // sorts ascending, and the others sort descending.
            boolean isAsc = sortEnum.toString().contains("_ASC");
            switch (sortEnum) {
                case NAME_ASC:
                case NAME_DESC:
                case MONEY_ASC:
                case MONEY_DESC:
                    if (comparators == null) {
                        comparators = buildComparator(number, isAsc, isMoney);
                    } else {
                        comparators = comparators.thenComparing(buildComparator(number, isAsc, isMoney));
                    }
                    break;
                case CUSTOM:
                    // customValue is a semicolon-separated list giving the wanted order of this
                    // column's values, for example "B;A".
                    String custom = sortSetting.get("customValue") == null ? "" : sortSetting.get("customValue").toString().trim();
                    if (StringUtils.isEmpty(custom)) {
                        // This continue moves on to the next column, not just out of the switch.
                        continue;
                    }
                    String[] customValues = custom.split(";");
                    if (customValues.length == 0) {
                        continue;
                    }
                    Map<Object, Integer> sortMap = Maps.newHashMapWithExpectedSize(customValues.length);
                    // Only listed values that actually occur in the column get their list
                    // position. For a money column each entry is first parsed as a BigDecimal so
                    // it can match the stored decimal values.
                    for (int j = 0; j < customValues.length; j++) {
                        if (isMoney) {
                            BigDecimal cV = new BigDecimal(customValues[j]);
                            if (sortData.get(number).contains(cV)) {
                                sortMap.put(cV, j);
                            }
                        } else {
                            if (sortData.get(number).contains(customValues[j])) {
                                sortMap.put(customValues[j], j);
                            }
                        }
                    }
                    List<Object> objects = sortData.get(number);
                    // Unlisted values rank after every listed position, because finalLen grows on
                    // every element, including ones already mapped. Example: custom "B;A" and
                    // column values [A, C, B, D] give B→0 and A→1, then finalLen starts at 4 and
                    // C→5, D→7. The resulting order is B, A, C, D.
                    int finalLen = Math.max(objects.size(), customValues.length);
                    for (Object o : objects) {
                        sortMap.putIfAbsent(o, finalLen++);
                    }
                    if (comparators == null) {
                        comparators = buildComparator(number, sortMap);
                    } else {
                        comparators = comparators.thenComparing(buildComparator(number, sortMap));
                    }
                    break;
                default:
                    break;
            }
        }

        if (comparators != null) {
            // List.sort is stable, so rows that are equal under every comparator keep their order.
            data.sort(comparators);
        }
    }

    /**
     * 筛选出需要排序的字段
     * @param tableProperty
     * @return
     */
    private List<Map> getRealTableProperty(JSONArray tableProperty) {

        // Columns without a priority get 10000, 10001 and so on in array order. They therefore
        // sort after any explicit priority below 10000 and keep their original sequence.
        int i = 10000;
        List<Map> realTableProperty = new ArrayList<>(tableProperty.size());
        for (Object columnObject : tableProperty) {
            Map column = (Map)columnObject;
            Map sort = (Map)column.get("sort");
            if (sort != null) {
                if (sort.get("priority") == null || StringUtils.isEmpty(sort.get("priority").toString())) {
                    // Writes the generated priority into the sort map taken from tableProperty.
                    sort.put("priority", i++);
                }
                realTableProperty.add(column);
            }
        }

        // Orders the sortable columns by ascending priority; the stable sort keeps array order for
        // equal priorities.
        realTableProperty.sort(new Comparator<Map>() {

            @Override
            public int compare(Map o1, Map o2) {
                Integer priority1 = TypeUtils.convertValueToInt(((Map)o1.get("sort")).get("priority"));
                Integer priority2 = TypeUtils.convertValueToInt(((Map)o2.get("sort")).get("priority"));
                return priority1.compareTo(priority2);
            }

        });

        return realTableProperty;
    }

    /**
     * 构造字段分组dataset
     * @param data
     * @return
     */
    private Map<String, List<Object>> getSortDataGroupByColumn(List<Map<String, Object>> data) {
        // Collects, for each row key, every value that key takes across all rows, duplicates
        // included. The custom sort uses it to check which listed values occur and to rank the
        // rest.
        Map<String, List<Object>> sortData = new HashMap<>(2);
        for (Map<String, Object> item : data) {
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                if (sortData.containsKey(entry.getKey())) {
                    List<Object> itemVals = sortData.get(entry.getKey());
                    itemVals.add(entry.getValue());
                } else {
                    List<Object> itemVals = new ArrayList<>(10);
                    itemVals.add(entry.getValue());
                    sortData.put(entry.getKey(), itemVals);
                }
            }
        }
        return sortData;
    }

    /**
     * Builds a single-column comparator: money columns compare by decimal value and other columns
     * by the pinyin form of their text, reversed for descending.
     */
    private Comparator<Map<String, Object>> buildComparator(String number, boolean isAsc, boolean isMoney) {
        if (isAsc) {
            if (isMoney) {
                return Comparator.comparing(a ->  {
                    return TypeUtils.convertValueToDecimal(a.get(number).toString());
                });
            } else {
                return Comparator.comparing(a ->  {
                    return TypeUtils.toPinYinString(a.get(number).toString());
                });
            }
        } else {
            if (isMoney) {
                return Comparator.comparing(a ->  {
                    return TypeUtils.convertValueToDecimal(a.get(number) + "");
                }, Comparator.reverseOrder());
            } else {
                return Comparator.comparing(a ->  {
                    return TypeUtils.toPinYinString(a.get(number).toString());
                }, Comparator.reverseOrder());
            }
        }
    }

    private Comparator<Map<String, Object>> buildComparator(String number, Map<Object, Integer> sortMap) {
        // Ranks rows by the position sortMap gives their value in this column; sortReturnData
        // assigns a position to every value that occurs.
        return Comparator.comparingInt(map -> sortMap.get(map.get(number)));
    }

}
