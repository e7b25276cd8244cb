package kd.fi.bcm.formplugin.adjust.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Writes an adjustment into the sheet of its entry page: row 0 holds the column heads, each
 * marked with its sign ("entitysign"); the rows below hold the entries.
 */
public class AdjustSpreadActionHandlerProxy {

    private static final String SIGN = "entitysign";

    private final AdjustModel adjust;
    private final SpreadManager spreadManager;

    /**
     * The sheet is written in memory; the page (view, spread control key, page cache) that shows
     * it sends it itself, and all three are null when an import builds the sheet.
     */
    public AdjustSpreadActionHandlerProxy(IFormView view, AdjustModel adjust, SpreadManager spreadManager, String spreadKey, IPageCache pageCache) {
        // Only the model and the sheet are kept, so view, spreadKey and pageCache may be null.
        this.adjust = adjust;
        this.spreadManager = spreadManager;
    }

    public AdjustModel getAdjust() {
        return adjust;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    /**
     * The column of each sign, read from the heads in row 0.
     */
    public Map<String, Integer> getIndexMap() {
        Map<String, Integer> indexMap = new LinkedHashMap<>(16);
        // Only signed heads in row 0 count. If two heads share a sign, the cell visited last sets
        // its column.
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.getRow() == 0 && cell.getUserObject(SIGN) != null) {
                indexMap.put(String.valueOf(cell.getUserObject(SIGN)), cell.getCol());
            }
        });
        return indexMap;
    }

    public AreaPositionManger getAreaPositionManger() {
        return new AreaPositionManger(getIndexMap());
    }

    /**
     * Adds a column after the last one, headed by the title and marked with the sign (and the
     * dimension, for a member column).
     */
    public void addColumnAutoCalColNum(String sign, String title, boolean locked, Dimension dim) {
        // The count of signed heads is the next column only while they fill columns 0..n-1 without
        // gaps; heads at 0, 1 and 2 give column 3.
        int col = getIndexMap().size();
        AdjustModelBuildServiceHelper.setColumnHeadCell(this, col, sign, title, dim);
        if (locked) {
            // The lock flag sits on the head cell in row 0, not on the entry cells below it.
            getCell(0, col).setUserObject("locked", Boolean.TRUE);
        }
    }

    public Cell setCellValue(int row, int col, Object value) {
        Cell cell = getCell(row, col);
        cell.setValue(value);
        return cell;
    }

    /**
     * Writes a plain value: with plain set, whatever member the cell held is dropped.
     */
    public Cell setCellValue(int row, int col, Object value, boolean plain) {
        Cell cell = setCellValue(row, col, value);
        // Clearing user objects also drops the sign and lock flags, so a plain write on a row-0
        // head removes that column from getIndexMap.
        if (plain) {
            cell.clearAllUserObject();
            cell.clearMembersOfUserObject();
            cell.getDimensions().clear();
        }
        return cell;
    }

    public Cell setFormula(int row, int col, String formula) {
        Cell cell = getCell(row, col);
        // The formula is stored as the user object "formula"; the cell's value is left unchanged.
        cell.setUserObject("formula", formula);
        return cell;
    }

    /**
     * Writes the member of the dimension into the cell, shown by the given text or else its name.
     */
    public Cell setDimensionCellValue(int row, int col, Dimension dim, long memberId, String text) {
        // A member not found leaves node null. The cell then shows the given text, or empty text,
        // and the helper is passed null.
        IDNumberTreeNode node = MemberReader.findMemberById(adjust.getModelId(), dim.getMemberEntityNumber(), memberId);
        Cell cell = setCellValue(row, col, text != null ? text : node == null ? "" : node.getName());
        return AdjustModelBuildServiceHelper.setDimensionCellValue(cell, dim, node);
    }

    private Cell getCell(int row, int col) {
        // Missing cells are created, so a write to an unused position does not fail; only sheet 0
        // is used.
        return spreadManager.getBook().getSheet(0).getOrCreateCell(row, col);
    }
}
