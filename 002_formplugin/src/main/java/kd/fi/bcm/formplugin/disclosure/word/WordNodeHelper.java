/*
 * Flattens the merged cells of a Word table tree into one entry per grid column, then fixes the
 * widths of merged cells. expand rewrites every row's children as WordTableCellNodeEx wrappers
 * tagged RowSpan.Begin/Middle and ColumnSpan.Begin/Middle that point back to the source cell. It
 * then calls calWidth, which depends on that wrapping. getNodeValue is a separate,
 * case-insensitive DOM attribute lookup.
 */
package kd.fi.bcm.formplugin.disclosure.word;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNodeEx;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableRowNode;

import org.w3c.dom.Node;

public class WordNodeHelper {


    /**
     * 拆分行列合并,列合并继承后续合并标记，记录行合并起始信息和剩余行合并信息
     *
     * @param tableNode 表格节点
     */
    public static void expand(WordTableNode tableNode) {

        // Both maps live across rows: the first keys the grid column where a vertical merge
        // starts, and the second counts the rows of that merge still to place, starting at the
        // cell's rowSpan.
        Map<Integer, WordTableCellNode> rowSpanBeginMap = new HashMap<>(2);
        Map<WordTableCellNode, Integer> rowSpanCountMap = new HashMap<>(2);

        for (WordNode rowItem : tableNode.getChilds()) {
            WordTableRowNode rowNode = (WordTableRowNode) rowItem;
            if (rowNode == null) continue;

            // Grid column in the expanded row; it drifts from nodeCellIndex once merged entries
            // are inserted.
            int wordCellIndex = 0;

            List<WordNode> newCells = new ArrayList<>(2);
            for (int nodeCellIndex = 0; nodeCellIndex < rowItem.getChilds().size(); nodeCellIndex++) {

                String spanTag = "";

                WordTableCellNode cellNode = (WordTableCellNode) rowItem.getChilds().get(nodeCellIndex);
                if (cellNode != null) {

                    //处理行合并
                    WordTableCellNode cellMergeBeginNode = rowSpanBeginMap.get(wordCellIndex);
                    // While more than one row remains, the merge above covers this column: a
                    // Middle copy is emitted and nodeCellIndex steps back, so the same source cell
                    // is tried at the next grid column. Example: row 0 = [A rowSpan 2, B] and row
                    // 1 = [C] make row 1 [A RowSpan.Middle, C].
                    if (cellMergeBeginNode != null) {
                        int rowSpanCount = rowSpanCountMap.get(cellMergeBeginNode);
                        if (rowSpanCount>1){
                            rowSpanCountMap.put(cellMergeBeginNode, rowSpanCount - 1);
                            nodeCellIndex--;//nodeCell重新指回到当前的坐标位置，cellMergeBeginNode
                            cellNode = cellMergeBeginNode;
                            spanTag = "RowSpan.Middle";
                        }
                    }

                    //如果存在行合并,添加 行合并首标签
                    if (cellNode.getRowSpan() > 1 && !spanTag.contains("RowSpan")) {
                        // The RowSpan check stops a Middle copy from restarting its merge; a new
                        // Begin at this column replaces the earlier map entry.
                        spanTag = "RowSpan.Begin";
                        rowSpanBeginMap.put(wordCellIndex, cellNode);
                        rowSpanCountMap.put(cellNode, cellNode.getRowSpan());
                    }

                    //如果列合并，第一个节点添加列合并首标签
                    if (cellNode.getColumnSpan() > 1) {
                        // Tags join with ";", so a 2x2 merge starts with
                        // "RowSpan.Begin;ColumnSpan.Begin" followed by one ColumnSpan.Middle.
                        spanTag += (StringUtils.isNotEmpty(spanTag) ? ";" : "") + "ColumnSpan.Begin";
                    }

                    //添加当前节点适配节点，标记合并行为
                    newCells.add(new WordTableCellNodeEx(cellNode, spanTag));
                    wordCellIndex++;

                    //剩余拆分的列合并添加中间标签
                    for (int i = 1; i < cellNode.getColumnSpan(); i++) {
                        // A row-spanned Middle copy also reaches this loop, so its extra columns
                        // become plain ColumnSpan.Middle entries.
                        spanTag="ColumnSpan.Middle";
                        newCells.add(new WordTableCellNodeEx(cellNode, spanTag));
                        wordCellIndex++;
                    }
                }
            }

            // Covered grid columns after the last source cell still need their Middle entries.
            WordTableCellNode trailingBeginNode;
            // Example: row 0 = [A, B rowSpan 2] and row 1 = [C] make row 1 [C, B RowSpan.Middle].
            while ((trailingBeginNode = rowSpanBeginMap.get(wordCellIndex)) != null
                    && rowSpanCountMap.get(trailingBeginNode) > 1) {
                rowSpanCountMap.put(trailingBeginNode, rowSpanCountMap.get(trailingBeginNode) - 1);
                String trailingTag = "RowSpan.Middle" + (trailingBeginNode.getColumnSpan() > 1 ? ";ColumnSpan.Begin" : "");
                newCells.add(new WordTableCellNodeEx(trailingBeginNode, trailingTag));
                wordCellIndex++;
                for (int i = 1; i < trailingBeginNode.getColumnSpan(); i++) {
                    newCells.add(new WordTableCellNodeEx(trailingBeginNode, "ColumnSpan.Middle"));
                    wordCellIndex++;
                }
            }

            rowNode.setChilds(newCells); //更新行节点对应的列节点（包含拆分的标记信息）
        }

        //计算拆分后的单列节点的宽度
        calWidth(tableNode);
    }


