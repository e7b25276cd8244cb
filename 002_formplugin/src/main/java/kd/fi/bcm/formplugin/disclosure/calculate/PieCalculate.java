/*
 * Builds pie chart data by summing a configured value column per legend member and optionally
 * reorders the resulting slices. getMultiRow reads the legend and detail column keys from the
 * module's specialMap, totals the data set by legend, and emits one name/value map per group under
 * the DisclosureConstants.RETURN_DATA_NAME key. sortReturnData then takes the list stored under
 * ECHARTS_DATA_NAME and rearranges it in place through sort, by the legendSort setting: pinyin
 * name order, total value order, or a custom name sequence.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DisclosureSortEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;

import org.apache.commons.collections.CollectionUtils;

/**************************
 * 计算引擎
 * 饼图类
 * 饼图：维度值加维度名称 姓名500
 *************************/

public class PieCalculate extends AbstractCalculate {

    public PieCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties,
                        List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    /**
     * Resolves both specialMap keys to data set column names first, so a missing legend or detail
     * setting yields an empty result without touching the data set.
     */
    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap();
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        String legendNumber = getDataSetColumnName(specialMap.getString("legend"));
        String displayValueNumber = getDataSetColumnName(specialMap.getString("detail"));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(10);
        // An empty list is stored up front so the early return below still carries the data key.
        returnData.put(DisclosureConstants.RETURN_DATA_NAME, JSONObject.toJSON(list));
        if (StringUtils.isEmpty(legendNumber) || StringUtils.isEmpty(displayValueNumber)) {
            return returnData;
        }
        DataSet dataSet = this.getDataSet();
        try {
            // A data set with no columns skips grouping; otherwise rows are grouped by legend with
            // the detail column summed, e.g. rows (A,100), (A,50), (B,20) give slices A=150 and
            // B=20.
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                for (Row e : dataSet.groupBy(new String[]{legendNumber}).sum(displayValueNumber).finish()) {
                    Map<String, Object> r = new HashMap<>();
                    r.put("name", getMemberName(e, legendNumber));
                    r.put("value", TypeUtils.convertValueToDecimal(e.getString(displayValueNumber)));
                    list.add(r);
                }
            }
        } finally {
            // The data set is closed in finally, so an exception thrown while grouping still
            // releases it.
            dataSet.close();
        }
        // No slices means throwEmptyDataTips is called before the filled list replaces the
        // placeholder.
        if (CollectionUtils.isEmpty(list)) {
            throwEmptyDataTips(returnData);
        }
        returnData.put(DisclosureConstants.RETURN_DATA_NAME, JSONObject.toJSON(list));
        return returnData;
    }

    /**
     * 排序
     */
    @Override
    protected void sortReturnData(Map returnData){
        // Nothing is sorted when the list is absent or empty, or when no legend is configured; the
        // legendSort object is handed to sort as the setting.
        List<Map<String, Object>> list = (List<Map<String, Object>>)returnData.get(DisclosureConstants.ECHARTS_DATA_NAME);
        if (CollectionUtils.isEmpty(list))
            return;
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        String legendNumber = specialMap.getString("legend");
        if (StringUtils.isNotEmpty(legendNumber)) {
            sort(list, specialMap.getJSONObject("legendSort"));
        }
    }

    /**
     * A null setting, or a type that DisclosureSortEnum does not recognise, leaves the list
     * untouched; otherwise the list is cleared and refilled in place with the same entries in the
     * new order.
     */
    private void sort(List<Map<String, Object>> list, Map<String, Object> sortSetting) {
        if (sortSetting == null) {
            return;
        }
        String sortType = sortSetting.get("type") == null ? "" : sortSetting.get("type").toString();
        DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
        if (sortEnum == null) {
            return;
        }
        String sortKey = "name";
        // Slices are bucketed by their name, so entries sharing a name stay adjacent and move
        // together; a null name makes groupingBy throw.
        Map<String, List<Map<String, Object>>> sortMap =
                list.stream().collect(Collectors.groupingBy(t -> (String) t.get(sortKey)));
        List<Map<String, Object>> newList = Lists.newArrayListWithCapacity(list.size());
        switch (sortEnum) {
            // Names are compared by their pinyin form, and the comparison is multiplied by
            // getOrderBy, so a negative value reverses the order.
            case NAME_ASC:
            case NAME_DESC: {
                Stream<String> sortedX =
                        sortMap.keySet().stream().sorted(new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return TypeUtils.toPinYinString(o1).
                                        compareTo(TypeUtils.toPinYinString(o2)) * sortEnum.getOrderBy();
                            }
                        });
                sortedX.forEach(t -> newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            }
            // Each group's rank is the sum of its values parsed as BigDecimal, e.g. A with 150 and
            // 30 totals 180 and sorts after B at 20 when ascending; ties keep the hash map's key
            // order.
            case MONEY_ASC:
            case MONEY_DESC: {
                Stream<String> sortedX = sortMap.keySet().stream().sorted(new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        List<Map<String, Object>> map1 = sortMap.get(o1);
                        List<Map<String, Object>> map2 = sortMap.get(o2);

                        BigDecimal totalMoney1 = BigDecimal.ZERO;
                        BigDecimal totalMoney2 = BigDecimal.ZERO;
                        for (Map<String, Object> map : map1) {
                            totalMoney1 = totalMoney1.add(new BigDecimal(map.get("value").toString()));
                        }
                        for (Map<String, Object> map : map2) {
                            totalMoney2 = totalMoney2.add(new BigDecimal(map.get("value").toString()));
                        }
                        return totalMoney1.compareTo(totalMoney2) * sortEnum.getOrderBy();
                    }
                });
                sortedX.forEach(t -> newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            }
            // Names in customValue are split on ";", de-duplicated and filtered to existing
            // slices, e.g. "B;X;A" over A, B, C gives B, A, then C; X is dropped and unlisted
            // names follow in hash map order.
            case CUSTOM: {
                String custom = sortSetting.get("customValue") == null ? "" : sortSetting.get("customValue").toString().trim();
                if (kd.fi.bcm.fel.common.StringUtils.isEmpty(custom) || StringUtils.isEmpty(custom)) return;
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());
                customList.retainAll(sortMap.keySet());
                if (CollectionUtils.isEmpty(customList)) return;
                customList.forEach(t -> newList.addAll(sortMap.get(t)));
                for (Map.Entry<String, List<Map<String, Object>>> entry : sortMap.entrySet()) {
                    if (!customList.contains(entry.getKey())) newList.addAll(entry.getValue());
                }
                list.clear();
                list.addAll(newList);
                break;
            }
        }
    }
}
