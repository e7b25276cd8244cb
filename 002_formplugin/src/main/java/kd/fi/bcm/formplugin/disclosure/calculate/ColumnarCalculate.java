/*
 * Produces axis-and-series chart data for the stacked and clustered column and bar modules and for
 * line and area modules. getMultiRow maps the configured x, y and legend fields to dataset columns
 * and gathers the distinct x members as axis labels. The inherited createXY then builds the series
 * as type "bar". sortReturnData reorders that stored result by the x and legend sort settings.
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

public class ColumnarCalculate extends AbstractCalculate {

    public ColumnarCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>(2);
        JSONObject specialMap = this.moduleProperties.getJSONObject("specialMap");
        // The "specialMap" object must exist; its x, y and legend entries are turned into dataset
        // column names by getDataSetColumnName.
        String xAxisNumber = getDataSetColumnName((String) specialMap.get("x"));
        String yAxisNumber = getDataSetColumnName((String) specialMap.get("y"));
        String legendNumber = getDataSetColumnName((String) specialMap.get("legend"));
        String typeName = "bar";

        // x and y are required. Without them only the required-field tip is returned and no chart
        // data is built; the legend may be empty.
        if (StringUtils.isEmpty(xAxisNumber) || StringUtils.isEmpty(yAxisNumber)) {
            throwMustTips(returnData);
            return returnData;
        }
        List<String> xAxisList = new ArrayList(2);
        List<Map<String, Object>> seriesList = new ArrayList(10);
        DataSet dataSet = this.getDataSet();
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                // The copy gives createXY its own dataset over the same rows, while the original
                // goes into the distinct scan of the x column.
                DataSet copyDataSet = dataSet.copy();
                dataSet.select(new String[]{xAxisNumber}).distinct().forEach((e) -> {
                    xAxisList.add(this.getMemberName(e, xAxisNumber));
                });
                if (xAxisList.size() > 0) {
                    seriesList = this.createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, 0);
                }
            }

            Map<String, Object> r = new HashMap<>();
            r.put(DisclosureConstants.ECHARTS_XAXIS_NAME, xAxisList);
            r.put(DisclosureConstants.ECHARTS_SERIES_NAME, seriesList);
            // The data entry is stored even when no rows exist, so the empty-data tip below sits
            // beside empty x and series lists.
            returnData.put(DisclosureConstants.ECHARTS_DATA_NAME, JSONObject.toJSON(r));
        } finally {
            // Only the original dataset is closed here.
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
        String legendNumber = specialMap.getString("legend");
        if (StringUtils.isNotEmpty(legendNumber)) {
            SortHelper.sortByValue(data, "bar", specialMap.getJSONObject("legendSort"));
        }
    }
}
