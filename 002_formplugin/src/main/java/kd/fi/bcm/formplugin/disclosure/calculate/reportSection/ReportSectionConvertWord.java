/*
 * Turns the first sheet of an xlsx workbook, passed in as bytes, into a Word table node tree.
 * createReportSection finds the sheet's used area and builds one row node for each sheet row in
 * it. Each cell becomes a cell node carrying its text, font, colours, borders, alignment and merge
 * spans. The table is then cut down to the selected area and its widths are scaled from the module
 * properties. The sheet, selection and properties are set once by the constructor and read by
 * every later step, and formula cells are evaluated against the same workbook.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.excel.format.ExcelCellData;
import kd.fi.bcm.formplugin.disclosure.excel.format.ExcelDataFormatter;
import kd.fi.bcm.formplugin.disclosure.util.TypeUtils;
import kd.fi.bcm.formplugin.disclosure.word.ColorStyleHelper;
import kd.fi.bcm.formplugin.disclosure.word.WordConstants;
import kd.fi.bcm.formplugin.disclosure.word.WordNodeHelper;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordParagraphNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellBorder;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellBorders;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNodeEx;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableRowNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTextNode;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

public class ReportSectionConvertWord {
    private static WatchLogger logger =BcmLogFactory.getWatchLogInstance(ReportSectionConvertWord.class);

    /**
     * First sheet of the workbook parsed in the constructor; cell widths, merged regions and
     * formula evaluation all read from it.
     */
    private XSSFSheet xssSheet;
    private String selectedarea;
    /**
     * Module settings, read for the bookmark key, reportSection.columnType and widthRate, and
     * alignment; resetTableWidth skips scaling and alignment when this is null.
     */
    private JSONObject moduleProperties;
    /**
     * 转换word
     *
     * @param exceldata 原excel数据
     * @param selectedarea 选区范围
     * @param moduleProperties 数据集合
     */
    public ReportSectionConvertWord(byte[] exceldata, String selectedarea,JSONObject moduleProperties){
        String msg = "";
        // Null data fails at once with a localized KDBizException, before any parsing is tried.
        if (exceldata == null) {
            msg = ResManager.loadKDString("报表切片来源的报表模板解析无效。",
                    "ModuleDataGeneralHelper_16", "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }

        // The workbook is parsed once here, and every later call reuses this sheet.
        this.xssSheet = getXssSheet(exceldata);
        this.moduleProperties = moduleProperties;
        this.selectedarea = selectedarea;

    }

    /**
     * 创建报表切片对象
     *
     * @return 报表切片word节点对象
     * */
    public WordTableNode createReportSection(){
        WordTableNode tableNode = new WordTableNode();

        //先设置关键字作为节点标识
        String bookKey = DisclosureJsonHelper.getValue(this.moduleProperties,"bookmark","key","");
        // The node id is the bookmark key, or an empty string when the properties have none.
        tableNode.setId(bookKey);

        //获取范围
        Tuple<Integer, Integer> rangMax = getMaxRange(xssSheet);
        // The last index returned is inclusive, so the loop runs one past it. Every row adds a row
        // node, and a missing row is filled with empty cells, so row positions match the sheet.
        for(int i=0;i<rangMax.item1+1;i++){
            //设置行属性
            XSSFRow row = xssSheet.getRow(i);
            // A row node is added for every index, even an empty row, so that table row i stays
            // sheet row i; splitWordTableNode depends on this when it applies the selection.
            WordTableRowNode rowNode = new WordTableRowNode();
            if(row != null){
                //行高单位：缇。  1点=20缇
                rowNode.setHeight(row.getHeightInPoints() * 20.0);

                //行的单元格数量
                int coumnCount = rangMax.item2 < row.getLastCellNum()?rangMax.item2:(int)row.getLastCellNum();
                // Reads up to the smaller of the range's column bound and the row's own
                // getLastCellNum. A row with no cells returns -1 there, so it gets no cell nodes.
                for(int j=0;j<coumnCount;j++){
                    //创建单元格节点
                    XSSFCell cell = row.getCell(j);
                    WordTableCellNode cellNode = this.createWordTableCellNode(cell);

                    // A null node marks a cell covered by a merged region but not at its top-left,
                    // so it is left out, and the merge span on the top-left node stands for it.
                    if (cellNode != null){
                        rowNode.getChilds().add(cellNode);
                    }
                }
            }
            else{
                // A missing row is padded with the full column bound of empty cells that have no
                // borders.
                for(int j=0;j<rangMax.item2;j++){
                    rowNode.getChilds().add(this.createWordTableCellNode(null));
                }
            }
            // Splitting must run after every row is built, and widths are computed after the
            // split, so only the cells that are kept count toward the table width.
            tableNode.getChilds().add(rowNode);
        }

        //分割TableNode
        this.splitWordTableNode(tableNode);

        //根据当前excel页面设置各列宽度
        this.resetTableWidth(tableNode);
        return tableNode;
    }

    /**
     * 获得最大值范围
     *
     * @param sheet 工作表
     *
     * */
    private Tuple<Integer, Integer> getMaxRange(XSSFSheet sheet){
        //行范围，列范围
        int maxRowCount = sheet.getLastRowNum();
        // The result pairs a row index bound with a column count. Rows 0–5 with rows 4 and 5 blank
        // give a row value of 4, the first trailing blank row. With no trailing blank rows the
        // value is getLastRowNum itself. An all-blank sheet gives 0.
        int maxColumnCount = 0;

        //最后行，往前循环，如果某行为空，则行计数减一
        boolean rowContinue = true;
        // Walks upward from the last row. Once a non-empty row is found, rowContinue stays false
        // for the rest of the loop.
        for (int i=sheet.getLastRowNum();i>=0;i--){
            XSSFRow row = sheet.getRow(i);
            if(rowContinue){
                if(this.isEmptyRow(row)){
                    maxRowCount = i;
                }
                else{
                    rowContinue = false;
                }
            }

            // Only the last non-empty row and the rows above it feed the column count.
            // getLastCellNum is one past the last cell index, so this is a count and not an index.
            if(!rowContinue && (row != null) && (maxColumnCount < row.getLastCellNum())){
                maxColumnCount = row.getLastCellNum();
            }
        }

        //最后列，往前循环，如果某列为空，则列计数减一
        int maxColumnCountEx= maxColumnCount;
        boolean columnContinue = true;
        // Trims trailing empty columns in the same way. With a count of 6 and columns 4 and 5
        // blank, the result is 4, which is the exclusive bound the row loop in createReportSection
        // uses.
        for (int i=maxColumnCountEx-1;i>=0;--i){

            if (columnContinue){
                if(this.isEmptyColumn( sheet, maxRowCount, i)){
                    maxColumnCount = i;
                }
                else{
                    columnContinue = false;
                }
            }
        }
        return new Tuple<Integer, Integer>(maxRowCount, maxColumnCount);
    }

    /**
     * 判断行是否空
     * */
    private boolean isEmptyRow(XSSFRow row){
        //无数据也无格式
        if (row != null){
            // A null row counts as empty. A row is non-empty only if some cell has a type other
            // than BLANK, so cells that hold only formatting still count as empty.
            for(int j=0;j<row.getLastCellNum();j++){
                XSSFCell cell = row.getCell(j);
                if(cell != null){
                    if(cell.getCellType() != CellType.BLANK) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 判断列是否空
     * */
    private boolean isEmptyColumn(XSSFSheet sheet, int maxRowCount, int columnIndex){
        // Checks rows 0 to maxRowCount inclusive. Missing rows and missing cells are skipped
        // rather than counted as data.
        for(int i=0;i<maxRowCount+1;i++){
            XSSFRow row = sheet.getRow(i);
            if (row == null){
                continue;
            }

            XSSFCell cell = row.getCell( columnIndex);
            if(cell == null){
                continue;
            }

            if(cell.getCellType() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }

    /**
     *重置宽度
     *  2按A4页面宽度自适应
     *  其它按设置的宽度比例缩放
     * */
    private void resetTableWidth(WordTableNode tableNode){
        // With no properties the cell widths stay unscaled and the alignment is not set, but the
        // table width is still set below.
        if (moduleProperties != null){
            double widthRate = 1;
            String columnType = DisclosureJsonHelper.getValue(this.moduleProperties, "reportSection", "columnType", "1");
            // For columnType "2", a widest row of 21600 gives a rate of 10800/21600 = 0.5. Any
            // other value, including the default "1", uses the configured widthRate.
            if ("2".equals(columnType)){
                //按A4页面宽度
                //纵向A4标准宽度值：11906×16838tw，去除边框距离剩余宽度：10800twips(缇)
                double tableWidth = this.getWordTableNodeWidth(tableNode);
                if (tableWidth > 0){
                    widthRate = 10800.0/tableWidth;
                }

            }else{
                widthRate = DisclosureJsonHelper.getValue(this.moduleProperties, "reportSection", "widthRate", 1.0);
            }

            //Word TableRow 对齐方式
            String alignment = DisclosureJsonHelper.getValue(this.moduleProperties, "alignment", "1");
            // This alignment is read as a top-level key, not under reportSection, and falls back
            // to 1 when it can't be converted.
            tableNode.setAlignment(TypeUtils.convertValueToInt(alignment, 1));

            // A rate of exactly 1, or one that is zero or negative, leaves every size as it is.
            if ( (widthRate > 0) && (widthRate != 1) ){
                for (WordNode rowItem :tableNode.getChilds()){
                    WordTableRowNode row = (WordTableRowNode)rowItem;
                    row.setWidth(row.getWidth() * widthRate);
                    // Row heights scale by the same rate, so a fitted table keeps its proportions.
                    row.setHeight(row.getHeight() * widthRate);
                    for (WordNode cellItem:row.getChilds()){
                        WordTableCellNode cell = (WordTableCellNode)cellItem;
                        cell.setWidth(cell.getWidth() * widthRate);
                    }
                }
            }
        }

        // The table width is taken from the widest row after scaling, and is set only when it is
        // positive.
        double tableWidth = this.getWordTableNodeWidth(tableNode);
        if ( tableWidth > 0){
            tableNode.setWidth(tableWidth);
        }
    }

    /**
     * 获取TableNode宽度
     * @param tableNode WordTableNode
     * */
    private double getWordTableNodeWidth(WordTableNode tableNode){
        // The result is the largest row total, not the sum of all rows. Rows of 3000+2000 and 4000
        // give 5000.
        double maxRowWidth = 0;
        for (WordNode row :tableNode.getChilds()){
            //计算行总宽
            double rowWidth = 0;
            for (WordNode cell :row.getChilds()){
                rowWidth += ((WordTableCellNode) cell).getWidth();
            }
            if (rowWidth > maxRowWidth){
                maxRowWidth = rowWidth;
            }
        }

        return maxRowWidth;
    }

    /**
     * 分割TableNode
     * @param tableNode WordTableNode
     * */
    private void splitWordTableNode(WordTableNode tableNode){
        int[] startXY = null;
        int[] endXY = null;
        // A non-empty selection is expected in the form "start:end", for example "B2:D10". Without
        // one, every row and every cell that survives the merge filter is kept.
        if(StringUtils.isNotEmpty(this.selectedarea)){
            //选区起始位置
            String[] split = selectedarea.split(":");
            // As used below, index 0 of each coordinate pair is the column and index 1 is the row,
            // and both bounds are inclusive.
            startXY =ExcelUtils.pos2XY(split[0]);
            //选区结束位置
            endXY =ExcelUtils.pos2XY(split[1]);
        }

        //删除WordtableNode中属于合并范围内的末端节点
        WordNodeHelper.expand(tableNode);
        // After WordNodeHelper.expand, each row child is read as a WordTableCellNodeEx. Its
        // getBing marker decides whether the cell is kept, and getSource supplies the node that
        // goes into the result.
        List<WordNode> rowsNodes = new ArrayList<>(tableNode.getChilds().size());
        for (int i=0;i<tableNode.getChilds().size();i++){
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(i);
            // Rows outside the selection are dropped completely, not just emptied.
            if ((startXY !=null && i < startXY[1]) || (endXY !=null && i > endXY[1]) ){
                continue;
            }

            List<WordNode> cellNodes = new ArrayList<>(rowNode.getChilds().size());
            for(int j=0;j<rowNode.getChilds().size();j++){
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx) rowNode.getChilds().get(j);
                // && binds tighter than ||, so a cell is kept when its marker is empty, or
                // contains RowSpan.Begin, or contains ColumnSpan.Begin without RowSpan.Middle.
                // Null cells and all other markers are skipped.
                if (cellNode == null || !("".equals(cellNode.getBing()) || cellNode.getBing().contains("RowSpan.Begin") || cellNode.getBing().contains("ColumnSpan.Begin") && !cellNode.getBing().contains("RowSpan.Middle"))   ){
                    continue;
                }

                // The column filter uses the index within the expanded row, checked after the
                // merge filter.
                if ((startXY !=null && j < startXY[0]) || (endXY !=null && j > endXY[0])  ) {
                    continue;
                }

                cellNodes.add(cellNode.getSource());
            }

            //行中单元格集合重设
            rowNode.setChilds(cellNodes);
            // Each kept row node is reused with its cell list replaced, so its height and other
            // row settings carry over.
            rowsNodes.add(rowNode);
        }

        tableNode.setChilds(rowsNodes);
    }

    /**
     * 创建单元格节点：
     * */
    private  WordTableCellNode createWordTableCellNode(XSSFCell cell){
        // Every node gets one paragraph, even for a missing cell, so the text node always has a
        // parent.
        WordTableCellNode cellNode = new WordTableCellNode();
        WordParagraphNode paragraphNode = new WordParagraphNode();
        cellNode.getChilds().add(paragraphNode);
        if (cell != null){
            // The column's pixel width times 28; a 64-pixel column gives 1792. Nodes built for
            // missing cells get no width here.
            cellNode.setWidth(xssSheet.getColumnWidthInPixels(cell.getColumnIndex()) * 28.0);

            //设置单元格背景色
            XSSFCellStyle cellStyle = cell.getCellStyle();
            // An empty string from convertColor means no RGB was found, and the node's highlight
            // is left unset.
            String hightlightColor = this.convertColor(cellStyle.getFillBackgroundXSSFColor() );
            if (StringUtils.isNotEmpty(hightlightColor)){
                cellNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
            }

            //获取单元格合并属性
            kd.fi.bcm.common.Tuple<Integer, CellRangeAddress, Integer> cellMerged = getCellMerged( cell.getRowIndex(), cell.getColumnIndex() );
            // A result of 0 means the cell is covered by a merge, and the caller drops the null
            // node. A result of -1 means the cell is not merged, and no span is set.
            if (cellMerged.p1 == 0){
                return null;
            } else if (cellMerged.p1 == 1){
                // A region A1:B3 gives a row span of 3 and a column span of 2.
                int rowSpan = cellMerged.p2.getLastRow() - cellMerged.p2.getFirstRow() +1;
                if (rowSpan > 0) {
                    cellNode.setRowSpan(rowSpan);
                }

                int columnSpan = cellMerged.p2.getLastColumn() - cellMerged.p2.getFirstColumn() +1;
                if (columnSpan > 0) {
                    cellNode.setColumnSpan(columnSpan);
                }
            }

            //设置单元格边框
            cellNode.setBorders(getCellBorder(cellStyle));

            //设置单元格段落位置
            ParagraphAlignment paragraphAlignment =getAlignment(cell.getCellType(), cellStyle.getAlignment());
            // Alignment depends on both the cell type and the style, so that GENERAL numbers align
            // right.
            paragraphNode.setAlignment(paragraphAlignment);
            // The style's indentation level is passed straight through as the paragraph's left
            // indent in characters.
            paragraphNode.setLeftChars(cellStyle.getIndention());
        } else{
            // Missing cells get explicit None borders on all four sides instead of the default
            // borders.
            WordTableCellBorders headCellBorders = new WordTableCellBorders();
            headCellBorders.getLeft().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getRight().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getTop().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getBottom().setType(WordConstants.WordBorderType.None.getType());
            cellNode.setBorders(headCellBorders);
        }

        //写入cell文本
        WordTextNode textNode = createWordTextNode(cell);
        // createWordTextNode never returns null, so every cell node ends up with one text node,
        // possibly with no content.
        if (textNode != null){
            paragraphNode.getChilds().add( textNode);
        }

        return cellNode;
    }

    /**
     * 创建单元格文本节点：
     * */
    private WordTextNode createWordTextNode(XSSFCell cell){
        // For a null cell this stays an empty node with default formatting.
        WordTextNode textNode = new WordTextNode();

        if (cell != null){
            XSSFCellStyle cellStyle = cell.getCellStyle();

            //设置字体名
            if(StringUtils.isNotEmpty(cellStyle.getFont().getFontName())){
                textNode.setFontFamily(cellStyle.getFont().getFontName());
            }
            //设置字体大小：注意：poi字号设置小了，需放大一下
            if(cellStyle.getFont().getFontHeightInPoints()>0){
                // A 10-point font becomes 12.
                textNode.setFontSize(cellStyle.getFont().getFontHeightInPoints() * 1.2);
            }

            //设置字体色
            String fontColor = this.convertColor( cellStyle.getFont().getXSSFColor() );
            if (StringUtils.isNotEmpty(fontColor) ){
                textNode.setFontColor(ColorStyleHelper.getHexadecimalColor(fontColor));
            }

            //设置加粗等
            textNode.setBold( cellStyle.getFont().getBold());
            textNode.setItalic( cellStyle.getFont().getItalic());
            textNode.setStrikeThrough( cellStyle.getFont().getStrikeout());
            // Only the value 1, POI's single-underline code, maps to true; double and accounting
            // underlines do not.
            textNode.setUnderline( cellStyle.getFont().getUnderline() == 1);

            //设置数值字段
            this.setCellValue(cell,textNode);
        }

        return textNode;
    }

    /**
     * 设置单元格值
     * @param cell    xlsx单元格
     * @param textNode    word文本节点
     * */
    private void setCellValue(XSSFCell cell,WordTextNode textNode){
        try{
            String content = null;
            // Only STRING, NUMERIC and FORMULA cells produce text. BOOLEAN, BLANK and ERROR cells
            // leave the content unset.
            switch (cell.getCellType()) {
                case STRING:
                    content =cell.getStringCellValue();
                    break;
                case NUMERIC:
                    // The raw stored value is passed as the fallback text, used if formatting is
                    // skipped or fails.
                    ExcelCellData cellData =  this.getCellContentString(cell.getCellStyle(),cell.getNumericCellValue(),cell.getRawValue());
                    content = cellData.getDataString();
                    retsetCellFontColor(textNode, cellData);
                    break;
                case FORMULA:
                    //公式单元格取计算结果
                    content = "";
                    // The empty string is the fallback returned when evaluation yields nothing
                    // usable.
                    content = this.setCellValueByFormula(textNode, cell, content);
                    break;
                case BOOLEAN:
                case BLANK:
                case ERROR:
                default: break;
            }

            // Empty content is never written, so the node's content stays as it was.
            if (StringUtils.isNotEmpty(content)){
                textNode.setContent(content);
            }
        }catch(Exception ex){
            // Any failure is logged and swallowed, so the cell keeps its font settings but may
            // have no text.
            logger.error("dm wordconvert reportsection setCellValue eroor", ex);
        }

    }

    private String setCellValueByFormula(WordTextNode textNode, XSSFCell cell, String content){
        try{
            // A new evaluator is created for each formula cell. It evaluates against the workbook
            // the sheet belongs to.
            CellValue cellVal = xssSheet.getWorkbook().getCreationHelper().createFormulaEvaluator().evaluate(cell);
            if (cellVal == null){
                return content;
            }
            // Only string and numeric results produce text. Boolean, blank and error results
            // return the fallback unchanged.
            switch (cellVal.getCellType()) {
                case STRING:
                    content = cellVal.getStringValue();
                    break;
                case NUMERIC:
                    // The number is read from the evaluated result in cellVal.
                    ExcelCellData cellData =  getCellContentString(cell.getCellStyle(),cellVal.getNumberValue(), "");
                    // Unlike stored numbers, the fallback text here is empty, so a formatting
                    // failure leaves the cell empty.
                    content = cellData.getDataString();
                    retsetCellFontColor(textNode, cellData);
                    break;
                case BOOLEAN:
                case BLANK:
                default: break;
            }
        }catch(Exception ex){
            logger.error("dm wordconvert reportsection setCellValueByFormula eroor", ex);
        }
        return content;
    }

    private void retsetCellFontColor(WordTextNode textNode,ExcelCellData cellData) {
        // The text turns red only when the formatted data is type 1, has at least one colour entry
        // and is negative. For example, -5 under a format that gives type 1 and a colour list
        // qualifies.
        if (cellData !=null && cellData.getType()==1 && cellData.getColorList().size()>0 && cellData.getData().compareTo(BigDecimal.ZERO)<0 ){
            textNode.setFontColor("#ff0000");
        }
    }

    private ExcelCellData getCellContentString(XSSFCellStyle cellStyle, double realValue, String defaultContent){
            // The default result holds the value, the caller's fallback text and type 0. It is
            // returned unchanged when there is no style.
            ExcelCellData cellData = new ExcelCellData(BigDecimal.valueOf(realValue),defaultContent,0);
        try{
            if (cellStyle == null){
                return cellData;
            }

            // Format index 0, an empty format string or "General" all count as the general format.
            if ( (cellStyle.getDataFormat() == 0) ||
                    StringUtils.isEmpty(cellStyle.getDataFormatString()) ||
                    cellStyle.getDataFormatString().equals("General")){
                //通用格式(用原数值串或默认串)
                DecimalFormat df = new DecimalFormat("");
                // The general format always gives type 0, so retsetCellFontColor never colours
                // these values.
                cellData = new ExcelCellData(BigDecimal.valueOf(realValue),df.format(realValue),0);

            }else{
                //按单元格的数据格式格式化
                    ExcelDataFormatter  dataFormatter = new ExcelDataFormatter();
                    // Any other format is passed to ExcelDataFormatter by both its index and its
                    // format string. That formatter sets the type and colour list checked by
                    // retsetCellFontColor.
                    cellData=dataFormatter.format(BigDecimal.valueOf(realValue),cellStyle.getDataFormat(),cellStyle.getDataFormatString());
            }
        }
        catch (Exception ex){
            // On failure, the result last assigned is returned, which may still be the default
            // holding the fallback text.
            logger.error("dm wordconvert reportsection getCellContentString eroor", ex);
        }

        return cellData;
    }

    /**
     * 获取单元格边框样式
     * @param cellStyle   xlsx单元格式
     * */
    private WordTableCellBorders getCellBorder(XSSFCellStyle cellStyle){
        // Each of the four sides is converted independently from the matching style border and its
        // colour.
        WordTableCellBorders borders = new WordTableCellBorders();

        setCellBorder(cellStyle.getBorderLeft(), cellStyle.getLeftBorderXSSFColor(),borders.getLeft());
        setCellBorder(cellStyle.getBorderRight(), cellStyle.getRightBorderXSSFColor(),borders.getRight());
        setCellBorder(cellStyle.getBorderTop(), cellStyle.getTopBorderXSSFColor(),borders.getTop());
        setCellBorder(cellStyle.getBorderBottom(), cellStyle.getBottomBorderXSSFColor(),borders.getBottom());
        return borders;
    }

    /**
     * 设置单元格边框样式
     * @param borderStyle   xlsx边框样式
     * @param xssfColor   边框颜色
     * @param wordTableCellBorder  word的单元格边框
     * */
    private void setCellBorder(BorderStyle borderStyle, XSSFColor xssfColor, WordTableCellBorder wordTableCellBorder){
        //边框样式
        double width = 0.5;
        // The width defaults to 0.5, and stays so for NONE, dashed, dotted and plain solid
        // borders. It is set even when the border type is None.
        if (borderStyle != null){
            if (borderStyle == BorderStyle.NONE){
                wordTableCellBorder.setType(WordConstants.WordBorderType.None.getType());
            }else if (borderStyle == BorderStyle.MEDIUM){
                wordTableCellBorder.setType(WordConstants.WordBorderType.Medium.getType());
                width =1.5;
            }else if (borderStyle == BorderStyle.DOUBLE || borderStyle == BorderStyle.THICK){
                // DOUBLE and THICK both become a Medium line of width 3. DOUBLE is not drawn as a
                // double line.
                wordTableCellBorder.setType(WordConstants.WordBorderType.Medium.getType());
                width =3;
            }else if (borderStyle == BorderStyle.HAIR || borderStyle == BorderStyle.DASH_DOT
                    || borderStyle == BorderStyle.DASH_DOT_DOT || borderStyle == BorderStyle.DASHED){
                wordTableCellBorder.setType(WordConstants.WordBorderType.Dashed.getType());
            }else if (borderStyle == BorderStyle.DOTTED){
                wordTableCellBorder.setType(WordConstants.WordBorderType.Dotted.getType());
            }else{
                // Every style not matched above, such as THIN, MEDIUM_DASHED or SLANTED_DASH_DOT,
                // becomes Solid.
                wordTableCellBorder.setType(WordConstants.WordBorderType.Solid.getType());
            }
        }else{
            //无边框
            wordTableCellBorder.setType(WordConstants.WordBorderType.None.getType());
        }

        //边框颜色
        String boderColor = this.convertColor(xssfColor);
        // The colour is set only when the RGB can be read; otherwise the border's colour is left
        // as it was.
        if (StringUtils.isNotEmpty(boderColor) ){
            wordTableCellBorder.setColor(boderColor);
        }

        //边框宽度
        wordTableCellBorder.setWidth( width);
    }

    /**
     * 获取单元的合并范围
     * @param row   行号
     * @param colunm   列号
     * @return 0：在合并区内（非合并单元格）, 1：完全一样(表明是Range的左上单元), -1，不在合并区内（正常单元格）
     * */
    private kd.fi.bcm.common.Tuple<Integer, CellRangeAddress, Integer> getCellMerged(int row, int colunm){
        // Regions are checked in the sheet's order, and the first match wins. Within a region, the
        // top-left test runs before the containment test, so a region's own anchor cell returns 1
        // and not 0.
        for(CellRangeAddress address:xssSheet.getMergedRegions()) {
            //1完全一样
            if( row == address.getFirstRow() && colunm == address.getFirstColumn()){
                return new kd.fi.bcm.common.Tuple<>(1,address,1);
            }

            //在合并区内
            boolean result = address.isInRange(row, colunm);
            if (result) {
                // The third element is 1 in every case. Callers read only the first two.
                return new kd.fi.bcm.common.Tuple<>(0,address,1);
            }
        }

        // No region contains the cell, so it is returned with a null range.
        return new kd.fi.bcm.common.Tuple<>(-1,null,1);
    }

    /**
     * 获取WordParagraph对齐方式
     * @param cellType   单元格式
     * @param horizontalAlignment   水平对齐方式
     * @return ParagraphAlignment 段落对齐方式
     * */
    private ParagraphAlignment getAlignment(CellType cellType, HorizontalAlignment horizontalAlignment){
        // Any alignment not handled below, including LEFT, stays LEFT.
        ParagraphAlignment alignment = ParagraphAlignment.LEFT;
        switch (horizontalAlignment){
            case CENTER:
            case CENTER_SELECTION:
                alignment = ParagraphAlignment.CENTER;
                break;
            case RIGHT:
                alignment = ParagraphAlignment.RIGHT;
                break;
            case JUSTIFY:
            case FILL:
                alignment = ParagraphAlignment.BOTH;
                break;
            case DISTRIBUTED:
                alignment = ParagraphAlignment.DISTRIBUTE;
                break;
            case GENERAL:
                // The type is checked against NUMERIC, so a formula cell with a numeric result and
                // GENERAL alignment stays left-aligned.
                if(cellType.equals(CellType.NUMERIC)){
                    alignment = ParagraphAlignment.RIGHT;
                }
                //不写,就是左对齐
                break;
            case LEFT:
            default:
                break;
        }

        return alignment;
    }

    /**
     * 颜色自定义转换成16进制颜色
     * @param xssColor 颜色
     * */
    private String convertColor(XSSFColor xssColor){
        if (xssColor == null){
            return "";
        }

        // Only the RGB bytes are used; any tint or alpha on the colour is ignored.
        byte[] rgb = xssColor.getRGB();
        if (rgb == null){
            return "";
        }

        // %02X formats a negative byte as its unsigned value, so bytes {-1, 0, 0} give "#FF0000".
        return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
    }

    /**
     * 获取XSSFSheet
     * @param  exceldata xlsx数据
     * */
    private XSSFSheet getXssSheet(byte[] exceldata){
        // The constructor has already rejected null data, but the null check keeps this helper
        // usable on its own.
        if (exceldata == null) {
            return null;
        }

        // try-with-resources closes the byte stream. The workbook itself stays reachable through
        // the returned sheet and is used later for formula evaluation.
        try (InputStream in = new ByteArrayInputStream(exceldata)){
            XSSFWorkbook workbook = new XSSFWorkbook(in);
            //取第一个sheet
            XSSFSheet sheet = workbook.getSheetAt(0);
            // Only sheet 0 is converted, and any other sheets are ignored.
            return sheet;
        }catch(Exception ex){
            // A parse failure is logged and gives null instead of an exception.
            logger.error("dm reportsection read word eroor", ex);
            return null;
        }

    }
}
