/*
 * Builds a stacked area chart in a Word document from a module's properties JSON, using Apache
 * POI. bind creates the chart at a run, fills it through createChart and then clears the run's
 * placeholder. createChart reads category labels and named series and checks that their sizes
 * agree. It then sets the title, legend, axes and data-sheet ranges through PoiHelper, adds each
 * series with a colour and optional value labels, and plots last.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.Grouping;
import org.apache.poi.xddf.usermodel.chart.XDDFAreaChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTAreaSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;

public class AreaPoi extends AbstractPoi{

    public static void bind(XWPFRun where, JSONObject moduleProperties) throws IOException, InvalidFormatException {
        // The chart must exist before createChart fills it. The placeholder is cleared only after
        // createChart returns, so an exception thrown there leaves the placeholder in the run.
        XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
        createChart(chart, moduleProperties);
        PoiHelper.clearPlaceholder(where, false);
    }

    public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
        Map dataObject = getData(moduleProperties);
        // The payload is nested twice: getData returns dataResult.data, and the chart data sits
        // under that map's own data key. If either is missing, the method returns and the chart
        // gets no series.
        if (dataObject == null || dataObject.get("data") == null) {
            return;
        }

        Map soureceData = (Map) dataObject.get("data");
        List<String> categories = new ArrayList<>(10);
        List<String> colorTitles = new ArrayList<>(10);
        List<Number[]> tableData = new ArrayList<>(10);

        // Without xAxis the category list stays empty, so any series that has values fails the
        // length check below.
        if (soureceData.get("xAxis") != null) {
            categories = (List<String>) soureceData.get("xAxis");
        }
        // Each series entry adds its name (an empty string when absent) and its data list as an
        // array. For example, two series named A and B, each with three values, give colorTitles
        // [A, B] and two arrays of length 3.
        for (Map yData : (List<Map>) soureceData.get("series")) {
            colorTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
            List<Number> valArarry = (List<Number>) yData.get("data");
            tableData.add(valArarry.toArray(new Number[0]));
        }

        if (colorTitles.size() != tableData.size()) {
            throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。","FidmCalculate_4", "fi-bcm-formplugin",new Object[0]));
        }
        // Every series must have exactly one value per category. With four categories, a series of
        // three values throws KDBizException before anything is drawn.
        for (Number[] tableDatum : tableData) {
            if (tableDatum.length != categories.size()) {
                throw new KDBizException(ResManager.loadKDString("每个数组的元素个数,必须和序列中明细数量相同。","FidmCalculate_5", "fi-bcm-formplugin",new Object[0]));
            }
        }

        PoiHelper.createChartTitle(chart, moduleProperties, false);

        PoiHelper.setLegendStyle(chart, moduleProperties);
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);
        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);
        // rownum is the category count and sets the height of every data-sheet range. Column 0
        // holds the categories, and column i + 1 holds series i.
        int rownum = categories.size();

        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(categories.toArray(new String[0]),
                PoiHelper.setDataSheetRange(chart, rownum, 0), 0);

        // createData with ChartTypes.AREA produces area chart data, so the cast holds. Stacked
        // grouping draws each series on top of the ones before it.
        XDDFAreaChartData data = (XDDFAreaChartData) chart.createData(ChartTypes.AREA, bottomAxis, leftAxis);
        data.setGrouping(Grouping.STACKED);

        PoiHelper.setAxisFormat(chart, moduleProperties);
        PoiHelper.setAxisTextAngle(chart, moduleProperties);
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);
        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);

        // Series are added in list order, so series i here is the same element that getSerArray(i)
        // returns in the colour and label loops below.
        for (int i = 0; i < colorTitles.size(); i++) {
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(tableData.get(i),
                    PoiHelper.setDataSheetRange(chart, rownum, i + 1), i + 1);

            XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);
            PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1);
        }


        data.setVaryColors(true);

        for (int i = 0; i < colorTitles.size(); i++) {
            // Reads back the first area chart in the plot area, the one created above, and gives
            // series i a solid fill from PoiHelper.getCtdoptColor(i).
            CTAreaSer areaSer = chart.getCTChart().getPlotArea().getAreaChartArray(0).getSerArray(i);
            areaSer.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));

        }



        // Value labels are on unless dataFormat.y1.visible is false. When on, each series gets
        // labels that show only the value, using the number format and legend-key setting from the
        // y1 settings.
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
        if (dataFormatVisible) {
            for (int i = 0; i < colorTitles.size(); i++) {
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getAreaChartArray(0).getSerArray(i).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y1"));
                PoiHelper.setShowLegendKey(dLbls, moduleProperties, "y1");
                dLbls.addNewShowSerName().setVal(false);
                dLbls.addNewShowCatName().setVal(false);
                dLbls.addNewShowVal().setVal(true);
            }
        }

        // Grid lines and border are applied before plot, which is called last, once every series
        // and its formatting are in place.
        PoiHelper.setGridLine(chart, moduleProperties);
        PoiHelper.setBorder(chart, moduleProperties);
        chart.plot(data);
    }
}
