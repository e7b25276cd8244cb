/*
 * Converts between Word documents, read and written through Apache POI and the NiceXWPFDocument
 * class, and a tree of WordRootNode and WordNode objects, in both directions. fromWord reads the
 * default header, the default footer and the body into root nodes, turning paragraphs, tables,
 * runs, pictures, charts, page breaks and bookmarks into nodes. toWord builds a new document from
 * the content, head and foot roots by the reverse mapping. Instance state is kept across calls:
 * bookmarkLimits filters bookmarks on import, numStrMap assigns list keys on import, and numIdMap
 * with abstractNumIdStartIndex creates numberings on export. Several values round-trip by paired
 * scaling: indent ×420/÷420, leftChars ×100/÷100, border width ×8/÷8, and alignment codes 1, 2 and
 * 3.
 */
package kd.fi.bcm.formplugin.disclosure.word;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordImageNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordModuleNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordPageBreakNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordParagraphNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordRootNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellBorder;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellBorders;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNodeEx;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableRowNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTextNode;
import kd.fi.bcm.formplugin.disclosure.word.poi.PoiHelper;
import kd.fi.bcm.formplugin.disclosure.word.poi.WordModuleUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.impl.CTShdImpl;
import org.w3c.dom.Node;

/**
 * Description: word转换（导入导出）
 */
public class WordConvert {
	
	/**
	 * Used only by the module, page break, picture and chart-module steps, which log their
	 * failures and carry on instead of aborting the conversion.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordConvert.class);

	/**
	 * 书签限制列表
	 */
	private List<String> bookmarkLimits = new ArrayList<String>(2);
	
	/**
	 * Next abstract numbering id passed to WordStyleHelper.addOrderListStyle on export. It starts
	 * at 1 and is incremented once for each new "ol" key, so distinct keys get ids 1, 2, 3 and so
	 * on for the life of this instance.
	 */
	private int abstractNumIdStartIndex = 1;
    /**
     * Export side: maps an "ol..." list key to the num id returned by addOrderListStyle, so every
     * paragraph carrying the same key joins one list and continues its numbering.
     */
    private Map<String, BigInteger> numIdMap = new LinkedHashMap<String, BigInteger>(2);
    /**
     * Import side: maps an abstract numbering id whose first level text is "%1." to a generated
     * "ol-<id>" key, so paragraphs of the same source list share one key.
     */
    private Map<BigInteger, String> numStrMap = new LinkedHashMap<BigInteger, String>(2);
	
	/**
	 * 构造方法
	 */
	public WordConvert() {
		// With an empty limit list, createBookmarks accepts every bookmark name it finds.
		this.bookmarkLimits = new ArrayList<String>(2);
	}
	
	/**
	 * 构造方法
	 * @param bookmarkLimits
	 */
	public WordConvert(List<String> bookmarkLimits) {
		// The list is stored as given. When it is non-empty, only bookmark names contained in it
		// are kept on import. It must not be null, because createBookmarks calls size() on it.
		this.bookmarkLimits = bookmarkLimits;
	}
	
	/**
	 * word 导入
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public List<WordRootNode> fromWord(InputStream in) throws IOException {
		// Roots are added in the order head, foot, content, and only for the parts that exist.
		List<WordRootNode> rootNodes = new ArrayList<WordRootNode>(2);
		
		// Parses the whole package from the stream; an IOException from unreadable input
		// propagates to the caller.
		NiceXWPFDocument newDoc = new NiceXWPFDocument(in);
		
		// Only the default header and footer are read; first-page and even-page variants are not
		// converted.
		if(newDoc.getHeaderFooterPolicy() != null) {
			XWPFHeader header = newDoc.getHeaderFooterPolicy().getDefaultHeader();
			if(header != null) {
				WordRootNode headRootNode = createRootNode(WordConstants.WordContentType.Head.getType(), header.getBodyElements());
				// createRootNode always returns a node, so a header with no paragraphs or tables
				// still yields an empty Head root.
				if(headRootNode != null)
					rootNodes.add(headRootNode);
			}
			
			XWPFFooter footer = newDoc.getHeaderFooterPolicy().getDefaultFooter();
			if(footer != null) {
				WordRootNode footRootNode = createRootNode(WordConstants.WordContentType.Foot.getType(), footer.getBodyElements());
				if(footRootNode != null)
					rootNodes.add(footRootNode);
			}
		}
		
		// The body is converted last, so the Content root follows any head and foot roots in the
		// result.
		WordRootNode contentRootNode = createRootNode(WordConstants.WordContentType.Content.getType(), newDoc.getBodyElements());
		if(contentRootNode != null)
			rootNodes.add(contentRootNode);
		
		return rootNodes;
	}

	/**
	 * create node 
	 * @param contentType
	 * @param bodyElementList
	 * @return
	 */
	private WordRootNode createRootNode(int contentType, List<IBodyElement> bodyElementList) {
		// Children keep document order. Only paragraphs and tables are converted; every other body
		// element type is skipped.
		WordRootNode root = new WordRootNode(contentType);
		
		for(IBodyElement bodyElement : bodyElementList) {
			if(bodyElement instanceof XWPFParagraph) {
				XWPFParagraph x = (XWPFParagraph)bodyElement;
				WordParagraphNode paragraphNode = createParagraphNode(x);
				if(paragraphNode != null)
					root.getChilds().add(paragraphNode);
			}
			else if(bodyElement instanceof XWPFTable) {
				XWPFTable table = (XWPFTable)bodyElement;
				WordTableNode tableNode = createTableNode(table);
				if(tableNode != null)
					root.getChilds().add(tableNode);
			}
		}
		
		return root;
	}
	
	/**
	 * wordNode 转化 word
	 * @param rootNodes
	 * @return
	 * @throws IOException 
	 */
	public byte[] toWord(List<WordRootNode> rootNodes) throws IOException {
		// Each root is looked up by content type and may be null; toWordByType returns at once for
		// a null root.
		WordRootNode rootNode = WordRootNode.getFirst(rootNodes, WordConstants.WordContentType.Content.getType());
		WordRootNode headRootNode = WordRootNode.getFirst(rootNodes, WordConstants.WordContentType.Head.getType());
		WordRootNode footRootNode = WordRootNode.getFirst(rootNodes, WordConstants.WordContentType.Foot.getType());
		
		byte[] fileData = null;
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// The new document's styles are initialised before any content is written, because
			// paragraphs and tables later refer to style ids by name ("t1", and numeric heading
			// ids).
			NiceXWPFDocument newDoc = new NiceXWPFDocument();
			//word 属性设置
			WordStyleHelper.initCustomStyle(newDoc.getXWPFDocument(), 6);
			
			// Body content is written first. A header or footer is created only when its root has
			// children, and only then is the section's column and grid setup added.
			toWordByType(rootNode, newDoc);
			
			boolean isCreatePageSect = false;
			if(headRootNode != null && headRootNode.getChilds().size() > 0) {
				XWPFHeader header = newDoc.createHeader(HeaderFooterType.DEFAULT);
				toWordByType(headRootNode, header);
				
				isCreatePageSect = true;
			}
			
			if(footRootNode != null && footRootNode.getChilds().size() > 0) {
				XWPFFooter footer = newDoc.createFooter(HeaderFooterType.DEFAULT);
				toWordByType(footRootNode, footer);
				
				isCreatePageSect = true;
			}
		
			if(isCreatePageSect)
				headerFooterStyle(newDoc);
			
			// The document is serialised into memory. The try-with-resources closes the buffer,
			// and the catch rethrows the same exception to the caller.
			newDoc.write(outputStream);
			fileData = outputStream.toByteArray();
		} catch (Exception e) {
			throw e;
		} 
		
