/*
 * Renders a report-section module as a Word table at the position of a template run. bind empties
 * the run, inserts a new table at its paragraph and hands it to createChart. createChart either
 * writes the module's error message into a single bookmarked cell, or, when the data carries a
 * table node, fills the table through WordConvert. Both methods read the same module properties:
 * id, bookmark key (falling back to the id), alignment and data result.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.Function;

import kd.fi.bcm.formplugin.disclosure.base.DisclosureBookmarkHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.word.WordConvert;
import kd.fi.bcm.formplugin.disclosure.word.WordNodeJsonHelper;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public class ReportSectionPoi extends AbstractPoi {
	
	public static  void bind(XWPFRun where,JSONObject moduleProperties) {
		// Alignment defaults to 2 when absent. The same int sets the paragraph alignment and,
		// through PoiHelper.tableAlignment, the table alignment, so the two stay in step.
		int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);
		String moduleId = moduleProperties.getString("id");
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key",moduleId);
		XWPFDocument document = where.getDocument();
		XWPFParagraph paragraph = where.getParagraph();
		paragraph.setAlignment(ParagraphAlignment.valueOf(alignment));
		where.setText("", 0);
		// The cursor sits on the run's paragraph, so insertNewTbl places the new table at that
		// paragraph's position in the document body.
		XmlCursor cursor = paragraph.getCTP().newCursor();
		XWPFTable xwpfTable = document.insertNewTbl(cursor);
		xwpfTable.setTableAlignment(PoiHelper.tableAlignment(alignment));
		where.setText("", 0);
		
		// Applied only after a table node is found. It strips the bookmarks named by the module id
		// and bookmark key from the anchor paragraph once real table content replaces the
		// placeholder.
		Function<String, Boolean> callBack = msg -> {
			PoiHelper.removeBookMark(paragraph.getCTP(), new String[] {moduleId,bookMarkKey});
			return true;
		};
		createChart(xwpfTable,moduleProperties, callBack);
	}

	public static void createChart(XWPFTable table,JSONObject moduleProperties, Function callBack) {
		String moduleId = moduleProperties.getString("id");
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key",moduleId);
		String resultCode = getDataCode(moduleProperties);
		// Any code other than "0000" counts as failure, including a missing code.
		if(!"0000".equals(resultCode)) {
			PoiHelper.deleteTable(table);
			String message = getDataMessage(moduleProperties);
			// A new cell from addNewTableCell starts with one paragraph, which is why
			// getPList().get(0) and getParagraphs().get(0) below can index it.
			XWPFTableCell targetCell = table.insertNewTableRow(0).addNewTableCell();
			CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
			cellW.setType(STTblWidth.AUTO);
			targetCell.getCTTc().getTcPr().addNewVAlign().setVal(STVerticalJc.CENTER);
			targetCell.getCTTc().getPList().get(0).addNewPPr().addNewJc().setVal(STJc.CENTER);
			targetCell.setText(message);
			// The error cell gets its own bookmark, built from the key with row and column 0, 0
			// and tied to the module id.
			String newBookmarkKey = DisclosureBookmarkHelper.createBookmarName(bookMarkKey, 0, 0);
			PoiHelper.insertBookMark(targetCell.getParagraphs().get(0), moduleId,newBookmarkKey);
			return;
		}
		Map<String,Object> dataObject  = getData(moduleProperties);
		// Without data or a tableNode entry, the empty table and the paragraph's bookmarks are
		// left as they are.
		if(dataObject == null || dataObject.get("tableNode") == null) {
			return;
		}
		PoiHelper.deleteTable(table);
		if (callBack != null) {
			callBack.apply(null);
		}
		WordTableNode tableNode = (WordTableNode) WordNodeJsonHelper
				.parseObject(dataObject.get("tableNode").toString());
		new WordConvert().toTableWord(tableNode, table);
	}
}
