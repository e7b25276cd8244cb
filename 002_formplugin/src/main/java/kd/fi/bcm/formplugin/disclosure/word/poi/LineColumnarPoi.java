/*
 * Builds a combined column-and-line chart inside a Word run from a module's JSON settings. bind
 * creates the chart at the run, createChart fills it, and then the run's placeholder is cleared.
 * createChart splits the series by type: "line" series go to a line plot on a right value axis,
 * and all others go to a bar plot on the left axis. Both plots share one category axis and one
 * embedded data sheet, where column 0 holds categories, the bar series come next and the line
 * series follow. Styling from the settings (labels, colors, axes, grid, border, legend) is applied
 * around the two plot calls.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

/**
 * 生成 折线柱状组合图
 */
public class LineColumnarPoi extends AbstractPoi {

    /**
     * 数组 双y轴柱状图
     *
     * @param where            生成的窗口
     * @param moduleProperties 模块设置参数
     * @throws IOException
     * @throws InvalidFormatException
     */
    public static void bind(XWPFRun where, JSONObject moduleProperties)
            throws IOException, InvalidFormatException {
        // The chart is created before createChart checks for data, so when data is missing an
        // empty chart stays in the document and the placeholder is still cleared.
        XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
        createChart(chart, moduleProperties);
        //清空对应位置的占位符
        PoiHelper.clearPlaceholder(where, false);
    }

    /**
     * 折线柱状组合图
     *
     * @param chart
     */
    public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
        // Expects getData to return a map whose "data" entry holds "xAxis" (category strings) and
        // "series" (maps with "type", "name" and a "data" number list). With no "data" entry
        // nothing is drawn.
        Map dataObject = getData(moduleProperties);
        if (dataObject.get("data") == null) {
            return;
        }
        Map<String, Object> soureceData = (Map<String, Object>) dataObject.get("data");


        //数据明细
        List<String> categories = new ArrayList<>(10);
        List<String> leftTitles = new ArrayList<>(10);
        List<Number[]> leftData = new ArrayList<>(10);
        List<String> rightTitles = new ArrayList<>(10);
        List<Number[]> rightData = new ArrayList<>(10);

        // Without "xAxis" the categories stay empty, so numOfPoints below is 0.
        if (soureceData.get("xAxis") != null) {
            categories = (List<String>) soureceData.get("xAxis");
        }
        // The series list must be present; a null list makes the for loop throw
        // NullPointerException.
        List<Map<String, Object>> seresData = (List<Map<String, Object>>) soureceData.get("series");
        for (Map<String, Object> yData : seresData) {
            // Only type "line" goes to the right axis; any other or absent type is drawn as bars.
            // For example, types [bar, line, null] give two bar series and one line series. A
            // missing name becomes an empty title.
            if ("line".equals(yData.get("type"))) {
                rightTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
                List<Number> valArarry = (List<Number>) yData.get("data");
                rightData.add(valArarry.toArray(new Number[0]));
            } else {
                leftTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
                List<Number> valArarry = (List<Number>) yData.get("data");
                leftData.add(valArarry.toArray(new Number[0]));
            }
        }