		return fileData;
	}
	
	private void headerFooterStyle(NiceXWPFDocument newDoc) {
		// Reuses the body's section properties or creates them, then appends a columns element
		// with one column (space "720") and a line-type document grid with char space 0 and line
		// pitch 312.
		CTSectPr sectPr = newDoc.getDocument().getBody().getSectPr();
		
		if(sectPr == null)
			sectPr = newDoc.getDocument().getBody().addNewSectPr();
		
		//添加grid
		CTColumn ctColumn = sectPr.addNewCols().addNewCol();
		ctColumn.setSpace("720");
		CTDocGrid ctDocGrid = sectPr.addNewDocGrid();
		ctDocGrid.setType(STDocGrid.Enum.forString("lines"));
		ctDocGrid.setCharSpace(BigInteger.valueOf(0));
		ctDocGrid.setLinePitch(BigInteger.valueOf(312));
	}

	/**
	 * word 转换 header/footer/content
	 * @param rootNode
	 * @param parentObject
	 */
	private void toWordByType(WordRootNode rootNode, Object parentObject) {
		// Writes nothing when the root is null or has no children, or when there is no target.
		if(rootNode == null || rootNode.getChilds().size() == 0 || parentObject == null)
			return;
		 
		for(WordNode node : rootNode.getChilds()) {
			// Dispatch uses the node's type code, not its class, so a node whose code disagrees
			// with its class fails at the cast.
			if(node.getType() == WordConstants.WordNodeType.Paragraph.getType()) {
				WordParagraphNode paragraphNode = (WordParagraphNode)node;
				if(paragraphNode == null)
					continue;
				
				// The target may be the document, a header or a footer; for any other target type
				// the node is dropped.
				if(parentObject instanceof NiceXWPFDocument) {
					toParagraphWord(paragraphNode, ((NiceXWPFDocument)parentObject).createParagraph());
				}
				else if(parentObject instanceof XWPFHeader) {
					toParagraphWord(paragraphNode, ((XWPFHeader)parentObject).createParagraph());
				}
				else if(parentObject instanceof XWPFFooter) {
					toParagraphWord(paragraphNode, ((XWPFFooter)parentObject).createParagraph());
				}
			}
			else if(node.getType() == WordConstants.WordNodeType.Table.getType()) {
				WordTableNode tableNode = (WordTableNode)node;
				if(tableNode == null)
					continue;
				
				if(parentObject instanceof NiceXWPFDocument) {
					// The body uses the no-argument createTable while header and footer use
					// createTable(1, 1); either way toTableWord fills the rows and cells already
					// present before creating more.
					toTableWord(tableNode, ((NiceXWPFDocument)parentObject).createTable());
				}
				else if(parentObject instanceof XWPFHeader) {
					toTableWord(tableNode, ((XWPFHeader)parentObject).createTable(1, 1));
				}
				else if(parentObject instanceof XWPFFooter) {
					toTableWord(tableNode, ((XWPFFooter)parentObject).createTable(1, 1));
				}
			}
		}
	}
	
	/**
	 * word 转化 word table
	 * @param sourceTableNode
	 * @param table
	 */
	public void toTableWord(WordTableNode sourceTableNode, XWPFTable table) { 
		// The source node is copied, and only the copy is passed to expand and read afterwards. A
		// null copy ends the method without touching the table.
		WordTableNode tableNode = (WordTableNode)WordNodeJsonHelper.copy(sourceTableNode);
		if(tableNode == null)
			return;
		
		// Every exported table gets style id "t1", whatever the source table used.
		table.setStyleID("t1");
		
		// Alignment code 2 gives CENTER, 3 gives RIGHT, and any other value gives LEFT.
		TableRowAlign tableRowAlign = toTableAlignment(tableNode);
		table.setTableAlignment(tableRowAlign);
		
		WordNodeHelper.expand(tableNode);
		
		// rowIndex walks the expanded rows. Existing table rows are reused in order and further
		// rows are appended with createRow.
		int rowIndex = 0;
		for(WordNode rowNodeItem : tableNode.getChilds()) {
			// After expand, each row child is read as a WordTableCellNodeEx that wraps the
			// original cell (getSource) with a span marker string (getBing).
			WordTableRowNode rowNode = (WordTableRowNode)rowNodeItem;
			if(rowNode == null)
				continue;
			
			XWPFTableRow row = null;
			if(table.getRows().size() > rowIndex)
				row = table.getRow(rowIndex);
			else 
				row = table.createRow();
			
			// Height is written only when positive, so a zero height leaves the row's height
			// unset.
			if(rowNode.getHeight() > 0) {
				row.setHeight((int)rowNode.getHeight());
			}
			
			int cellIndex = 0;
			for(WordNode cellNodeItem : rowNode.getChilds()) {
				WordTableCellNodeEx cellNode = (WordTableCellNodeEx)cellNodeItem;
				// A cell is written only if its marker is empty or contains RowSpan.Begin,
				// RowSpan.Middle or ColumnSpan.Begin. Cells with any other marker, and null cells,
				// are skipped and do not advance cellIndex, which keeps the Word row free of cells
				// covered by a horizontal span.
				if(cellNode == null || (!"".equals(cellNode.getBing())
						&& !cellNode.getBing().contains("RowSpan.Begin")  
						&& !cellNode.getBing().contains("RowSpan.Middle")  
						&& !cellNode.getBing().contains("ColumnSpan.Begin"))) {
					continue;
				}
				
				XWPFTableCell cell = null;
				if(row.getTableCells().size() > cellIndex)
					cell = row.getCell(cellIndex);
				else
					cell = row.createCell();
				
				CTTcPr ctTcPr = getTableCellCTTcPr(cell);
				
				boolean isEmpty = false;
				
				// A vertical merge start gets vMerge "restart". A marker can hold both Begin
				// flags, giving one cell both vMerge and gridSpan.
				if(cellNode.getBing().contains("RowSpan.Begin")) {
					CTVMerge ctvMerge = CTVMerge.Factory.newInstance();
					ctvMerge.setVal(STMerge.RESTART);
					ctTcPr.setVMerge(ctvMerge);
				} 
				
				// gridSpan takes the source cell's column span. For example, a source cell
				// spanning 3 columns becomes one Word cell with gridSpan 3, and the two covered
				// cells were dropped by the filter above.
				if(cellNode.getBing().contains("ColumnSpan.Begin")) {
					CTDecimalNumber ctDecimalNumber = ctTcPr.getGridSpan();
					if(ctDecimalNumber == null) {
						ctDecimalNumber = ctTcPr.addNewGridSpan();
					}
					ctDecimalNumber.setVal(BigInteger.valueOf(cellNode.getSource().getColumnSpan()));
				}
				
				// A cell continuing a vertical merge gets vMerge "continue" and no content or
				// style. It still takes a cell slot, so the columns of later cells in the row stay
				// aligned.
				if(cellNode.getBing().contains("RowSpan.Middle")) {
					CTVMerge ctvMerge = CTVMerge.Factory.newInstance();
					ctvMerge.setVal(STMerge.CONTINUE);
					ctTcPr.setVMerge(ctvMerge);
					
					isEmpty = true;
				} 
				
				if(!isEmpty) {
					// Only cells that carry content reach this call, so toTableCellWord always
					// receives false here.
					toTableCellWord(cellNode.getSource(), cell, isEmpty);
				}
					
				cellIndex++;
			}
			
			// Removes cells a reused row has beyond those written. For example, a row that already
			// had 4 cells where 2 were written loses its last 2 cells.
			if(row.getTableCells().size() > cellIndex) {
				int removeSize = row.getTableCells().size() - cellIndex;
				for(int i = 0; i < removeSize; i++) {
					row.removeCell(row.getTableCells().size() - 1);
				}
			}
			
			rowIndex++;
		}
		
		// The bookmark is added after all rows are filled, so the first cell's first paragraph
		// exists.
		toTableBookmark(tableNode, table);
	}

	/**
	 * 保留table 的 bookmark
	 * @param tableNode
	 * @param table
	 */
	private void toTableBookmark(WordTableNode tableNode, XWPFTable table) {
		// A table node without an id gets no bookmark.
		if(StringUtils.isEmpty(tableNode.getId())) {
			return;
		}
		// The bookmark start goes into the first paragraph of the first cell and the bookmark end
		// is appended at table level, so the bookmark encloses the table. Both ends share a
		// freshly generated global id. getTableBookmark reads the name back from the same place on
		// import.
		if(table.getRows().size() > 0 && table.getRows().get(0).getTableCells().size() > 0
				&& table.getRows().get(0).getCell(0).getParagraphs().size() > 0
				&& table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP() != null){
			long bookmarkId = GlobalIdUtil.genGlobalLongId();
			CTBookmark newBookMark = table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP()
					.addNewBookmarkStart();
			newBookMark.setName(tableNode.getId());
			newBookMark.setId(BigInteger.valueOf(bookmarkId));

			table.getCTTbl().addNewBookmarkEnd().setId(BigInteger.valueOf(bookmarkId));
		}
	}
	
	/**
	 * 定位表格位置
	 * @param tableNode
	 * @return
	 */
	private TableRowAlign toTableAlignment(WordTableNode tableNode) {
		// Reverse of getTableAlignment.
		TableRowAlign tableRowAlign = TableRowAlign.LEFT;
		if(tableNode.getAlignment() == 2) {
			tableRowAlign = TableRowAlign.CENTER;
		}
		else if(tableNode.getAlignment() == 3) {
			tableRowAlign = TableRowAlign.RIGHT;
		}
		return tableRowAlign;
	}
	
	/**
	 * 设置cell的样式
	 * @param cellNode
	 * @param cell
	 * @param isEmpty
	 */
	private void toTableCellWord(WordTableCellNode cellNode, XWPFTableCell cell, boolean isEmpty) {
		// Cell width is written as an integer string, so a width of 1500.7 becomes "1500". Cell
		// font colour goes to the shading colour attribute and the highlight colour goes to the
		// shading fill, mirroring createTableNode.
		CTTcPr ctTcPr = getTableCellCTTcPr(cell);
		if(cellNode.getWidth() > 0) {
			cell.setWidth(String.valueOf((int)cellNode.getWidth()));
		}
		
		if(!isEmpty) {
			if(StringUtils.isNotEmpty(cellNode.getFontColor())) {
				CTShd shd = ctTcPr.getShd();
				if(shd == null) {
					shd = cell.getCTTc().getTcPr().addNewShd();
				}
				// Strips the leading '#', so "#FF0000" is stored as "FF0000".
				shd.setColor(cellNode.getFontColor().replace("#", ""));
			}
			
			if(StringUtils.isNotEmpty(cellNode.getHightlightColor())) {
				CTShd shd = ctTcPr.getShd();
				if(shd == null) {
					shd = cell.getCTTc().getTcPr().addNewShd();
				}
				shd.setFill(cellNode.getHightlightColor().replace("#", ""));
			}
			
			// Borders are written before paragraphs; neither step depends on the other.
			toTableCellBorders(cellNode, cell);
			
			// Paragraph nodes fill the cell's existing paragraphs in order, and addParagraph adds
			// more once those run out.
			int paragraphIndex = 0;
			for(WordNode paragraphItemNode : cellNode.getChilds()) {
				WordParagraphNode paragraphNode = (WordParagraphNode)paragraphItemNode;
				if(paragraphNode == null)
					continue;
				
				XWPFParagraph paragraph = null;
				if(cell.getParagraphs().size() > paragraphIndex)
					paragraph = cell.getParagraphs().get(paragraphIndex);
				else
					paragraph = cell.addParagraph();
				
				toParagraphWord(paragraphNode, paragraph);
				
				paragraphIndex++;
			}
		}
	}
	
	/**
	 * 保留 cell 的 bordre 
	 * @param cellNode
	 * @param cell
	 */
	private void toTableCellBorders(WordTableCellNode cellNode, XWPFTableCell cell) {
		// Nothing is written when the node has no borders or its border set is marked default as a
		// whole.
		if(cellNode.getBorders() == null || cell.getCTTc() == null)
			return;
		
		if(cellNode.getBorders().isDefault()) {
			return;
		}
		
		CTTcPr ctTcPr = cell.getCTTc().getTcPr();
		if(ctTcPr == null) {
			ctTcPr = cell.getCTTc().addNewTcPr();
		}
		
		CTTcBorders ctTcBorders = ctTcPr.getTcBorders();
		if(ctTcBorders == null) {
			ctTcBorders = ctTcPr.addNewTcBorders();
		}
		
		// Each side that is not default gets a new side element; default sides are left
		// unspecified on the cell.
		if(!cellNode.getBorders().getLeft().isDefault()) {
			toTableCellBorderSingle(cellNode.getBorders().getLeft(), ctTcBorders.addNewLeft());
		}
		if(!cellNode.getBorders().getRight().isDefault()) {
			toTableCellBorderSingle(cellNode.getBorders().getRight(), ctTcBorders.addNewRight());
		}
		if(!cellNode.getBorders().getTop().isDefault()) {
			toTableCellBorderSingle(cellNode.getBorders().getTop(), ctTcBorders.addNewTop());
		}
		if(!cellNode.getBorders().getBottom().isDefault()) {
			toTableCellBorderSingle(cellNode.getBorders().getBottom(), ctTcBorders.addNewBottom());
		}
	}
	
	/**
	 * 保留 某一条bordre
	 * @param border
	 * @param ctBorder
	 */
	private void toTableCellBorderSingle(WordTableCellBorder border, CTBorder ctBorder) {
		// Type mapping: None gives "none", Dotted gives "dotted", Dashed gives "dashed", and
		// Medium or any other type gives "single".
		if(border == null || ctBorder == null)
			return;
		
		STBorder.Enum borderType = STBorder.Enum.forString("single");
		if(border.getType() == WordConstants.WordBorderType.None.getType())
			borderType = STBorder.Enum.forString("none");
		else if(border.getType() == WordConstants.WordBorderType.Medium.getType())
			borderType = STBorder.Enum.forString("single");
		else if(border.getType() == WordConstants.WordBorderType.Dotted.getType())
			borderType = STBorder.Enum.forString("dotted");
		else if(border.getType() == WordConstants.WordBorderType.Dashed.getType())
			borderType = STBorder.Enum.forString("dashed");
		
		ctBorder.setVal(borderType);
		try {
			// Width is multiplied by 8 and truncated, so 0.5 becomes 4 and 1.3 becomes 10. A null
			// colour makes replace throw, and the catch rethrows that exception unchanged.
			ctBorder.setColor(border.getColor().replace("#", ""));
			ctBorder.setSz(BigInteger.valueOf((int)(border.getWidth() * 8)));
		}
		catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * 获取cell的CTTcPr
	 * @param cell
	 * @return
	 */
	private CTTcPr getTableCellCTTcPr(XWPFTableCell cell) {
		// Returns the cell's properties element, creating it on first use, so callers can always
		// add vMerge, gridSpan or shading to it.
		CTTcPr ctTcPr = cell.getCTTc().getTcPr();
		if(ctTcPr == null) {
			ctTcPr = cell.getCTTc().addNewTcPr();
		}
		return ctTcPr;
	}
	
	/**
	 * 设置段样式
	 * @param paragraphNode
	 * @param paragraph
	 */
	private void toParagraphWord(WordParagraphNode paragraphNode, XWPFParagraph paragraph) {
		// Steps run in a fixed order: alignment, numbering, indentation, title style, paragraph
		// shading, then one run per text child. Numbering and indentation both read the node's
		// left value.
		paragraph.setAlignment(paragraphNode.getAlignment());
		
		toParagraphWordForNumber(paragraphNode, paragraph);
		
		setLeftChars(paragraph, paragraphNode);
		
		// Title style n becomes style id n+1, so title style 1 is written as style "2". This
		// mirrors createParagraphNode, which maps style "2" back to title style 1.
		if(paragraphNode.getTitleStyle() > 0) {
			paragraph.setStyle(String.valueOf(paragraphNode.getTitleStyle() + 1));
		}
		
		// Paragraph highlight goes to the shading fill and font colour to the shading colour, each
		// with '#' removed.
		if(StringUtils.isNotEmpty(paragraphNode.getHightlightColor()) && paragraph.getCTPPr() != null) {
			CTShd shd = paragraph.getCTPPr().getShd();
			if(shd == null) {
				shd = paragraph.getCTPPr().addNewShd();
			}
			shd.setFill(paragraphNode.getHightlightColor().replace("#", ""));
		}
		
		if(StringUtils.isNotEmpty(paragraphNode.getFontColor()) && paragraph.getCTPPr() != null) {
			CTShd shd = paragraph.getCTPPr().getShd();
			if(shd == null) {
				shd = paragraph.getCTPPr().addNewShd();
			}
			shd.setColor(paragraphNode.getFontColor().replace("#", ""));
		}
		
		// Only Text children produce runs; children of any other type are ignored here.
		for(WordNode textNode : paragraphNode.getChilds()) {
			if(textNode.getType() == WordConstants.WordNodeType.Text.getType())
				toTextWord((WordTextNode)textNode, paragraph);
		}
	}
	
	/**
	 * 设置段落的编号样式
	 * @param paragraphNode
	 * @param paragraph
	 */
	private void toParagraphWordForNumber(WordParagraphNode paragraphNode, XWPFParagraph paragraph) {
		// Numbering is written only when the node has a list key. The level is the node's left
		// value when positive, else 0, so left 2 gives level 2.
		if(StringUtils.isNotEmpty(paragraphNode.getNumIdStr())) {
			if(paragraphNode.getLeft() > 0)
				paragraph.setNumILvl(BigInteger.valueOf(paragraphNode.getLeft()));
			else
				paragraph.setNumILvl(BigInteger.valueOf(0));

			// Every numbered paragraph starts with num id 1; keys starting with "ol" then get
			// their own num id below, while other keys such as "ul" keep 1.
			paragraph.setNumID(BigInteger.valueOf(1));

			if (paragraphNode.getNumIdStr().startsWith("ol")) {
				// The first time a key appears, an ordered-list numbering is created with the next
				// abstract id and cached. For example, "ol-a" gets abstract id 1, "ol-b" gets 2,
				// and later "ol-a" paragraphs reuse the cached num id.
				if (numIdMap.get(paragraphNode.getNumIdStr()) == null) {
					numIdMap.put(paragraphNode.getNumIdStr(), WordStyleHelper.addOrderListStyle(paragraph.getDocument(), BigInteger.valueOf(abstractNumIdStartIndex)));
					abstractNumIdStartIndex++;
				}
				paragraph.setNumID(numIdMap.get(paragraphNode.getNumIdStr()));
			}
		}
	}
	
	/**
	 * 保留word文本样式
	 * @param textNode
	 * @param paragraph
	 */
	private void toTextWord(WordTextNode textNode, XWPFParagraph paragraph) {
		
		// Only the last bookmark key of the node is written. Its start is placed before the run
		// and its end after the run's children, so the bookmark encloses exactly this run.
		BigInteger bookmarkId = null;
		if(textNode.getBookMarkKeys().size() > 0) {
			bookmarkId = BigInteger.valueOf(GlobalIdUtil.genGlobalLongId());
			String bookmarkKey = textNode.getBookMarkKeys().get(textNode.getBookMarkKeys().size() - 1);
			
			CTBookmark newBookMark = paragraph.getCTP().addNewBookmarkStart();
			newBookMark.setName(bookmarkKey);
			newBookMark.setId(bookmarkId);
		}
		
		XWPFRun run = paragraph.createRun();
		
		if(StringUtils.isNotEmpty(textNode.getFontFamily())) {
			run.setFontFamily(textNode.getFontFamily());
		}
		
		// Font size is written only when positive, matching createTextNode, which stores only
		// positive sizes.
		if(textNode.getFontSize() > 0) {
			run.setFontSize(textNode.getFontSize());
		}
		
		if(StringUtils.isNotEmpty(textNode.getFontColor())) {
			run.setColor(textNode.getFontColor().replace("#", ""));
		}
		
		// The highlight is normalised by ColorStyleHelper. A result containing '#' is written as
		// run shading fill, and only when the run has no shading yet. Any other result is passed
		// to setTextHighlightColor as a named highlight. This mirrors createTextNode, which reads
		// a named highlight first and falls back to the shading fill.
		if(StringUtils.isNotEmpty(textNode.getHightlightColor())) {
			String hightlightColor = ColorStyleHelper.getHexadecimalColor(textNode.getHightlightColor());
			if(StringUtils.isNotEmpty(hightlightColor)) {
				if(hightlightColor.contains("#")) {
					CTRPr runCTRPr = run.getCTR().getRPr();
					if(runCTRPr == null)
						runCTRPr = run.getCTR().addNewRPr();
					
					if((runCTRPr.getShdList() == null || runCTRPr.getShdList().size() == 0)
							&& StringUtils.isNotEmpty(hightlightColor)) {
						runCTRPr.addNewShd().setFill(hightlightColor.replace("#", ""));
					}
				}
				else if(StringUtils.isNotEmpty(hightlightColor)) {
					run.setTextHighlightColor(hightlightColor.replace("#", ""));
				}
			} 
		}
		
		// Bold, italic and strike-through are set only when true, so false leaves them unset;
		// underline is always written explicitly as single or none.
		if(textNode.getBold()) {
			run.setBold(textNode.getBold());
		}
		if(textNode.getItalic()) {
			run.setItalic(textNode.getItalic());
		}
		if(textNode.getStrikeThrough()) {
			run.setStrikeThrough(textNode.getStrikeThrough());
		}
		if(textNode.getUnderline()) {
			run.setUnderline(UnderlinePatterns.SINGLE);
		}
		else 
			run.setUnderline(UnderlinePatterns.NONE);
		
		// The value is one of "baseline", "superscript" or "subscript", as produced by
		// convertToSTVerticalAlignRunEnum on import.
		run.setVerticalAlignment(textNode.getVerticalAlignment());
		
		// The text is set before the children, so pictures, page breaks and modules follow the
		// text inside the same run.
		run.setText(textNode.getContent());
		
		for(WordNode node : textNode.getChilds()) {
			if(node.getType() == WordConstants.WordNodeType.Image.getType())
				toImageWord((WordImageNode)node, run);
			else if(node.getType() == WordConstants.WordNodeType.PageBreak.getType()) {
				toPageBreakWord(run);
			}else if (node.getType() == WordConstants.WordNodeType.Module.getType()) {
				toModuleWord((WordModuleNode) node, run);
			}
		}
		
		// The bookmark end is added only after the run and its children, closing the range opened
		// above.
		if(bookmarkId != null)
			paragraph.getCTP().addNewBookmarkEnd().setId(bookmarkId);
	}

	/**
	 * Module creation failures are logged and swallowed, so one bad module leaves the rest of the
	 * export intact.
	 */
	private void toModuleWord(WordModuleNode moduleNode, XWPFRun run) {
		try {
			WordModuleUtils.createModule(run, moduleNode.getModuleProperties());
		} catch (Exception ex) {
			logger.error("dm wordconvert fail", ex);
		}
	}
	
	/**
	 * page break
	 * @param run
	 */
	private void toPageBreakWord(XWPFRun run) {
		// A page break is added inside the current run; a failure is logged and the export
		// continues.
		try {
			run.addBreak(BreakType.PAGE);
		}
		catch(Exception ex) {
			logger.error("dm wordconvert fail", ex);
		}
	}
	
	/**
	 * 插入图片
	 * @param imageNode
	 * @param run
	 */
	private void toImageWord(WordImageNode imageNode, XWPFRun run) {
		// Nodes without picture bytes, such as chart nodes created by creatCharts, are skipped.
		// Every picture is inserted as JPEG named "image.jpg", whatever its source format. Width
		// and height are treated as points and converted to EMU, so 100 becomes 1,270,000.
		try {
			if(imageNode.getData() == null)
				return;
			
			ByteArrayInputStream inputStream  = new ByteArrayInputStream(imageNode.getData());
			run.addPicture(inputStream, Document.PICTURE_TYPE_JPEG, "image.jpg", Units.toEMU(imageNode.getWidth()), Units.toEMU(imageNode.getHeight()));
		}
		catch(Exception ex) {
			logger.error("dm wordconvert fail", ex);
		}
	}
	
	/**
	 * 设置段落左缩进
	 * @param paragraph
	 * @param paragraphNode
	 */
	private void setLeftChars(XWPFParagraph paragraph, WordParagraphNode paragraphNode) {
		// Reuses or creates the indentation element even when both values are zero. leftChars is
		// multiplied by 100 and left by 420, so leftChars 3 gives 300 and left 2 gives 840. These
		// are the inverses of getParagraphLeftChars.
		CTInd ctInd = paragraph.getCTPPr().getInd();
		if(paragraph.getCTPPr().getInd() == null) {
			ctInd = paragraph.getCTPPr().addNewInd();
		}
		
		if(paragraphNode.getLeftChars() > 0)
			ctInd.setLeftChars(BigInteger.valueOf(100 * paragraphNode.getLeftChars()));
		
		if(paragraphNode.getLeft() > 0)
			ctInd.setLeft(BigInteger.valueOf(420 * paragraphNode.getLeft()));
	}
	
	/**
	 * word table source 转 table node
	 * @param table
	 * @return
	 */
	private WordTableNode createTableNode(XWPFTable table) {
		// Table width starts at 0 and is raised to the widest row's summed cell width.
		WordTableNode tableNode = new WordTableNode();
		tableNode.setWidth(0);
		tableNode.setAlignment(getTableAlignment(table));
		// The table's bookmark name is read, and passed to PoiHelper.removeBookMark, before the
		// cells' paragraphs are converted, so it becomes the table id instead of a run bookmark.
		tableNode.setId(getTableBookmark(table));
	
		// Keyed by the column position just after a cell, that is the running column index plus
		// the cell's span. It holds the cell node that started a vertical merge at that position,
		// until a cell without vMerge at the same position ends the merge.
		Map<Integer, WordTableCellNode> rowSpanBeginMap = new HashMap<>(2);
		
		for(XWPFTableRow row : table.getRows()) {
			WordTableRowNode rowNode = new WordTableRowNode();
			
			// columnIndex accumulates spans, so cells spanning 1, 2 and 1 columns get keys 1, 3
			// and 4.
			int columnIndex = 0;
			double rowWidth = 0;
			// Border settings from the row's table property exceptions, used by
			// createWordCellBorders when a cell side has no border of its own.
			CTTblBorders rowBorders = null;
			if(row.getCtRow() != null && row.getCtRow().getTblPrEx() != null)
				rowBorders = row.getCtRow().getTblPrEx().getTblBorders();
			
			for(XWPFTableCell cell : row.getTableCells()) {
				WordTableCellNode cellNode = new WordTableCellNode();
				
				// Cell shading colour becomes the font colour and shading fill becomes the
				// highlight, both normalised by ColorStyleHelper, mirroring toTableCellWord.
				if(cell.getCTTc() != null && cell.getCTTc().getTcPr() != null && cell.getCTTc().getTcPr().getShd() != null) {
					CTShdImpl shd = (CTShdImpl)cell.getCTTc().getTcPr().getShd();
					
					if(shd != null && shd.xgetColor() != null) {
						Object color = shd.xgetColor().getStringValue();
						cellNode.setFontColor(ColorStyleHelper.getHexadecimalColor(color));
					}
					
					if(shd != null && shd.xgetFill() != null) {
						Object hightlightColor = shd.xgetFill().getStringValue();
						cellNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
					}
				}
				
				for(XWPFParagraph paragraph : cell.getParagraphs()) {
					WordParagraphNode paragraphNode = createParagraphNode(paragraph);
					
					if(paragraphNode == null)
						continue;

					cellNode.getChilds().add(paragraphNode);
				}
				
				// Width is copied only when the cell sets tcW; otherwise the node keeps its
				// default width, which is still added to the row width.
				if(cell.getCTTc().getTcPr() != null && cell.getCTTc().getTcPr().isSetTcW())
					cellNode.setWidth(cell.getWidth());

				rowWidth += cellNode.getWidth();
				
				// gridSpan becomes the column span; without it the node keeps its default span,
				// which still counts toward columnIndex.
				if (cell.getCTTc().getTcPr() != null && cell.getCTTc().getTcPr().getGridSpan() != null
						&& cell.getCTTc().getTcPr().getGridSpan().getVal() != null) {
					cellNode.setColumnSpan(cell.getCTTc().getTcPr().getGridSpan().getVal().intValue());
				}

				columnIndex += cellNode.getColumnSpan();
				
				// A "restart" vMerge records this cell as the merge start. Any other vMerge value,
				// including an absent one, counts as a continuation: it adds one to the start
				// cell's row span and drops this cell. For example, a cell merged over three rows
				// ends with two added rows. A continuation with no recorded start is kept as an
				// ordinary cell.
				if(cell.getCTTc().getTcPr() != null && cell.getCTTc().getTcPr().getVMerge() != null) {
					if(cell.getCTTc().getTcPr().getVMerge().getVal() == STMerge.RESTART) {
						rowSpanBeginMap.put(columnIndex, cellNode);
					}
					else {
						WordTableCellNode cellRowSpanNode = rowSpanBeginMap.get(columnIndex);
						if(cellRowSpanNode != null) {
							cellRowSpanNode.setRowSpan(cellRowSpanNode.getRowSpan() + 1);
							
							// 被合并的单元格不单独保留
							continue;
						}
					}
				}
				else if(rowSpanBeginMap.containsKey(columnIndex)){
					rowSpanBeginMap.remove(columnIndex);
				}
				
				// Borders are null when neither the cell nor the row defines any.
				cellNode.setBorders(createWordCellBorders(cell, rowBorders));
				
				rowNode.getChilds().add(cellNode);
			}
			
			rowNode.setWidth(rowWidth);
			rowNode.setHeight(row.getHeight());
			
			tableNode.getChilds().add(rowNode);
			
			if(rowWidth > tableNode.getWidth())
				tableNode.setWidth(rowWidth);
		}
		
		return tableNode;
	}
	
	/**
	 * 保留table的 bookmark
	 * @param table
	 * @return
	 */
	private String getTableBookmark(XWPFTable table) {
		// Reads the first bookmark start in the first paragraph of the first cell. A named
		// bookmark becomes the table id and is passed to removeBookMark; otherwise null is
		// returned and the table has no id.
		if(table != null 
				&& table.getRows().size() > 0 
				&& table.getRows().get(0).getTableCells().size() > 0 
				&& table.getRows().get(0).getCell(0).getParagraphs().size() > 0
				&& table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP() != null) {
			
			CTP ctp = table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP();
			if(ctp.getBookmarkStartArray().length > 0) {
				CTBookmark bookmark = ctp.getBookmarkStartArray(0);
				if(bookmark != null && StringUtils.isNotEmpty(bookmark.getName())){
					String name = bookmark.getName();
					PoiHelper.removeBookMark(ctp, new String[]{name});
					return name;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * table 居中、居右、居左下位置 
	 * @param table
	 * @return
	 */
	private int getTableAlignment(XWPFTable table) {
		// Maps POI alignment to codes: CENTER gives 2, RIGHT gives 3, anything else, including
		// unset, gives 1.
		int alignment = 1;
		if(table.getTableAlignment() == TableRowAlign.CENTER)
			alignment = 2;
		else if(table.getTableAlignment() == TableRowAlign.RIGHT) 
			alignment = 3;
		
		return alignment;
	}
	
	/**
	 * create WordCellBorders
	 * @param cell
	 * @param rowBorders
	 * @return
	 */
	private WordTableCellBorders createWordCellBorders(XWPFTableCell cell, CTTblBorders rowBorders) {
		// Returns null when neither the cell nor the row has borders. Otherwise each side is
		// filled separately, with the cell's own side taking precedence over the row's.
		WordTableCellBorders borders = new WordTableCellBorders();
		CTTcBorders ctTcBorders = null;
		
		if(cell.getCTTc() != null && cell.getCTTc().getTcPr() != null) {
			ctTcBorders = cell.getCTTc().getTcPr().getTcBorders();
		}
		
		if(ctTcBorders == null && rowBorders == null)
			return null;
		
		createWordCellBordersSingle(ctTcBorders == null ? null : ctTcBorders.getLeft(),
				rowBorders == null ? null : rowBorders.getLeft(), borders.getLeft());

		createWordCellBordersSingle(ctTcBorders == null ? null : ctTcBorders.getRight(),
				rowBorders == null ? null : rowBorders.getRight(), borders.getRight());

		createWordCellBordersSingle(ctTcBorders == null ? null : ctTcBorders.getTop(),
				rowBorders == null ? null : rowBorders.getTop(), borders.getTop());

		createWordCellBordersSingle(ctTcBorders == null ? null : ctTcBorders.getBottom(),
				rowBorders == null ? null : rowBorders.getBottom(), borders.getBottom());
		
		return borders;
	}
	
	/**
	 * single WordCellBorder
	 * @param ctTcBorder
	 * @param rowBorder
	 * @param border
	 */
	private void createWordCellBordersSingle(CTBorder ctTcBorder, CTBorder rowBorder, WordTableCellBorder border) {
		// Precedence: the cell's border if present, else the row's; with neither, the side keeps
		// its defaults.
		if(border == null)
			return;
		
		if(ctTcBorder == null && rowBorder == null)
			return;
		
		if(ctTcBorder == null && rowBorder != null)
			ctTcBorder = rowBorder;
		
		if(ctTcBorder.xgetColor() != null) {
			Object colorObj = ctTcBorder.xgetColor().getStringValue();
			String color = ColorStyleHelper.getHexadecimalColor(colorObj);
			if(StringUtils.isNotEmpty(color)) {
				border.setColor(color);
			}
		}
		
		// sz is divided by 8 as a BigInteger before conversion, so the fraction is dropped: 12
		// gives 1, not 1.5, and 4 gives 0.
		BigInteger sz = ctTcBorder.getSz();
		if (sz != null) {
			BigInteger val = sz.divide(BigInteger.valueOf(8));
			border.setWidth(val.doubleValue());
		}
		
		// The type starts as Solid. "none" and "nil" give None. Values containing "double" or
		// "medium" stay Solid but recompute the width as sz/48 or sz/24, so a double border with
		// sz 48 gives width 1. Matching is by substring, so "dotDash" and "dashSmallGap" contain
		// neither "dotted" nor "dashed" and stay Solid.
		WordConstants.WordBorderType borderType = WordConstants.WordBorderType.Solid;
		if(ctTcBorder.getVal() == STBorder.Enum.forString("none") || 
				ctTcBorder.getVal() == STBorder.Enum.forString("nil")) {
			borderType = WordConstants.WordBorderType.None;
		}
		else if(ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("double")) {
			borderType = WordConstants.WordBorderType.Solid;
			
			if (sz != null) {
				BigInteger val = sz.divide(BigInteger.valueOf(48));
				border.setWidth(val.doubleValue());
			}
		}
		else if(ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("medium")) {
			borderType = WordConstants.WordBorderType.Solid;
			
			if (sz != null) {
				BigInteger val = sz.divide(BigInteger.valueOf(24));
				border.setWidth(val.doubleValue());
			}
		}
		else if(ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("dashed")) {
			borderType = WordConstants.WordBorderType.Dashed;
		}
		else if(ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("dotted")) {
			borderType = WordConstants.WordBorderType.Dotted;
		}
	
		border.setType(borderType.getType());
	}
	
	/**
	 * word paragraph source 转 Paragraph Node
	 * @param paragraph
	 * @return
	 */
	private WordParagraphNode createParagraphNode(XWPFParagraph paragraph) {
		// Alignment is copied as POI's enum. A style id parsing to more than 1 becomes title style
		// id−1, so style "3" gives title style 2; values of 1 or less give no title style.
		WordParagraphNode paragraphNode = new WordParagraphNode();
		paragraphNode.setAlignment(paragraph.getAlignment());
		
		if(StringUtils.isNotEmpty(paragraph.getStyle())) {
			int h = TypeUtils.convertValueToInt(paragraph.getStyle());
			if(h > 1)
				paragraphNode.setTitleStyle(h - 1);
		}
		
		createParagraphNodeForNumId(paragraphNode, paragraph);
		
		// Left is ind left divided by 420 and LeftChars is ind leftChars divided by 100, both
		// truncated: left 900 gives 2.
		paragraphNode.setLeft(getParagraphLeftChars(paragraph, "Left"));
		paragraphNode.setLeftChars(getParagraphLeftChars(paragraph, "LeftChars"));
		
		if(paragraph.getCTPPr() != null && paragraph.getCTPPr().getShd() != null) {
			CTShdImpl shd = (CTShdImpl)paragraph.getCTPPr().getShd();
			
			if(shd != null && shd.xgetColor() != null) {
				Object color = shd.xgetColor().getStringValue();
				paragraphNode.setFontColor(ColorStyleHelper.getHexadecimalColor(color));
			}
			
			if(shd != null && shd.xgetFill() != null) {
				Object hightlightColor = shd.xgetFill().getStringValue();
				paragraphNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
			}
		}
		
		// Carries the current bookmark group between runs under keys "key" and "textNodes". The
		// final call with null merges any group still open at the end of the paragraph.
		JSONObject lastBookMark = new JSONObject();
		List<XWPFRun> runs = paragraph.getRuns();
		for (XWPFRun run : runs) {
			WordTextNode text = createTextNode(run, paragraphNode);
			paragraphNode.getChilds().add(text);
			
			mergeBookMarkKey(paragraphNode, text, lastBookMark);
		}
		
		mergeBookMarkKey(paragraphNode, null, lastBookMark);
		
		return paragraphNode;
	}
	
	/**
	 * 段落号
	 * @param paragraphNode
	 * @param paragraph
	 */
	private void createParagraphNodeForNumId(WordParagraphNode paragraphNode, XWPFParagraph paragraph) {
		// Any paragraph with a numbering id starts as "ul". Only when the chain from num to
		// abstract numbering resolves and its first level text is exactly "%1." does it get an
		// "ol-" key, shared through numStrMap by every paragraph of that abstract numbering. Any
		// missing link returns early, leaving "ul".
		if (paragraph.getCTPPr() != null && paragraph.getCTPPr().getNumPr() != null
				&& paragraph.getCTPPr().getNumPr().getNumId() != null) {
			paragraphNode.setNumIdStr("ul");
			
			BigInteger numId = paragraph.getCTPPr().getNumPr().getNumId().getVal();
			if(numId == null)
				return;
			
			XWPFNum xwpfNum = null;
			if (paragraph.getDocument().getNumbering() != null)
				xwpfNum = paragraph.getDocument().getNumbering().getNum(numId);

			if (xwpfNum == null || xwpfNum.getCTNum() == null || xwpfNum.getCTNum().getAbstractNumId() == null)
				return;
			
			BigInteger abstractNumId = xwpfNum.getCTNum().getAbstractNumId().getVal();
			if(abstractNumId == null)
				return;
			
			XWPFAbstractNum abstractNum = paragraph.getDocument().getNumbering().getAbstractNum(abstractNumId);
			if(abstractNum == null)
				return;
			
			if(abstractNum == null || abstractNum.getCTAbstractNum() == null || abstractNum.getCTAbstractNum().getLvlArray().length == 0)
				return;

			if ("%1.".equals(abstractNum.getCTAbstractNum().getLvlArray(0).getLvlText().getVal())) {
				if (numStrMap.get(abstractNumId) == null) {
					numStrMap.put(abstractNumId, "ol-" + GlobalIdUtil.genGlobalLongId());
				}
				paragraphNode.setNumIdStr(numStrMap.get(abstractNumId));
			}
		}
	}

	/**
	 * 合并bookmarkkey
	 * @param paragraphNode
	 * @param text
	 * @param lastBookMark
	 */
	private void mergeBookMarkKey(WordParagraphNode paragraphNode, WordTextNode text, JSONObject lastBookMark) {
		// Groups consecutive childless text nodes that carry the same last bookmark key, compared
		// ignoring case. The key and list are read into locals first, so when a text starts a new
		// group or ends one, the previous group is still merged below.
		String lastBookMarkKey = lastBookMark.getString("key");
		List<WordTextNode> nodes  = (List<WordTextNode>)lastBookMark.get("textNodes");
		if(nodes == null)
			nodes = new ArrayList<WordTextNode>(2);
		
		if(text != null){
			// A text with children (a picture, chart or page break) ends the current group, and
			// does so before any bookmark check.
			if(text.getChilds().size() > 0)
				lastBookMark.clear();

			if(text.getChilds().size() <= 0 && text.getBookMarkKeys().size() > 0){
				String bookMark = text.getBookMarkKeys().get(text.getBookMarkKeys().size() - 1);
				
				// Same key: the text joins the group and the method returns, deferring the merge
				// until the group ends.
				if(bookMark.equalsIgnoreCase(lastBookMarkKey))
				{
					nodes.add(text);
					lastBookMark.put("textNodes", nodes);
					lastBookMark.put("key", bookMark);
					return;
				}
				else {
					List<WordTextNode> newNodes  = new ArrayList<WordTextNode>(2);
					newNodes.add(text);
					lastBookMark.put("textNodes", newNodes);
					lastBookMark.put("key", bookMark);
				}
			}
			else {
				lastBookMark.clear();
			}
		}
		
		// Nothing is merged for a group without a key or with a single node.
		if(StringUtils.isEmpty(lastBookMarkKey) || lastBookMarkKey == null || nodes.size() <= 1)
			return;
		
		// Contents are joined in order into the group's last node and the others are removed from
		// the paragraph. For example, runs "Net", "Inc", "ome" under one bookmark become a single
		// node holding "NetIncome".
		StringBuilder newContent = new StringBuilder();
		for(WordTextNode item : nodes)
			newContent.append(item.getContent());
		
		WordTextNode textNode = nodes.get(nodes.size() - 1);
		textNode.setContent(newContent.toString());
		nodes.remove(textNode);
		
		paragraphNode.getChilds().removeAll(nodes);
	} 
	
	/**
	 * 获取段落左缩进
	 * @param paragraph
	 * @param operType
	 * @return
	 */
	private int getParagraphLeftChars(XWPFParagraph paragraph, String operType) {
		// Returns 0 when there is no paragraph property or indentation element, and turns negative
		// quotients into 0.
		if(paragraph.getCTPPr() == null || paragraph.getCTPPr().getInd() == null)
			return 0;
		
		CTInd ctInd = paragraph.getCTPPr().getInd();
		if ("Left".equals(operType)) {
			BigInteger left = (BigInteger)ctInd.getLeft();
			if(left != null) {
				BigInteger result = left.divide(BigInteger.valueOf(420));
				return result.intValue() > 0 ? result.intValue() : 0;
			}
		} else {
			BigInteger leftChars = ctInd.getLeftChars();
			if (leftChars != null) {
				BigInteger result = leftChars.divide(BigInteger.valueOf(100));
				return result.intValue() > 0 ? result.intValue() : 0;
			}
		}
		return 0;
	}
	
	/**
	 * word文本样式转换
	 * @param run
	 * @param paragraphNode
	 * @return
	 */
	private WordTextNode createTextNode(XWPFRun run, WordParagraphNode paragraphNode) {
		// Builds one text node from a run's font, colours, styles, first text element, field
		// instruction, pictures, charts, page breaks and bookmarks.
		WordTextNode textNode = new WordTextNode();
		String fontfamily = run.getFontFamily();
		if (fontfamily == null)
			fontfamily = "";
		// Only positive font sizes are stored; other values leave the node's default.
		double fontSize = run.getFontSize();
		boolean bold = run.isBold();
		String hightlightColor = run.getTextHightlightColor().toString();

		textNode.setFontFamily(fontfamily);
		if (fontSize > 0)
			textNode.setFontSize(fontSize);

		textNode.setFontColor(ColorStyleHelper.getHexadecimalColor(run.getColor()));

		// A named highlight of "none" counts as no highlight, so the first run shading fill, if
		// any, is used instead.
		if (hightlightColor == null || hightlightColor.equalsIgnoreCase("none"))
			hightlightColor = "";

		if (StringUtils.isEmpty(hightlightColor) && run.getCTR() != null && run.getCTR().getRPr() != null
				&& run.getCTR().getRPr().getShdList() != null) {
			List<CTShd> shds = run.getCTR().getRPr().getShdList();
			if (shds.size() > 0 && shds.get(0).xgetFill() != null)
				hightlightColor = shds.get(0).xgetFill().getStringValue();
		}
		if (StringUtils.isNotEmpty(hightlightColor)) {
			textNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
		}

		textNode.setBold(bold);
		textNode.setItalic(run.isItalic());
		textNode.setStrikeThrough(run.isStrikeThrough());
		// Any underline pattern other than NONE counts as underlined; toTextWord writes it back as
		// SINGLE, so double or wavy underlines become single.
		textNode.setUnderline(run.getUnderline() != UnderlinePatterns.NONE);
		textNode.setVerticalAlignment(convertToSTVerticalAlignRunEnum(run.getVerticalAlignment()));

		// Only the run's first text element is read into the content.
		String content = run.getText(0);
		if (StringUtils.isNotEmpty(content)) {
			textNode.setContent(content);
		}

		// The field instruction is taken from the run two positions earlier. The original text is
		// stored before it is trimmed and upper-cased for parsing.
		String instrText = getInstrText(run);
		if (StringUtils.isNotEmpty(instrText)) {
			textNode.setInstrText(instrText);
			instrText = instrText.trim().toUpperCase();

			// For an instruction like IF(abc>0,"x","y") there are at least three comma parts; the
			// first, "IF(ABC>0", has "IF(" and ">0" removed, giving id "ABC" in upper case.
			if (instrText.indexOf("IF(") >= 0 && instrText.indexOf(">0") > 0) {
				if (instrText.split(",").length >= 3) {
					String first = instrText.split(",")[0];
					String id = first.replace("IF(", "").replace(">0", "").trim();
					textNode.setDataModeuleId(id);
				}
			}
		}

		// Children are added in the order pictures, charts, page breaks.
		List<WordImageNode> images = createImageNode(run);
		if (images.size() > 0)
			textNode.getChilds().addAll(images);

		List<WordImageNode> charts = creatCharts(run);
		if (charts.size() > 0)
			textNode.getChilds().addAll(charts);

		List<WordNode> breakNodes = createPageBreakNode(run);
		if (breakNodes.size() > 0)
			textNode.getChilds().addAll(breakNodes);

		// Bookmarks are read last because createBookmarks skips nodes with neither content nor
		// children.
		createBookmarks(run, textNode);

		return textNode;
	}
	
	/**
	 * Only the first inline of each drawing is examined; anchored drawings, which have no inline,
	 * are skipped. The r:id on the first child of the graphic data is resolved to a chart. A
	 * matching chart becomes an image node without bytes, named "Chart" plus the id, with its
	 * extent converted from EMU to points. For example, cx 1,270,000 gives 100 points, stored as
	 * width 78.125.
	 */
	private List<WordImageNode> creatCharts(XWPFRun run) {
		List<WordImageNode> images = new ArrayList<WordImageNode>(2);

		for (CTDrawing drawing : run.getCTR().getDrawingArray()) {
			if (drawing.getInlineArray().length == 0) {
				continue;
			}

			if (drawing.getInlineArray(0).getGraphic().getGraphicData().getDomNode().getChildNodes().getLength() == 0) {
				continue;
			}

			Node first = drawing.getInlineArray(0).getGraphic().getGraphicData().getDomNode().getChildNodes().item(0);
			Node idNode = first.getAttributes().getNamedItem("r:id");
			if (idNode != null) {
				String rid = idNode.getNodeValue();
				if (StringUtils.isNotEmpty(rid)) {
					double width = Units.toPoints(drawing.getInlineArray(0).getExtent().getCx());
					double height = Units.toPoints(drawing.getInlineArray(0).getExtent().getCy());
		
					XWPFChart chart = findChart(run, rid);
					if(chart != null)
					{
						WordImageNode imageNode = new WordImageNode();
						imageNode.setName("Chart" + String.valueOf(rid));
						imageNode.setData(null);
						imageNode.setWidth(width / 1.28d);
						imageNode.setHeight(height);
						imageNode.setDescription("");
	
						imageNode.setDataModeuleId(getModuleIdFromChart(chart));
						images.add(imageNode);
					}
				}
			}
		}

		return images;
	}
	
	/**
	 * Opens the chart's first relation as a workbook and returns the string in cell A1 of its
	 * first sheet, or "" when there is no relation, row or text. Any exception, such as
	 * getStringCellValue on a numeric A1, is logged and the value found so far is returned.
	 */
	private static String getModuleIdFromChart(XWPFChart chart) {
		String moduleId = "";
		try {
			if(chart.getRelations().size() == 0)
				return moduleId;
			
			POIXMLDocumentPart xlsPart = chart.getRelations().get(0);
            InputStream xlsin = xlsPart.getPackagePart().getInputStream();
            XSSFWorkbook workbook = new XSSFWorkbook(xlsin);
            
            XSSFSheet sheet = workbook.getSheetAt(0);
            XSSFRow row = sheet.getRow(0);
            if(row == null)
            	return moduleId;
			
            XSSFCell cell = row.getCell(0);
            
            if(cell == null || StringUtil.isEmptyString(cell.getStringCellValue()))
            	return moduleId;
            
            moduleId = cell.getStringCellValue();
            
            workbook.close();
		} catch (Exception ex) {
			logger.error("dm wordconvert getModuleIdFromChart fail", ex);
		}
        
		return moduleId;
	}
	
	/**
	 * Resolves the relation id to a package part, then returns the document chart whose part name
	 * matches. It returns null when the id is unknown or no chart matches.
	 */
	private XWPFChart findChart(XWPFRun run, String rid) {
		XWPFChart find = null;
		
		PackagePart part = run.getParagraph().getDocument().getPartById(rid);
		if(part == null)
			return find;
		
		for(XWPFChart chart : run.getParagraph().getDocument().getCharts())
		{
			if(chart.getPackagePart().getPartName().equals(part.getPartName()))
			{
				find = chart;
				break;
			}
		}
		
		return find;
	} 
	
	/**
	 * Runs with neither content nor children get no bookmarks. Each bookmark start in the
	 * paragraph, filtered by bookmarkLimits when that list is non-empty, is followed forward
	 * through its siblings. Reaching this run's node before the bookmarkEnd with the same id means
	 * the run lies inside the bookmark.
	 */
	private void createBookmarks(XWPFRun run, WordTextNode textNode) {
		if(StringUtils.isEmpty(textNode.getContent()) && textNode.getChilds().size() == 0)
			return;
		
		for(CTBookmark bookStart : run.getParagraph().getCTP().getBookmarkStartArray()) {
			String bookStartId = String.valueOf(bookStart.getId());
			String bookKey = WordNodeHelper.getNodeValue(bookStart.getDomNode(), "w:name");
			if(StringUtils.isEmpty(bookStartId) || StringUtils.isEmpty(bookKey) || (bookmarkLimits.size() > 0 && !bookmarkLimits.contains(bookKey)))
				continue;
			
			Node nextSibling = bookStart.getDomNode().getNextSibling();
			// The forward walk is capped at 1000 siblings per bookmark start.
			int maxCount = 1000;
			while(nextSibling != null && maxCount > 0) {
				maxCount--;
				
				if(nextSibling.equals(run.getCTR().getDomNode())) {
					// Every enclosing bookmark adds its key, and the last match also becomes the
					// node id; toTextWord writes back only the last key.
					textNode.getBookMarkKeys().add(bookKey);
					textNode.setId(bookKey);
					break;
				}
				
				if(nextSibling.getNodeName() != null && 
						nextSibling.getNodeName().equals("w:bookmarkEnd")) {
					String bookEndId = WordNodeHelper.getNodeValue(nextSibling, "w:id");
					if(bookStartId.equalsIgnoreCase(bookEndId))
						break;
				}
				
				nextSibling = nextSibling.getNextSibling();
			}
		}
	}
	
	/**
	 * 获取word源文件图片的属性
	 * @param run
	 * @return
	 */
	private List<WordImageNode> createImageNode(XWPFRun run) {
		// Each embedded picture with data becomes an image node holding its file name, bytes,
		// width, depth as height, and description; pictures without data are skipped.
		List<WordImageNode> images = new ArrayList<WordImageNode>(2);
		
		
		for (int i = 0; i < run.getEmbeddedPictures().size(); i++) {
			XWPFPicture picture = run.getEmbeddedPictures().get(i);
			if(picture.getPictureData() == null || picture.getPictureData().getData() == null)
				continue;
			
			WordImageNode imageNode = new WordImageNode();
			imageNode.setName(picture.getPictureData().getFileName());
			imageNode.setData(picture.getPictureData().getData());
			imageNode.setWidth(picture.getWidth());
			imageNode.setHeight(picture.getDepth());
			imageNode.setDescription(picture.getDescription());
			
			images.add(imageNode);
		}
		
		return images;
	}
	
	/**
	 * 获取run中的分页符
	 * @param run
	 * @return
	 */
	private List<WordNode> createPageBreakNode(XWPFRun run) {
		// Only breaks typed "page" become nodes; untyped, line and column breaks are ignored.
		List<WordNode> breakNodes = new ArrayList<WordNode>(2);
		
		for(int i = 0; i < run.getCTR().getBrArray().length; i++) {
			CTBr br = run.getCTR().getBrArray()[i];
			
			if(br.getType() != null && br.getType().toString().equals(STBrType.Enum.forString("page").toString())){
				WordPageBreakNode breakNode = new WordPageBreakNode();
				
				breakNodes.add(breakNode);
			}
		}
		
		return breakNodes;
	}

	/**
	 * 获取run前部分的属性
	 * @param run
	 * @return
	 */
	private String getInstrText(XWPFRun run) {
		// Returns "" when the run is first or second in its paragraph; otherwise the first
		// non-empty instruction text of the run two positions earlier.
		String instrText = "";

		XWPFParagraph paragraph = run.getParagraph();
		int index = paragraph.getRuns().indexOf(run);
		if ((index - 2) < 0)
			return instrText;

		CTText[] ctTexts = paragraph.getRuns().get(index - 2).getCTR().getInstrTextArray();
		for (int j = 0; j < ctTexts.length; j++) {
			String specail = ctTexts[j].getStringValue();
			if (StringUtils.isNotEmpty(specail)) {
				instrText = specail;
				break;
			}
		}

		return instrText;
	}
	
	/**
	 * 转换上下角标类型
	 * @param verticalAlignment
	 * @return
	 */
	private String convertToSTVerticalAlignRunEnum(STVerticalAlignRun.Enum verticalAlignment) {
		// Superscript and subscript are kept; every other value, null included, maps to
		// "baseline".
		String verticalAlignmentStr = "baseline";
		
		if(verticalAlignment == STVerticalAlignRun.Enum.forString("superscript"))
			verticalAlignmentStr = "superscript";
		else if(verticalAlignment == STVerticalAlignRun.Enum.forString("subscript"))
			verticalAlignmentStr = "subscript";
		
		return verticalAlignmentStr;
	}
}
