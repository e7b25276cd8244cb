/*
 * Builds a plain multi-series line chart inside a Word run from a module's JSON settings. bind
 * creates the chart, createChart draws into it, and the run's placeholder is then cleared.
 * createChart reads categories and series from the module data and rejects any series whose length
 * differs from the category count. It writes categories to sheet column 0 and series i to column
 * i+1, on one category axis and one left value axis. It then applies colors, data labels, grid and
 * border before plotting.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

/**
 * 生成 折线图
 */
public class LinePoi extends AbstractPoi {

    /**
     * 折线图
     *
     * @param where            生成的窗口
     * @param moduleProperties 模块设置参数
     * @throws IOException
     * @throws InvalidFormatException
     */
    public static void bind(XWPFRun where, JSONObject moduleProperties)
            throws IOException, InvalidFormatException {
        // 根据设置参数初始化生成窗口
        XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
        // 生成图形
        createChart(chart, moduleProperties);
        // 清空对应位置的占位符
        PoiHelper.clearPlaceholder(where, false);
    }

    /**
     * 生成折线图
     *
     * @param chart
     * @param moduleProperties 参数设置对象
     */
    public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
        // Nothing is drawn when the data has no "data" entry, though bind has already created the
        // chart.
        Map dataObject = getData(moduleProperties);
        if (dataObject.get("data") == null) {
            return;
        }
        Map<String, Object> soureceData = (Map<String, Object>) dataObject.get("data");

        // 数据明细
        List<String> categories = new ArrayList<>(10);
        List<String> colorTitles = new ArrayList<>(10);
        List<Number[]> tableData = new ArrayList<>(10);

        if (soureceData.get("xAxis") != null) {
            categories = (List<String>) soureceData.get("xAxis");
        }
        List<Map<String, Object>> seresData = (List<Map<String, Object>>) soureceData.get("series");
        for (Map<String, Object> yData : seresData) {
            // Every series gets one title and one value array regardless of its type; a missing
            // name becomes an empty title.
            colorTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
            List<Number> valArarry = (List<Number>) yData.get("data");
            tableData.add(valArarry.toArray(new Number[0]));
        }

        if (colorTitles.size() != tableData.size()) {
            throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。",
                    "FidmCalculate_4", "fi-bcm-formplugin"));
        }

        // Each value array must match the category count. For example, three categories with a
        // four-value series raise the localized business error, and with no xAxis every series
        // must be empty.
        for (Number[] tableDatum : tableData) {
            if (tableDatum.length != categories.size()) {
                throw new KDBizException(ResManager.loadKDString("每个数组的元素个数,必须和序列中明细数量相同。", "FidmCalculate_5", "fi-bcm-formplugin"));
            }
        }

        PoiHelper.createChartTitle(chart, moduleProperties, false);
        PoiHelper.setLegendStyle(chart, moduleProperties);

        //定义x轴
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        //定义y轴
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);
        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);

        //分类Category
        int rownum = categories.size();
        // Categories take sheet column 0, with one row per category.
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(categories.toArray(new String[0]),
                PoiHelper.setDataSheetRange(chart, rownum, 0), 0);

        XDDFLineChartData data = (XDDFLineChartData) chart.createData(
                ChartTypes.LINE, bottomAxis, leftAxis);

        PoiHelper.setAxisFormat(chart, moduleProperties);
        PoiHelper.setAxisTextAngle(chart, moduleProperties);
        // No secondary axis exists here, so null is passed for the right axis.
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);

        // 绘制折线图点 线体
        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
        for (int i = 0; i < colorTitles.size(); i++) {
            // Series i goes in sheet column i+1, after the category column, so titles [A, B] use
            // columns 1 and 2.
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(tableData.get(i),
                    PoiHelper.setDataSheetRange(chart, rownum, i + 1),
                    i + 1);
            XDDFLineChartData.Series series = (XDDFLineChartData.Series)
                    data.addSeries(bottomDataSource, leftDataSource);
            PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1);
            // Lines are drawn as straight segments without point markers.
            series.setSmooth(false);
            series.setMarkerStyle(MarkerStyle.NONE);
        }

        //设置多序列每列颜色不同
        data.setVaryColors(true);

        for (int i = 0; i < colorTitles.size(); i++) {
            // Index i follows the addSeries order, so the line outline of series i gets color i
            // from PoiHelper.getCtdoptColor.
            CTLineSer ser = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i);
            ser.addNewSpPr().addNewLn().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
        }

        //数据是否显示
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);

        //标签
        String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "dataLabel", "0");
        //折线图数据标签
        if (dataFormatVisible) {
            //折线数据
            for (int i = 0; i < colorTitles.size(); i++) {
                // Labels show only the value, with the number format and legend-key setting taken
                // from dataFormat.y1.
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y1"));
                PoiHelper.setShowLegendKey(dLbls, moduleProperties, "y1");
                dLbls.addNewShowSerName().setVal(false);
                dLbls.addNewShowCatName().setVal(false);
                dLbls.addNewShowVal().setVal(true);
                // A label setting of "0" or empty keeps the default position; other values are
                // used as a label-position name.
                if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
                    dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
                }
            }
        }

        PoiHelper.setGridLine(chart, moduleProperties);
        PoiHelper.setBorder(chart, moduleProperties);

        // Plotting comes last, after titles, colors and labels are set on the series.
        chart.plot(data);

    }


}