        BarGrouping barGrouping = BarGrouping.CLUSTERED;
        BarDirection barDirection = BarDirection.COL;
        // 判断柱状
        String moduleType = moduleProperties.getString("type");
        // Any other module type keeps the clustered default set above, and the direction is always
        // vertical columns.
        if (ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
            //分组柱
            barGrouping = BarGrouping.CLUSTERED;
        } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)) {
            //堆积
            barGrouping = BarGrouping.STACKED;
        }
        PoiHelper.createChartTitle(chart, moduleProperties, false);


        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
        // 获取数据的行和列
        int numOfPoints = categories.size();

        //x轴
        XDDFDataSource<String> categoriesData = XDDFDataSourcesFactory
                .fromArray(categories.toArray(new String[0]),
                        PoiHelper.setDataSheetRange(chart, numOfPoints, 0), 0);

        // 定义x轴
        XDDFCategoryAxis bottomAxis = chart
                .createCategoryAxis(AxisPosition.TOP);

        // 柱状图时，y轴位置在左侧
        XDDFValueAxis leftAxis = chart
                .createValueAxis(AxisPosition.LEFT);

        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        //主轴
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);
        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);

        // The category axis and the left value axis must cross each other; MIN places the category
        // axis at the left axis's minimum value.
        leftAxis.crossAxis(bottomAxis);
        bottomAxis.crossAxis(leftAxis);
        leftAxis.setCrosses(AxisCrosses.MIN);
        //值数据组合到轴刻度 间的标记间的间隔
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
        PoiHelper.setAxisFormat(chart, DisclosureJsonHelper.getJsonObject(moduleProperties, "axis", "y1"));


        CTPlotArea plotArea = chart.getCTChart().getPlotArea();

        // createData adds the plot area's first bar chart element, which getBarChartArray(0)
        // refers to below.
        XDDFChartData barData = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);


        // Bar series take columns 1..n of the sheet; the line series below follow after them,
        // so each set has its own sheet columns.
        for (int i = 0; i < leftData.size(); i++) {
            XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(leftData.get(i),
                    PoiHelper.setDataSheetRange(chart, numOfPoints, i + 1), i + 1);
            XDDFChartData.Series series = barData.addSeries(categoriesData, dataSource);
            PoiHelper.setSeriesTitle(chart, series, leftTitles.get(i), i + 1);
        }


        ((XDDFBarChartData) barData).setBarDirection(barDirection);
        ((XDDFBarChartData) barData).setBarGrouping(barGrouping);

        // An overlap of 100 lays the stacked segments of one category over the same column; -20
        // leaves a small gap between clustered bars.
        plotArea.getBarChartArray(0).addNewOverlap().setVal(barGrouping == BarGrouping.STACKED ? (byte) 100 : -20);

        PoiHelper.setAxisFormat(chart, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y1"));
        //设置多序列每列颜色不同
        barData.setVaryColors(true);

        for (int i = 0; i < leftTitles.size(); i++) {
            // Series index i follows the addSeries order above, so bar title i gets color i. The
            // line series loop also restarts at 0, so the first line gets the same color index as
            // the first bar.
            CTBarSer ser = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(i);
            ser.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
        }

        //数据是否显示 (左)
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
        //标签
        String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "dataLabel", "0");

        //柱状图数据标签
        if (dataFormatVisible) {
            //柱状数据
            for (int i = 0; i < leftTitles.size(); i++) {
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(i).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y1"));
                PoiHelper.setShowLegendKey(dLbls, moduleProperties, "y1");
                dLbls.addNewShowSerName().setVal(false);
                dLbls.addNewShowCatName().setVal(false);
                dLbls.addNewShowVal().setVal(true);
                // A label setting of "0" or empty leaves the position to the chart default; any
                // other value is passed as a label-position name.
                if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
                    dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
                }
            }
        }

        // The bar plot is plotted after every bar setting is applied and before the line plot is
        // created.
        chart.plot(barData);


        XDDFValueAxis rightAxis = null;
        // The right axis and line plot exist only when at least one "line" series was read;
        // otherwise rightAxis stays null when passed to setAxisVisible.
        if (rightData != null && rightData.size() > 0) {
            rightAxis = chart.createValueAxis(AxisPosition.RIGHT);
            PoiHelper.setYAxisTitleFontSize(rightAxis, "y2", moduleProperties);
            PoiHelper.setYAxisMinAndMax(rightAxis, "y2", moduleProperties);
            // MAX makes this axis cross the category axis at its far end, which keeps it on the
            // right side.
            rightAxis.setCrosses(AxisCrosses.MAX);
            rightAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
            rightAxis.crossAxis(bottomAxis);
            bottomAxis.crossAxis(rightAxis);

            XDDFChartData lineData = chart.createData(ChartTypes.LINE, bottomAxis, rightAxis);

            // 折线图

            for (int i = 0; i < rightData.size(); i++) {
                XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(rightData.get(i),
                        PoiHelper.setDataSheetRange(chart, numOfPoints, leftData.size() + i + 1), leftData.size() + i + 1);
                XDDFLineChartData.Series series = (XDDFLineChartData.Series) lineData.addSeries(categoriesData, dataSource);
                PoiHelper.setSeriesTitle(chart, series, rightTitles.get(i), leftData.size() + i + 1);
                series.setMarkerStyle(MarkerStyle.NONE);

            }
            //设置多序列每列颜色不同
            lineData.setVaryColors(true);

            for (int i = 0; i < rightTitles.size(); i++) {
                // getLineChartArray(0) is the line chart just created, and the color goes on the
                // line outline rather than on a fill.
                CTLineSer ser = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i);
                ser.addNewSpPr().addNewLn().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
            }

            //数据是否显示 (右)
            boolean dataFormatVisible2 = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y2", "visible", true);
            //标签
            String dataLabel2 = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y2", "dataLabel", "0");

            //折线图数据标签
            if (dataFormatVisible2) {
                //折线数据
                for (int i = 0; i < rightTitles.size(); i++) {
                    // Line labels show only the value, with format and legend-key settings read
                    // from dataFormat.y2 rather than y1.
                    CTDLbls dLbls = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i).addNewDLbls();
                    PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y2"));
                    dLbls.addNewShowSerName().setVal(false);
                    dLbls.addNewShowCatName().setVal(false);
                    dLbls.addNewShowVal().setVal(true);
                    PoiHelper.setShowLegendKey(dLbls, moduleProperties, "y2");
                    if (StringUtils.isNotEmpty(dataLabel2) && !"0".equals(dataLabel2)) {
                        dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel2));
                    }
                }
            }

            chart.plot(lineData);
        }

        // These settings run after both plots are in the chart, and setAxisVisible receives the
        // right axis or null.
        PoiHelper.setGridLine(chart, moduleProperties);
        PoiHelper.setBorder(chart, moduleProperties);
        PoiHelper.setAxisFormat(chart, moduleProperties);
        PoiHelper.setAxisTextAngle(chart, moduleProperties);
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, rightAxis, moduleProperties);
        PoiHelper.setLegendStyle(chart, moduleProperties);
    }

}
