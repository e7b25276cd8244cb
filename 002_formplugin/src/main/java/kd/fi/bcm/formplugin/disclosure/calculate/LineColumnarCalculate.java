/*
 * Produces data for combined line-and-column charts, with a group of bar series and a group of
 * line series sharing one x axis. getMultiRow maps x, y (columns), y1 (line), columnarlegend and
 * linelegend to dataset columns and collects the distinct x members. It calls the inherited
 * createXY once for "bar" and, when y1 is set, once more for "line", appending the line series
 * after the bar series. sortReturnData sorts the x axis and then each series type by its own
 * legend sort setting.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;

import org.apache.commons.collections.CollectionUtils;

public class LineColumnarCalculate extends AbstractCalculate {

    public LineColumnarCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>(2);
        JSONObject specialMap = this.moduleProperties.getJSONObject("specialMap");
        String xAxisNumber = getDataSetColumnName(specialMap.getString("x"));
        String yAxisNumber = getDataSetColumnName(specialMap.getString("y"));
        String yAxisLineNumber = getDataSetColumnName(specialMap.getString("y1"));

        String legendNumber = getDataSetColumnName(specialMap.getString("columnarlegend"));
        String lineLegendNumber = getDataSetColumnName(specialMap.getString("linelegend"));

        String typeName = "bar";
        String lineTypeName = "line";

        // x is required, plus at least one of y and y1. For example, x with only y1 still passes,
        // while a missing x always returns just the required-field tip.
        if (StringUtils.isEmpty(xAxisNumber) || ((StringUtils.isEmpty(yAxisNumber)) && StringUtils.isEmpty(yAxisLineNumber))) {
            throwMustTips(returnData);
            return returnData;
        }
        List<String> xAxisList = new ArrayList<>();
        List<Map<String, Object>> seriesList = new ArrayList(10);
        DataSet dataSet = getDataSet();

        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                // Each createXY call gets its own copy of the rows, while the original serves the
                // distinct x scan.
                DataSet copyDataSet = dataSet.copy();
                DataSet copyDataSet2 = dataSet.copy();
                dataSet.select(new String[]{xAxisNumber}).distinct().forEach((e) -> {
                    xAxisList.add(getMemberName(e, xAxisNumber));
                });
                if (xAxisList.size() > 0) {
                    // The bar call runs whenever x members exist, even if y is empty. Its trailing
                    // argument is 0, where the line call passes 1.
                    seriesList = createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, 0);
                    if (!StringUtils.isEmpty(yAxisLineNumber)) {
                        // The line series reuse the bar x-axis list, so both series types share
                        // one category axis.
                        List<Map<String, Object>> seriesList2 = createXY(xAxisList, copyDataSet2, lineTypeName, xAxisNumber, yAxisLineNumber, lineLegendNumber, 1);
                        if (seriesList2.size() > 0) {
                            seriesList.addAll(seriesList2);
                        }
                    }
                }
            }
            Map<String, Object> r = new HashMap<>();
            r.put(DisclosureConstants.ECHARTS_XAXIS_NAME, xAxisList);
            r.put(DisclosureConstants.ECHARTS_SERIES_NAME, seriesList);
            // As with plain column charts, the data entry is stored even when it is empty, and the
            // empty-data tip follows.
            returnData.put(DisclosureConstants.ECHARTS_DATA_NAME, JSONObject.toJSON(r));
        } finally {
            dataSet.close();
        }
        if (CollectionUtils.isEmpty(xAxisList)) {
            throwEmptyDataTips(returnData);
            return returnData;
        }

        return returnData;
    }

    @Override
    protected void sortReturnData(Map returnData) {
        Map data = (Map) returnData.get(DisclosureConstants.ECHARTS_DATA_NAME);
        if (data == null) {
            return;
        }
        JSONObject specialMap = this.moduleProperties.getJSONObject("specialMap");
        String xAxisNumber = specialMap.getString("x");
        if (StringUtils.isNotEmpty(xAxisNumber)) {
            SortHelper.sortByKey(data, specialMap.getJSONObject("xSort"));
        }
        String columnarlegend = specialMap.getString("columnarlegend");
        if (StringUtils.isNotEmpty(columnarlegend)) {
            SortHelper.sortByValue(data, "bar", specialMap.getJSONObject("columnarlegendSort"));
        }

        String linelegend = specialMap.getString("linelegend");
        if (StringUtils.isNotEmpty(linelegend)) {
            SortHelper.sortByValue(data, "line", specialMap.getJSONObject("linelegendSort"));
        }
    }

}
