/*
 * Turns the analysis dataset into series data for a China map chart, returned under the "data" key
 * as a list of entries, each with a region "name" and a "value" list of name/value pairs. The
 * region, value and optional legend columns come from the chart property JSON. An optional
 * "mapping" relabels region entries in the inherited name map before any rows are read. Rows are
 * then grouped and summed per region, or per region and legend, and the dataset is closed once
 * reading ends.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 中国地图图表数据计算
 */
public class AnalysisChinaMapCalculate extends AnalysisAbstractCalculate {


    public AnalysisChinaMapCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params ) {
        super(datasetType, sourceData, property, params);
    }

    /**
     * Returns an empty data list when the region or value column is not configured, and in that
     * case the dataset is never fetched.
     */
    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>(10);
        JSONObject requrestObject = (JSONObject) property;
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String displayValueNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        List<Map<String, Object>> list = new ArrayList<>(10);
        returnData.put("data", list);

        if(StringUtil.isEmptyString(xAxisNumber) || StringUtil.isEmptyString(displayValueNumber)){
            return returnData;
        }
        DataSet dataSet = getDataSet();
        // Each mapping value carries a "number", and the inverse map goes from that number back to
        // the mapping key; when two entries share a number, the later one wins.
        Map<String, JSONObject> map = (Map<String, JSONObject> ) requrestObject.get("mapping");
        if(Objects.nonNull(map)){
            Map<String, String> number = map.entrySet().stream().filter(m->!StringUtil.isEmptyString(m.getValue().getString("number"))).collect(Collectors.toMap(e->e.getValue().getString("number"), e->e.getKey(), (k1,k2)->k2));
            for(String s : multiDataNameMap.keySet()){
                if(!s.startsWith(xAxisNumber)){
                    continue;
                }
                // Drops the region column name plus one separator character, so with region column
                // "c1" the key "c1_GD" is looked up as "GD", and if it is mapped, its display name
                // becomes the mapping key.
                String substring = s.substring(xAxisNumber.length() + 1);
                if(number.containsKey(substring)){
                    multiDataNameMap.put(s, number.get(substring));
                }
            }
        }

        try {
            // A dataset with no columns yields the empty list.
            if(dataSet.getRowMeta().getFieldCount() > 0) {
                if (StringUtil.isEmptyString(legendNumber)) {
                    // Without a legend, each region gets one summed row, wrapped in a
                    // single-element value list with an empty name so the shape matches the legend
                    // case.
                    for (Row e : dataSet.groupBy(new String[] {xAxisNumber}).sum(displayValueNumber).finish()) {
                        String xAxisName = getMemberName(e, xAxisNumber);
                        // Rows whose region name resolves to empty are skipped in both branches.
                        if(StringUtil.isEmptyString(xAxisName)){
                            continue;
                        }
                        Map<String, Object> r = new HashMap<>(2);
                        r.put("name", xAxisName);

                        List<Map<String, Object>> valList = new ArrayList<>(1);
                        Map<String, Object> val = new HashMap<>(2);
                        val.put("name", "");
                        val.put("value", convertValueToDecimal(e.getString(displayValueNumber)));
                        valList.add(val);
                        r.put("value", valList);
                        list.add(r);
                    }
                } else {
                    for (Row e : dataSet.groupBy(new String[]{xAxisNumber, legendNumber}).sum(displayValueNumber).finish()) {
                        String xAxisName = getMemberName(e, xAxisNumber);
                        String legendName = getMemberName(e, legendNumber);
                        if(StringUtil.isEmptyString(xAxisName)){
                            continue;
                        }
                        Map<String, Object> val = new HashMap<>(2);
                        val.put("name", legendName);
                        val.put("value", convertValueToDecimal(e.getString(displayValueNumber)));

                        // Rows for one region with different legend members are merged: a linear
                        // search finds the entry already made for that region name and appends to
                        // its value list, so three legend members for one region give one entry
                        // with three values.
                        Map<String, Object> findSeries = list.stream().filter(x -> Objects.equals(x.get("name").toString(), xAxisName)).findAny().orElse(null);
                        if (Objects.nonNull(findSeries)) {
                            List<Map<String, Object>> valList = (List<Map<String, Object>>) findSeries.get("value");
                            valList.add(val);
                        } else {
                            Map<String, Object> r = new HashMap<>(2);
                            r.put("name", getMemberName(e, xAxisNumber));
                            List<Map<String, Object>> valList = new ArrayList<>(1);
                            valList.add(val);
                            r.put("value", valList);
                            list.add(r);
                        }
                    }
                }
            }
        } finally {
            dataSet.close();
        }
        return returnData;
    }
}