    /**
     * 计算拆分后的宽度
     *
     * @param tableNode 表格节点
     */
    public static void calWidth(WordTableNode tableNode) {

        // Pass one records a width per grid column from cells spanning one column; a later row
        // overwrites an earlier one at the same column until the map holds as many entries as the
        // current row has cells.
        Map<Integer, Double> cellWidthMap = new HashMap<>(2);

        for (WordNode rowNodeItem : tableNode.getChilds()) {
            WordTableRowNode rowNode = (WordTableRowNode) rowNodeItem;
            if (rowNode == null) continue;

            int cellIndex = 0;
            for (WordNode cellNodeItem : rowNode.getChilds()) {

                // Only wrapped cells advance cellIndex, so this pass expects rows already
                // rewritten by expand.
                if(!(cellNodeItem instanceof WordTableCellNodeEx)) continue;
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx) cellNodeItem;

                if (cellNode == null) continue;

                //如果单列宽度全都采集完，直接跳过
                if(cellWidthMap.size() == rowNode.getChilds().size() ) break;

                //如果当前只有单列，直接记录宽度
                if (cellNode.getSource().getColumnSpan() == 1)
                    cellWidthMap.put(cellIndex, cellNode.getSource().getWidth());

                cellIndex++;
            }
        }


        // Pass two sets each Begin or untagged cell's source width to the sum of the columns it
        // spans; if any column lacks a width, the cell keeps its own. Example: row 0 = [A colSpan
        // 2] and row 1 = [B 100, C 200] give A a width of 300.
        for (WordNode rowNodeItem : tableNode.getChilds()) {
            WordTableRowNode rowNode = (WordTableRowNode) rowNodeItem;
            if (rowNode == null) continue;

            int cellIndex = 0;
            for (WordNode cellNodeItem : rowNode.getChilds()) {
                // This cast has no instanceof check, so any child that is not wrapped throws
                // ClassCastException.
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx) cellNodeItem;
                if (cellNode == null) continue;

                // Middle entries share the source cell, so skipping them sets each merged cell's
                // width once, from its first column.
                if(!cellNode.getBing().contains("Middle")){

                    double width=0;
                    boolean isCalSuccess=true;
                    for (int i = 0; i < cellNode.getSource().getColumnSpan(); i++) {

                        if(!cellWidthMap.containsKey(cellIndex + i)) {
                            isCalSuccess=false;
                            break;
                        }
                        width+=cellWidthMap.get(cellIndex+i);
                    }

                    if(isCalSuccess)
                    cellNode.getSource().setWidth(width);
                }

                cellIndex++;
            }

        }
    }


    /**
     * 匹配节点属性
     *
     * @param node     节点
     * @param nodeName 属性名
     * @return 属性值
     */
    public static String getNodeValue(Node node, String nodeName) {

        // node.getAttributes() is null for DOM nodes that are not elements, so node must be an
        // element; a missing attribute yields "".
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            if (node.getAttributes().item(i).getNodeName().equalsIgnoreCase(nodeName))
                return node.getAttributes().item(i).getNodeValue();
        }
        return "";

    }

}
