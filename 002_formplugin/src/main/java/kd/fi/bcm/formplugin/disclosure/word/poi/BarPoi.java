/*
 * Draws a bar or column chart into a Word run from the module JSON: bind creates the chart through
 * PoiHelper, fills it with createChart, then clears the run's placeholder. createChart reads the
 * x-axis categories and the named series and checks that their sizes match. It then writes the
 * categories with index 0 and series i with index i+1 into the chart's data sources. After that it
 * builds the axes, fill colours, data labels and styling, and plots last. The module "type" string
 * sets direction and grouping: column types draw vertical bars, and stacked types stack the series
 * with full overlap.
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
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;

/**
 * @Description: 绑定柱图
 */
public class BarPoi extends AbstractPoi {

	/**
	 * The placeholder is cleared only after createChart returns, so a validation exception thrown
	 * there leaves the placeholder text in the run.
	 */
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
		// With no "data" key the chart created by bind stays empty, and bind still clears the
		// placeholder.
		if (dataObject.get("data") == null) {
			return;
		}
		// The source map carries an "xAxis" list of category labels and a "series" list of maps,
		// each with "name" and a numeric "data" list.
		Map soureceData = (Map) dataObject.get("data");

		List<String> categories = new ArrayList<>(10);  // x轴数据
		List<String> colorTitles = new ArrayList<>(10); // y的维度
		List<Number[]> tableData = new ArrayList<>(10); // y轴数据

		// Without "xAxis" the categories stay empty, so the check below then accepts only series
		// with zero values.
		if (soureceData.get("xAxis") != null) {
			categories = (List<String>) soureceData.get("xAxis");
		}
		// A missing "series" list, or a series without "data", throws a NullPointerException here;
		// a missing name becomes an empty title.
		for (Object item : (List) soureceData.get("series")) {
			Map yData = (Map) item;
			colorTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
			List<Number> valArarry = (List<Number>) yData.get("data");
			tableData.add(valArarry.toArray(new Number[0]));
		}

		// 类型
		BarGrouping barGrouping = BarGrouping.CLUSTERED;
		// By default the bars are horizontal and clustered, and overlap -20 leaves a small gap
		// between bars of one category.
		BarDirection barDirection = BarDirection.BAR; // 默认是水平柱形图
		byte newOverlap = -20;
		String moduleType = moduleProperties.getString("type");
		// For example, STACKED_COLUMNAR sets both vertical direction and stacking, STACKED_BAR
		// stacks horizontal bars, CLUSTERED_COLUMNAR only turns bars vertical, and any other type
		// keeps the defaults.
		if (ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)
				|| ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)) {
			barDirection = BarDirection.COL;
		}
		if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)
				|| ModuleEnum.STACKED_BAR.getType().equals(moduleType)) {
			barGrouping = BarGrouping.STACKED;
			// Overlap 100 puts the stacked segments of one category in a single bar.
			newOverlap = (byte) 100;
		}

		// 验证数据的合法性
		if (colorTitles.size() != tableData.size()) {
			throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。", "WordUtils_0", "fi-bcm-formplugin", new Object[0]));
		}
		for (Number[] tableDatum : tableData) {
			// With 3 categories, every series must hold exactly 3 values; a series with 2 values
			// aborts the whole chart.
			if (tableDatum.length != categories.size()) {
				throw new KDBizException(ResManager.loadKDString("每个数组的元素个数,必须和", "WordUtils_1", "fi-bcm-formplugin", new Object[0]));
			}
		}

		PoiHelper.createChartTitle(chart, moduleProperties, false);

		// 轴数据生成
		int numOfPoints = categories.size(); // 条数
		XDDFDataSource<String> categoriesData = (XDDFDataSource) XDDFDataSourcesFactory.fromArray(categories.toArray(new String[0]),
				PoiHelper.setDataSheetRange(chart, numOfPoints, 0), 0);

		// 数列数据
		PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);

		// 配置坐标轴
		XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM); //底部轴设置
		XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT); //左侧轴设置
		// The value axis crosses the category axis at zero, and BETWEEN places each bar between
		// tick marks rather than on them.
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

		PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
		PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);
		PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);

		XDDFChartData data = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);

		for (int i = 0; i < tableData.size(); i++) {
			// Series i uses index i+1 for its values and title, because index 0 holds the shared
			// categories.
			XDDFChartData.Series series = data.addSeries(categoriesData,
					XDDFDataSourcesFactory.fromArray(tableData.get(i),
							PoiHelper.setDataSheetRange(chart, numOfPoints, i + 1), i + 1));
			PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1); //图表颜色区数据设置
		}

		// Grouping and overlap are written only for two or more series; a single series keeps the
		// grouping that createData set and gets no overlap element.
		if (tableData.size() > 1) {
			((XDDFBarChartData) data).setBarGrouping(barGrouping);  // 分组方式
			chart.getCTChart().getPlotArea().getBarChartArray(0).addNewOverlap().setVal(newOverlap);
		}

		data.setVaryColors(true); //设置每条柱形不同颜色

		// 区域设置颜色（CTBarSer：新建统计图中的‘数列’）
		for (int i = 0; i < colorTitles.size(); i++) {
			// The series were added in the same order above, and the size check keeps colorTitles
			// and tableData equal, so index i finds the matching bar series.
			CTBarSer ser = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(i);

			//设置柱形背景色
			CTShapeProperties shapeProperty = ser.addNewSpPr();
			shapeProperty.addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
		}

		// If no setting is given, labels are shown, and label position "0" means no explicit
		// position.
		boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
		String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "dataLabel", "0");
		if (dataFormatVisible) {
			for (CTBarSer ctBarSer : chart.getCTChart().getPlotArea().getBarChartArray(0).getSerList()) {
				// 增加柱形上面数据展示
				CTDLbls dLbls = ctBarSer.addNewDLbls();

				// 数字格式
				PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y1"));

				// 是否显示图例项标示
				PoiHelper.setShowLegendKey(dLbls, moduleProperties, "y1");

				// 是否显示数据标签的系列名称
				dLbls.addNewShowSerName().setVal(false);

				// 是否显示数据标签的类别名称
				dLbls.addNewShowCatName().setVal(false);

				// 看数据点在什么位置上显示，位置有中心、居左、居右、顶部、底部等
				if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
					// Any non-empty value other than "0" is passed as a data-label position name.
					dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
				}
			}
		}

		// 柱形方向
		((XDDFBarChartData) data).setBarDirection(barDirection);

		PoiHelper.setLegendStyle(chart, moduleProperties);
		PoiHelper.setGridLine(chart, moduleProperties);
		PoiHelper.setBorder(chart, moduleProperties);
		PoiHelper.setAxisFormat(chart, moduleProperties);
		PoiHelper.setAxisTextAngle(chart, moduleProperties);
		PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);
		// plot runs last, so every series, colour, label and style set above is in place when the
		// chart data is written.
		chart.plot(data);
	}

}
