/*
 * Draws a doughnut chart into a Word run: bind creates the chart, createChart fills it, then the
 * placeholder is cleared. createChart reads a list of name/value entries and builds a name source
 * with index 0 and a value source with index 1. It adds them as the only series of a doughnut
 * chart inserted into the plot area. Each point gets its own fill colour, optional labels show
 * either values or percentages, and the hole is set to 50.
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

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDPt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTHoleSize;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieSer;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;

/**
 * @Description: 绑定圆环
 */
public class DoughnutPoi extends AbstractPoi {

	public static void bind(XWPFRun run, JSONObject moduleProperties) throws IOException, InvalidFormatException {

		// 初始化图表
		XWPFChart chart = PoiHelper.createChart(run, moduleProperties);

		// 创建数据
		createChart(chart, moduleProperties);

		// 清除模块占位符
		PoiHelper.clearPlaceholder(run, false);
	}

	/**
	 * 图形内容插入
	 */
	public static void createChart(XWPFChart chart, JSONObject moduleProperties) {

		// 获取数据
		Map dataObject = getData(moduleProperties);
		// specialMap may be null; it is read only for the series title.
		JSONObject specialMap = getSpecialMap(moduleProperties);

		List<String> bottomData = new ArrayList<>(2); // x轴数据
		List<BigDecimal> leftData = new ArrayList<>(2); // y轴数据

		// Both checks return before any title, legend or series is created, leaving the chart
		// empty.
		if (dataObject.get("data") == null) {
			return;
		}
		List<Map> soureceData = (List<Map>) dataObject.get("data");
		if (soureceData == null) {
			return;
		}

		for (Object item : soureceData) {
			Map yData = (Map) item;
			bottomData.add(yData.get("name") == null ? "" : yData.get("name").toString());
			// A missing value becomes zero; a value of any type other than BigDecimal throws a
			// ClassCastException on this cast.
			leftData.add(yData.get("value") == null ? new BigDecimal(0) : (BigDecimal) yData.get("value"));
		}

		// y轴维度名称
		String yName = null;
		if (specialMap != null) {
			// When detail_name is absent or empty, the series is left without a title.
			yName = (String) specialMap.get("detail_name");
		}

		PoiHelper.createChartTitle(chart, moduleProperties, false);
		PoiHelper.setLegendStyle(chart, moduleProperties);

		int rownum = bottomData.size();
		XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(bottomData.toArray(new String[0]),
				PoiHelper.setDataSheetRange(chart, rownum, 0), 0);
		XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(leftData.toArray(new BigDecimal[0]),
				PoiHelper.setDataSheetRange(chart, rownum, 1), 1);

		// The doughnut node is inserted at position 0, and later steps reach it with
		// getDoughnutChartArray(0).getSerArray(0), relying on it being the first doughnut chart
		// and holding this single series.
		XDDFChartData data = new DoughnutChartData(chart, chart.getCTChart().getPlotArea().insertNewDoughnutChart(0));
		data.setVaryColors(true); //显示每个数据点的颜色是否不同

		PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
		XDDFChartData.Series series = data.addSeries((XDDFDataSource) bottomDataSource, leftDataSource);
		if (StringUtils.isNotEmpty(yName)) {
			PoiHelper.setSeriesTitle(chart, series, yName, 1);
		}

		// 每个点颜色单独设置，即每个点颜色不同
		CTPieSer ser = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0);
		// For example, 4 entries give points idx 0 to 3, each filled with getCtdoptColor of its
		// own index.
		for (int cIndex = 0; cIndex < rownum; cIndex++) {
			CTDPt dpt = ser.addNewDPt();
			dpt.addNewIdx().setVal(cIndex);
			CTSRgbColor r = dpt.addNewSpPr().addNewSolidFill().addNewSrgbClr();
			r.xsetVal(PoiHelper.getCtdoptColor(cIndex));
		}

		/**
		 * 添加数据展示
		 */
		boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "visible", true);
		if (dataFormatVisible) {

			CTDLbls dLbls = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).addNewDLbls();

			// 数字格式
			PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "pie"));

			// 根据属性值判断，是否按照百分比扇形图显示
			String numbertype = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "numbertype", "1");
			// With numbertype "3" labels show percentages of the total; the default "1" and every
			// other value show the raw numbers.
			if ("3".equals(numbertype)) {
				dLbls.addNewShowPercent().setVal(true); // 显示百分比数据，同时不展示具体值
				dLbls.addNewShowVal().setVal(false);
			} else {
				dLbls.addNewShowVal().setVal(true); // 显示具体值
			}

			// 是否显示图例项标示
			PoiHelper.setShowLegendKey(dLbls, moduleProperties, "pie");

			// 是否显示数据标签的系列名称
			dLbls.addNewShowSerName().setVal(false);

			// 是否显示数据标签的类别名称
			dLbls.addNewShowCatName().setVal(false);
		}

		//圆环大小
		CTHoleSize holeSize = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).addNewHoleSize();
		// Hole size is a percentage of the doughnut's diameter, so 50 makes the hole half as wide
		// as the ring.
		holeSize.setVal((short)50);

		PoiHelper.setBorder(chart, moduleProperties);
		// plot writes the data sources into the chart after all point colours and labels are set.
		chart.plot(data);
	}
}
