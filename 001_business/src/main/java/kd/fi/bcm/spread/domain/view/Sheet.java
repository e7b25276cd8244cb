package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;

/** A sheet: its size and the cells that have content, by position (0-based). */
public class Sheet implements Serializable {

    private String name;
    private int maxRowCount;
    private int maxColumnCount;
    /**
     * Keyed by row in the high 32 bits and column in the low, so TreeMap order is row by row, then
     * column.
     */
    private final Map<Long, Cell> cells = new TreeMap<>();

    public Sheet() {
    }

    public Sheet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public int getMaxColumnCount() {
        return maxColumnCount;
    }

    public void setMaxColumnCount(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    /** The cells row by row, left to right. */
    public List<Cell> getCells() {
        // A copy, so an action run over it may add or replace cells.
        return new ArrayList<>(cells.values());
    }

    public void setCells(List<Cell> list) {
        // Replaces all cells; the row and column counts only grow, and a later cell at the same
        // position wins.
        cells.clear();
        list.forEach(this::putCell);
    }

    /** The cell at the position, or null when it has never been set. */
    public Cell getCell(int row, int col) {
        return cells.get(key(row, col));
    }

    /** The cell at the position, made (and the sheet grown) when missing. */
    public Cell getOrCreateCell(int row, int col) {
        Cell cell = getCell(row, col);
        if (cell == null) {
            cell = new Cell(row, col);
            putCell(cell);
        }
        return cell;
    }

    private void putCell(Cell cell) {
        cells.put(key(cell.getRow(), cell.getCol()), cell);
        // The size grows to cover the cell: a cell in row 9 makes at least 10 rows; nothing here
        // shrinks it.
        maxRowCount = Math.max(maxRowCount, cell.getRow() + 1);
        maxColumnCount = Math.max(maxColumnCount, cell.getCol() + 1);
    }

    private static long key(int row, int col) {
        // col must not be negative, since a negative int would sign-extend over the row bits. Row
        // 1, col 2 gives 4294967298.
        return ((long) row << 32) | col;
    }

    public void addRows(int count) {
        maxRowCount += count;
    }

    public void clear() {
        // Only the cells go; the row and column counts are kept.
        cells.clear();
    }

    public void iteratorCells(Consumer<Cell> action) {
        getCells().forEach(action);
    }

    /** The existing cells of rows startRow..endRow and columns startCol..endCol (inclusive). */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, Consumer<Cell> action) {
        for (Cell c : getCells()) {
            if (c.getRow() >= startRow && c.getRow() <= endRow && c.getCol() >= startCol && c.getCol() <= endCol) {
                action.accept(c);
            }
        }
    }

    public void iteratorRangeCells(RangeModel range, Consumer<Cell> action) {
        iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), action);
    }
}
