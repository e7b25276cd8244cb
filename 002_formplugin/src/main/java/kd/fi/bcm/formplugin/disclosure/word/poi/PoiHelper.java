/*
 * Static helpers that shape charts, tables and bookmarks in a Word document built with Apache POI,
 * driven by a JSON property object. A chart is first anchored at a run by createChart. It is then
 * styled step by step: title, legend, axes, grid lines, border and label formats. Each setting is
 * read through DisclosureJsonHelper with an inline default. Series titles go into row 0 of the
 * chart's embedded workbook and data ranges start below it. Several methods edit the low-level CT
 * XML objects directly, and two read private axis fields by reflection. The bookmark methods add,
 * find and remove start/end pairs in a paragraph's CTP, pairing them by id.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.xwpf.BodyContainer;
import com.deepoove.poi.xwpf.BodyContainerFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFTitle;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xddf.usermodel.text.XDDFTextBody;
import org.apache.poi.xddf.usermodel.text.XDDFTextParagraph;
import org.apache.poi.xddf.usermodel.text.XDDFTextRun;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTCatAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumFmt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STHexColorRGB;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

public class PoiHelper {

	private static final Log log = LogFactory.getLog(PoiHelper.class);

	/**
	 * Nine hex RGB strings used as a cyclic palette by getCtdoptColor; indexes past the end wrap
	 * around.
	 */
	private static List<String> CtdoptColorList = Arrays.asList("40A9FF", "45DAD1", "8785FB", "5372F0", "39CA26", "A0D911", "FFA940", "FFDB4A", "F57582");

	/**
	 * Width and height are read in centimetres and converted to EMUs at 360000 per centimetre, so
	 * the defaults 15 by 10 give 5400000 by 3600000. The alignment code (default 2) is resolved
	 * through ParagraphAlignment.valueOf and applied to the run's paragraph before the chart is
	 * anchored at the run.
	 */
	public static XWPFChart createChart(XWPFRun run, JSONObject moduleProperties) throws IOException, InvalidFormatException {

		int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);
		int width = DisclosureJsonHelper.getValue(moduleProperties, "width", 15);
		int height = DisclosureJsonHelper.getValue(moduleProperties, "height", 10);

		XWPFDocument document = run.getDocument();

		((XWPFParagraph) (Object) run.getParent()).setAlignment(ParagraphAlignment.valueOf(alignment));

		return document.createChart(run, width * 360000, height * 360000);
	}

	/**
	 * With clearParagraph the BodyContainer from BodyContainerFactory removes the placeholder run.
	 * Otherwise only the run's first text element is replaced with an empty string, which keeps
	 * the run and its formatting.
	 */
	public static void clearPlaceholder(XWPFRun run, boolean clearParagraph) {
		if (clearParagraph) {
			BodyContainer bodyContainer = BodyContainerFactory.getBodyContainer(run);
			bodyContainer.clearPlaceholder(run);

		} else {
			run.setText("", 0);
		}

	}

	/**
	 * Does nothing when title.visible is false. Otherwise it sets the title text (default empty)
	 * and then sizes the first run of the first title paragraph, which relies on setTitleText
	 * having produced that run. titleOverlay decides whether the title may overlap the plot area.
	 */
	public static void createChartTitle(XWPFChart chart, JSONObject moduleProperties, boolean titleOverlay) {

		boolean titleVisible = DisclosureJsonHelper.getValue(moduleProperties, "title", "visible", true);

		if (titleVisible) {
			double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "title", "fontSize", 10d);
			// MODIFY TITLE PROPERTY
			chart.setTitleText(DisclosureJsonHelper.getValue(moduleProperties, "title", "name", ""));

			XDDFTextRun sfp = chart.getTitle().getBody().getParagraphs().get(0).getTextRuns().get(0);
			sfp.setFontSize(new Double(fontSize));

			chart.setTitleOverlay(titleOverlay);
		}

	}

	/**
	 * The legend is touched only when it is visible and the chart is non-null. A fresh text body,
	 * holding an empty bodyPr and one paragraph with the default run font size, replaces any
	 * existing legend text, so every legend entry shares that size.
	 */
	public static void setLegendStyle(XWPFChart chart, JSONObject moduleProperties) {

		boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "legend", "visible", true);
		boolean overlay = DisclosureJsonHelper.getValue(moduleProperties, "legend", "overlay", true);
		LegendPosition position = PoiHelper
				.getLegendPosition(DisclosureJsonHelper.getValue(moduleProperties, "legend", "position", "1"));
		double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "legend", "fontSize", 10d);

		if (visiable && Objects.nonNull(chart)) {
			XDDFChartLegend chartLegend = chart.getOrAddLegend();
			chartLegend.setPosition(position);
			chartLegend.setOverlay(!overlay);//是否重叠
			XDDFTextBody legendTextBody = new XDDFTextBody(chartLegend);
			legendTextBody.getXmlObject().addNewBodyPr();
			legendTextBody.addNewParagraph().addDefaultRunProperties().setFontSize(new Double(fontSize));
			chartLegend.setTextBody(legendTextBody);
		}
	}

	/**
	 * Maps the codes "1" to "5" to TOP, BOTTOM, LEFT, RIGHT and TOP_RIGHT. Null or any other code
	 * falls back to TOP, e.g. "7" gives TOP.
	 */
	private static LegendPosition getLegendPosition(String position) {

		LegendPosition p = LegendPosition.TOP;
		if (Objects.nonNull(position)) {

			switch (position) {
			case "1":
				p = LegendPosition.TOP;
				break;
			case "2":
				p = LegendPosition.BOTTOM;
				break;
			case "3":
				p = LegendPosition.LEFT;
				break;
			case "4":
				p = LegendPosition.RIGHT;
				break;
			case "5":
				p = LegendPosition.TOP_RIGHT;
				break;
			default:
				break;
			}
		}

		return p;
	}

	/**
	 * 修改图表源数据,增加数据列
	 */
	public static CellReference setTitleInDataSheet(XWPFChart chart, String title, int column) {

		// Writes the title into row 0 of the chart's first embedded sheet, creating the row and
		// cell when missing. It returns an absolute reference to that cell, e.g. column 2 gives
		// $C$1 on that sheet. Any failure is logged and null is returned.
		try {
			XSSFWorkbook workbook = chart.getWorkbook();
			XSSFSheet sheet = workbook.getSheetAt(0);
			XSSFRow row = sheet.getRow(0);
			if (row == null) {
				row = sheet.createRow(0);
			}
			XSSFCell cell = row.getCell(column);
			if (cell == null) {
				cell = row.createCell(column);
			}
			cell.setCellValue(title);

			return new CellReference(sheet.getSheetName(), 0, column, true, true);

		} catch (Exception e) {
			log.error("setTitleInDataSheet error", e);
		}

		return null;
	}

	/**
	 * 修改图表源数据,增加数据列区域
	 */
	public static String setDataSheetRange(XWPFChart chart, int rownum, int col) {

		// Row 0 holds the series titles, so data starts at row 1. For example, rownum 3 and col 2
		// cover rows 1 to 3 of column 2 (C2:C4), returned as a sheet-qualified range string.
		return chart.formatRange(new CellRangeAddress(1, rownum, col, col));
	}

	public static void setSeriesTitle(XWPFChart chart, XDDFChartData.Series series, String title, int col) {

		// Writes the title into the data sheet first and then links the series name to that header
		// cell.
		series.setTitle(title, PoiHelper.setTitleInDataSheet(chart, title, col));
	}

	/**
	 * 设置数据格式
	 */
	public static void setFormatCode(CTDLbls dLbls, JSONObject dataFormat) {
		// A null format leaves the labels unchanged.
		if (dataFormat == null) {
			return;
		}
		// Percent labels are switched off and a number format is added with sourceLinked false, so
		// the code built by CalculateHelper overrides the format of the source cells.
		dLbls.addNewShowPercent().setVal(false);
		CTNumFmt fmt = dLbls.addNewNumFmt();

		fmt.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormat));
		fmt.setSourceLinked(false);

	}

	/**
	 * Acts only when axis.x.visible is true. The title text is set first, so the axis title
	 * element normally exists when getOrSetAxisTitle fetches it. The font size is applied only for
	 * a non-empty title and only if that lookup returned a title.
	 */
	public static void setXAxisTitleFontSize(XDDFCategoryAxis bottomAxis, JSONObject moduleProperties) {
		boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "visible", true);
		if (visiable) {
			String axisXTitle = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "title", "");
			double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "fontSize", 10d);
			bottomAxis.setTitle(axisXTitle);

			if (StringUtils.isNotEmpty(axisXTitle))// 标题不为空
			{
				XDDFTitle title = getOrSetAxisTitle(bottomAxis);
				if (Objects.nonNull(title)) {
					title.getBody().getParagraph(0).addDefaultRunProperties().setFontSize(new Double(fontSize));
				}
			}
		}
	}

	/**
	 * Same flow as the x-axis variant, but for a value axis whose settings sit under
	 * axis.<axisName>, e.g. "y1" or "y2".
	 */
	public static void setYAxisTitleFontSize(XDDFValueAxis leftAxis, String axisName, JSONObject moduleProperties) {

		boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "visible", true);
		String axisTitle = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "title", "");
		double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "fontSize", 10d);
		if (visiable) {
			leftAxis.setTitle(axisTitle);
			if (StringUtils.isNotEmpty(axisTitle)) {
				XDDFTitle title = getOrSetAxisTitle(leftAxis);
				if (Objects.nonNull(title)) {
					title.getBody().getParagraph(0).addDefaultRunProperties().setFontSize(new Double(fontSize));
				}
			}
		}
	}

	/**
	 * Reads the private ctValAx field of XDDFValueAxis by reflection to reach the axis XML, adds a
	 * title element if none exists, and wraps it in an XDDFTitle without a parent chart. Any
	 * reflection or XML error is swallowed and null is returned, which callers check.
	 */
	private static XDDFTitle getOrSetAxisTitle(XDDFValueAxis axis) {

		XDDFTitle title = null;

		try {
			Field ctValAxField = XDDFValueAxis.class.getDeclaredField("ctValAx");

			ReflectionUtils.makeAccessible(ctValAxField);

			CTValAx ctValAx = (CTValAx) ctValAxField.get(axis);

			if (!ctValAx.isSetTitle()) {
				ctValAx.addNewTitle();
			}

			title = new XDDFTitle(null, ctValAx.getTitle());

			return title;
		} catch (Exception ex) {

		}

		return title;
	}

	/**
	 * Category-axis counterpart that reads the private ctCatAx field; it also returns null on any
	 * failure.
	 */
	private static XDDFTitle getOrSetAxisTitle(XDDFCategoryAxis axis) {

		XDDFTitle title = null;

		try {
			Field ctCatAxField = XDDFCategoryAxis.class.getDeclaredField("ctCatAx");

			ReflectionUtils.makeAccessible(ctCatAxField);

			CTCatAx ctCatAx = (CTCatAx) ctCatAxField.get(axis);

			if (!ctCatAx.isSetTitle()) {
				ctCatAx.addNewTitle();
			}

			title = new XDDFTitle(null, ctCatAx.getTitle());

			return title;
		} catch (Exception ex) {

		}

		return title;
	}

	/**
	 * y1 左侧轴；y2 右侧轴 </br>
	 * 设置左右轴数据格式
	 * @param chart
	 * @param moduleProperties
	 */
	public static void setAxisFormat(XWPFChart chart, JSONObject moduleProperties) {
		// A null property object leaves the chart unchanged.
		if (moduleProperties == null)
			return;

		// The y1 format goes to the first value axis and the y2 format to the second, each only
		// when that axis exists, so a single-axis chart ignores y2. sourceLinked false makes the
		// custom code override the source formats.
		JSONObject dataFormatY1 = DisclosureJsonHelper.getJsonObject(moduleProperties, "axis", "y1", "dataFormat");
		if (dataFormatY1 != null) {
			int length = chart.getCTChart().getPlotArea().getValAxArray().length;
			if (length > 0) {
				CTNumFmt ct = chart.getCTChart().getPlotArea().getValAxArray(0).addNewNumFmt();
				ct.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormatY1));
				ct.setSourceLinked(false);
			}
		}
		JSONObject dataFormatY2 = DisclosureJsonHelper.getJsonObject(moduleProperties, "axis", "y2", "dataFormat");
		if (dataFormatY2 != null) {
			int length = chart.getCTChart().getPlotArea().getValAxArray().length;
			if (length > 1) {
				CTNumFmt ct = chart.getCTChart().getPlotArea().getValAxArray(1).addNewNumFmt();
				ct.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormatY2));
				ct.setSourceLinked(false);
			}
		}
	}

	/**
	 * x轴--文字垂直 设置x/y1/y2角度
	 * @param chart
	 * @param moduleProperties
	 */
	public static void setAxisTextAngle(XWPFChart chart, JSONObject moduleProperties) {
		if (moduleProperties == null)
			return;
		// Angles in degrees apply only when non-zero and within -90 to 90. DrawingML rotation is
		// counted in 60000ths of a degree, so 45 becomes 2700000. y1, y2 and x go to the first
		// value axis, the second value axis and the first category axis, each only if present.
		int angleY1 = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y1", "angle",0);
		if (angleY1 != 0 && angleY1>=-90 && angleY1<=90) {
			int length = chart.getCTChart().getPlotArea().getValAxArray().length;
			if (length>0) {
				chart.getCTChart().getPlotArea().getValAxArray(0).addNewTxPr().addNewBodyPr().setRot(angleY1*60000);
			}
		}
		int angleY2 = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y2", "angle",0);
		if (angleY2 != 0 && angleY2>=-90 && angleY2<=90) {
			int length = chart.getCTChart().getPlotArea().getValAxArray().length;
			if (length>1) {
				chart.getCTChart().getPlotArea().getValAxArray(1).addNewTxPr().addNewBodyPr().setRot(angleY2*60000);
			}
		}
		int angleX = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "angle",0);
		if (angleX != 0 && angleX>=-90 && angleX<=90) {
			int length = chart.getCTChart().getPlotArea().getCatAxArray().length;
			if (length>0) {
				chart.getCTChart().getPlotArea().getCatAxArray(0).addNewTxPr().addNewBodyPr().setRot(angleX*60000);
			}
		}
	}

	/**
	 * 轴刻度线
	 * @param chart
	 * @param moduleProperties
	 */
	public static void setGridLine(XWPFChart chart, JSONObject moduleProperties) {
		// When gridLine.visible is false nothing is added. The per-axis flags default to false, so
		// no grid line is drawn unless a flag is set.
		boolean visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "visible", true);
		if (!visible) {
			return;
		}
		boolean xVisible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "x", false);
		boolean y1Visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "y1", false);
		boolean y2Visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "y2", false);

		// Missing chart or plot-area XML ends the method without any change.
		CTChart ctChart = chart.getCTChart();
		if (ctChart == null) return;

		CTPlotArea plotArea = ctChart.getPlotArea();
		if (plotArea == null) return;

		CTCatAx[] ctArr = plotArea.getCatAxArray();
		if (ctArr != null && ctArr.length>0 && y1Visible)//左右刻度线
		{
			ctArr[0].addNewMajorGridlines();//x轴显示刻度线
		}
		CTValAx[] ctValAxes = plotArea.getValAxArray();
		if (ctValAxes != null && ctValAxes.length>0 )
		{
			if (xVisible) {
				ctValAxes[0].addNewMajorGridlines();//左y轴显示刻度线
			}
			if (ctValAxes.length > 1 && y2Visible) {
				ctValAxes[1].addNewMajorGridlines();//右y轴显示刻度线
			}
		}
	}

	/**
	 * Codes 1, 2 and 3 map to LEFT, CENTER and RIGHT, and any other value keeps CENTER. The chosen
	 * name is then matched against the TableRowAlign constants, so the result stays CENTER if no
	 * constant has that name.
	 */
	public static TableRowAlign tableAlignment(int alignmentVal) {
		TableRowAlign align = TableRowAlign.CENTER;

		String alignment = "CENTER";

		switch(alignmentVal) {
			case 1:
				alignment = "LEFT";
				break;
			case 2:
				alignment = "CENTER";
				break;
			case 3:
				alignment = "RIGHT";
				break;
			default:
				break;
		}
		for (TableRowAlign e : TableRowAlign.values()) {
			if (Objects.equals(e.name(), alignment)) {
				align = e;
			}
		}
		return align;
	}
	/**
	 * Convenience overload that bookmarks a run holding a single space.
	 */
	public static boolean insertBookMark(XWPFParagraph paragraph, String moduleId, String bookmarkKey) {

		return insertBookMark(paragraph, moduleId, bookmarkKey, " ");
	}

	/**
	 * Appends a bookmark start, a new run with the text and a bookmark end, in that order, so the
	 * bookmark encloses exactly the new run. Both ends share one id from GlobalIdUtil, and
	 * moduleId is used only in the log. Returns false, after logging, if any step throws.
	 */
	public static boolean insertBookMark(XWPFParagraph paragraph, String moduleId, String bookmarkKey, String text) {
		try {
			long bookmarkId = GlobalIdUtil.genGlobalLongId();
			CTBookmark newBookMark = paragraph.getCTP().addNewBookmarkStart();
			newBookMark.setName(bookmarkKey);
			newBookMark.setId(BigInteger.valueOf(bookmarkId));
			XWPFRun replaceRun = paragraph.createRun();
			replaceRun.setText(text);

			paragraph.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(bookmarkId));
		} catch (Exception ex) {
			log.error("insertBookMark moduleId=" + moduleId + ",error", ex);
			return false;
		}
		return true;
	}

	/**
	 * Scans bookmark starts in order and returns the first whose name contains any non-empty key
	 * as a substring, so key "ab" also matches "xab1". Returns null when nothing matches or on
	 * error.
	 */
	public static CTBookmark findBookMark(CTP ctp, String[] bookmarkKeys) {
		try {

			for (int dwi = 0; dwi < ctp.sizeOfBookmarkStartArray(); dwi++) {
				CTBookmark bookmark = ctp.getBookmarkStartArray(dwi);
				// 添加暂时返回数组第一个元素[使用 contains 包含更多相关数据集]
				for (String containValue : bookmarkKeys) {
					if (!StringUtils.isEmpty(containValue) && bookmark.getName().contains(containValue)) {

						return bookmark;
					}
				}

			}

			return null;
		} catch (Exception ex) {

			log.error("insertBookMark bookmarkKeys=" + JSONObject.toJSONString(bookmarkKeys) + ",error", ex);
			return null;
		}
	}

	public static void removeBookMark(CTP ctp, String[] bookmarkKeys) {

		try {
			int startIndex = -1;
			String boodStartId = "";
			// The break only leaves the key loop, so when several starts match, the last one wins.
			for (int dwi = 0; dwi < ctp.sizeOfBookmarkStartArray(); dwi++) {
				CTBookmark bookmark = ctp.getBookmarkStartArray(dwi);
				for (String containValue : bookmarkKeys) {
					if (!StringUtils.isEmpty(containValue) && bookmark.getName().contains(containValue)) {
						startIndex = dwi;
						boodStartId = bookmark.getId().toString();
						break;

					}
				}

			}

			int endIndex = -1;
			// The end whose id string equals the start's id, compared ignoring case, belongs to
			// the same bookmark.
			for (int dwi = 0; dwi < ctp.sizeOfBookmarkEndArray(); dwi++) {
				CTMarkupRange bookmark = ctp.getBookmarkEndArray(dwi);
				if (boodStartId.equalsIgnoreCase(bookmark.xgetId().getStringValue())) {
					endIndex = dwi;
					break;
				}
			}

			// Starts and ends live in separate arrays, so removing the start does not shift the
			// end index found above. Errors are logged and swallowed.
			if (startIndex >= 0) {
				ctp.removeBookmarkStart(startIndex);
			}

			if (endIndex >= 0) {
				ctp.removeBookmarkEnd(endIndex);
			}

		} catch (Exception ex) {

			log.error("removeBookMark bookmarkKeys=" + JSONObject.toJSONString(bookmarkKeys) + ",error", ex);

		}
	}

	public static void deleteTable(XWPFTable table) {

		// Each removal shifts the remaining rows up, so removing index 0 once per original row
		// empties the table. The count is taken before the loop because the list shrinks as rows
		// go.
		List<XWPFTableRow> rows = table.getRows();
		int rowLength = rows.size();
		for (int i = 0; i < rowLength; i++) {
			table.removeRow(0);
		}
	}

	/**
	 * A hidden border is written as a no-fill outline on the chart-space shape properties; a
	 * visible border leaves the default outline untouched.
	 */
	public static void setBorder(XWPFChart chart, JSONObject moduleProperties) {
		boolean visible = DisclosureJsonHelper.getValue(moduleProperties, "border", "visible", true);
		if (!visible) {
			chart.getCTChartSpace().addNewSpPr().addNewLn().addNewNoFill();
		}
	}

	/**
	 * Settings are read from axis.<axisName>. Empty strings are skipped, and unparsable values are
	 * logged without stopping the method.
	 */
	public static void setYAxisMinAndMax(XDDFValueAxis leftAxis, String axisName, JSONObject moduleProperties) {

		String minStr = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "min", "");
		String maxStr = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "max", "");
		if (StringUtils.isNotEmpty(minStr)) {
			double min = -1;
			try {
				min = Double.parseDouble(minStr);

			} catch (Exception ex) {

				log.error("Double convert fail minStr=" + minStr, ex);
			}
			if (min > -1) {
				leftAxis.setMinimum(min);
			}

		}

		if (StringUtils.isNotEmpty(maxStr)) {
			double max = -1;
			try {
				max = Double.parseDouble(maxStr);
			} catch (Exception ex) {

				log.error("Double convert fail maxStr=" + maxStr, ex);
			}
			if (max > -1) {
				leftAxis.setMaximum(max);
			}

		}

	}

	/**
	 * Axes are only hidden here, never shown: a false flag hides a non-null axis, and true leaves
	 * it as it is. The y2 flag is read only when a right axis is passed.
	 */
	public static void setAxisVisible(XDDFCategoryAxis bottomAxis, XDDFValueAxis leftAxis, XDDFValueAxis rightAxis,
			JSONObject moduleProperties) {

		boolean xVisible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "visible", true);
		if (!xVisible && bottomAxis != null) {
			bottomAxis.setVisible(xVisible);
		}

		boolean y1Visible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y1", "visible", true);
		if (!y1Visible && leftAxis != null) {
			leftAxis.setVisible(y1Visible);
		}

		if (rightAxis != null) {
			boolean y2Visible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y2", "visible", true);
			if (!y2Visible && rightAxis != null) {
				rightAxis.setVisible(y2Visible);
			}
		}

	}

	public static void setShowLegendKey(CTDLbls dLbls, JSONObject moduleProperties, String nodeName) {
		// An empty nodeName leaves the labels untouched. The legend key is shown only when the
		// node's visible flag (default true) and showLegendKey (default false) are both true.
		if (StringUtils.isEmpty(nodeName)) {
			return;
		}
		boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "visible", true);
		boolean showLegendKey = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "showLegendKey",
				false);

		dLbls.addNewShowLegendKey().setVal(visiable && showLegendKey);
	}

	/**
	 * Picks a palette colour by index modulo nine, e.g. index 10 gives entry 1, and wraps it in a
	 * new STHexColorRGB. The index is expected to be non-negative, since a negative remainder is
	 * not a valid list position.
	 */
	public static STHexColorRGB getCtdoptColor(int index) {

		int i = index % CtdoptColorList.size();

		STHexColorRGB hex = STHexColorRGB.Factory.newInstance();
		hex.setStringValue(CtdoptColorList.get(i));
		return hex;
	}

}
