/*
 * Renders a pie chart into a Word run from module properties. bind creates the chart at the run,
 * fills it, then clears the placeholder. createChart turns a list of name/value maps into a
 * category column and a numeric column and adds one series with varying colours. It colours each
 * slice by its index and sets data labels from the "dataFormat"/"pie" settings before plotting.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDPt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class PiePoi extends AbstractPoi {

	/**
	 * The chart is created before the placeholder is cleared; if createChart returns early, the
	 * chart stays empty but the placeholder is still cleared.
	 */
	public static void bind(XWPFRun where, JSONObject moduleProperties) throws IOException, InvalidFormatException {
		XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
		createChart(chart, moduleProperties);
		PoiHelper.clearPlaceholder(where,false);
	}

	public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
		Map dataObject = getData(moduleProperties);
		JSONObject specialMap = getSpecialMap(moduleProperties);
		// Without a data list the method returns before the title, legend, border or plot are set.
		if (dataObject.get("data") == null) {
			return;
		}
		List<Map> soureceData = (List<Map>) dataObject.get("data");
		if (soureceData == null) {
			return;
		}
		JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "pie");
		List<String> bottomData = new ArrayList<String>(2);
		List<BigDecimal> leftData = new ArrayList<BigDecimal>(2);
		// Missing names become empty labels and missing values are converted from "0", keeping
		// both lists aligned by index; e.g. [{name:A,value:10},{value:null}] gives categories [A,
		// ""] and two values.
		for (Map item : soureceData) {
			bottomData.add(item.get("name") == null ? "" : item.get("name").toString());
			BigDecimal val = CalculateHelper.convertValueToDecimal(item.get("value") == null ? "0" : item.get("value").toString(), dataFormat);
			leftData.add(val);
		}
		String yName = null;
		if (specialMap != null) {
			// detail_name, when present and non-empty, becomes the series title.
			yName = (String) specialMap.get("detail_name");
		}
		
		PoiHelper.createChartTitle(chart, moduleProperties, false);
		PoiHelper.setLegendStyle(chart, moduleProperties);

		int rownum = bottomData.size();
		XDDFPieChartData data = (XDDFPieChartData) chart.createData(ChartTypes.PIE, null, null);
		data.setVaryColors(true);

		PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
		// With no rows no series is added, but the title, legend, border and plot still apply.
		if (rownum > 0) {
			// Categories go to data sheet column 0 and values to column 1, each over rownum rows.
			XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(bottomData.toArray(new String[0]), PoiHelper.setDataSheetRange(chart, rownum, 0), 0);
			XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(leftData.toArray(new BigDecimal[0]), PoiHelper.setDataSheetRange(chart, rownum, 1), 1);
			XDDFChartData.Series series = data.addSeries((XDDFDataSource) bottomDataSource, leftDataSource);
			if (StringUtils.isNotEmpty(yName)) {
				PoiHelper.setSeriesTitle(chart, series, yName, 1);
			}

			// The series just added is read back as raw XML, the first series of the first pie
			// chart, to attach per-point fills and data labels.
			CTPieSer ser = chart.getCTChart().getPlotArea().getPieChartArray(0).getSerArray(0);
			for (int cIndex = 0; cIndex < rownum; cIndex++) {
				// One data point per slice with index cIndex and a solid colour chosen by that
				// index.
				CTDPt dpt = ser.addNewDPt();
				dpt.addNewIdx().setVal(cIndex);
				dpt.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(cIndex));
			}
			
			// Labels default to visible when the setting is absent.
			boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "visible", true);
			if (dataFormatVisible) {
				CTDLbls dLbls = ser.addNewDLbls();
				PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "pie"));

				String numbertype = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "numbertype", "1");
				// numbertype "3" shows percentages instead of values; any other value, including
				// the default "1", shows the value.
				if ("3".equals(numbertype)) {
					dLbls.addNewShowPercent().setVal(Boolean.TRUE);
					dLbls.addNewShowVal().setVal(Boolean.FALSE);
				} else {
					dLbls.addNewShowVal().setVal(Boolean.TRUE);
				}		
				PoiHelper.setShowLegendKey(dLbls,moduleProperties,"pie");
				dLbls.addNewShowSerName().setVal(Boolean.FALSE);
				dLbls.addNewShowCatName().setVal(Boolean.FALSE);

				String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "dataLabel","0");
				// An empty dataLabel or "0" leaves the label position unset; other values are
				// passed on as label position names.
				if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
					dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
				}
			}

		}
		PoiHelper.setBorder(chart, moduleProperties);
		// plot runs even when no series was added.
		chart.plot(data);
	}

}
