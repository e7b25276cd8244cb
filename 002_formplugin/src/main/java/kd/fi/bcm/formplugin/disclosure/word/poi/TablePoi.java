/*
 * Renders a table module into a Word document at a template run's position. bind clears the run,
 * inserts a table aligned like the paragraph and passes it to createChart. When the data code is
 * not "0000", the table gets a single centred cell holding the data message and a bookmark.
 * Otherwise the serialized tableNode is parsed and WordConvert writes it into the table.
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

public class TablePoi extends AbstractPoi {

	public static void bind(XWPFRun where, JSONObject moduleProperties) {

		// One alignment value, defaulting to 2, sets both the paragraph alignment and, through
		// PoiHelper.tableAlignment, the table alignment.
		int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);
		String moduleId = moduleProperties.getString("id");
		// Falls back to the module id when the properties carry no bookmark key, so a bookmark
		// name is always available.
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
		XWPFDocument document = where.getDocument();
		XWPFParagraph paragraph = where.getParagraph();
		paragraph.setAlignment(ParagraphAlignment.valueOf(alignment));
		where.setText("", 0);
		
		XmlCursor cursor = paragraph.getCTP().newCursor();
		XWPFTable xwpfTable = document.insertNewTbl(cursor);
		xwpfTable.setTableAlignment(PoiHelper.tableAlignment(alignment));

		// When applied, removes the bookmarks named by the module id and bookmark key from the
		// anchor paragraph.
		Function<String, Boolean> callBack = msg -> {
			PoiHelper.removeBookMark(paragraph.getCTP(), new String[] { moduleId, bookMarkKey });
			return true;
		};
		createChart(xwpfTable, moduleProperties, callBack);
	}

	public static void createChart(XWPFTable table, JSONObject moduleProperties, Function callBack) {
		String moduleId = moduleProperties.getString("id");
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
		String resultCode = getDataCode(moduleProperties);
		if (!"0000".equals(resultCode)) {
			PoiHelper.deleteTable(table);
			String message = getDataMessage(moduleProperties);
			// The new cell starts with one paragraph, which the get(0) calls below rely on. Auto
			// width plus vertical and horizontal centring keep the message centred in the only
			// cell.
			XWPFTableCell targetCell = table.insertNewTableRow(0).addNewTableCell();
			
			CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
			cellW.setType(STTblWidth.AUTO);
			targetCell.getCTTc().getTcPr().addNewVAlign().setVal(STVerticalJc.CENTER);
			targetCell.getCTTc().getPList().get(0).addNewPPr().addNewJc().setVal(STJc.CENTER);
			targetCell.setText(message);
			
			// The bookmark name is derived from the key at row 0, column 0, the single cell
			// present.
			String newBookmarkKey = DisclosureBookmarkHelper.createBookmarName(bookMarkKey, 0, 0);
			PoiHelper.insertBookMark(targetCell.getParagraphs().get(0), moduleId, newBookmarkKey);
			return;
		}
		Map<String, Object> dataObject = getData(moduleProperties);
		// Without data or a tableNode entry, the inserted table is left untouched.
		if (dataObject == null || dataObject.get("tableNode") == null) {
			return;
		}
		PoiHelper.deleteTable(table);
		// The tableNode arrives in string form and is parsed back into a WordTableNode before
		// conversion.
		WordTableNode tableNode = (WordTableNode) WordNodeJsonHelper.parseObject(dataObject.get("tableNode").toString());
		new WordConvert().toTableWord(tableNode, table);
	}

}
