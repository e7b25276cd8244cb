/*
 * Parses a cell range through ExcelUtils.pos2XY and orders its corners with min and max, so a
 * reversed range gives the same rectangle as its normal form.
 */
package kd.fi.bcm.common.util;

/** A rectangle of cells written "A1:C5", as column and row indexes from 0. */
public class RangeModel {
    private final int xStart;
    private final int xEnd;
    private final int yStart;
    private final int yEnd;

    public RangeModel(String area) {
        String[] ends = area.split(":");
        int[] start = ExcelUtils.pos2XY(ends[0]);
        // An area without ':' is a single cell, so it becomes a one-cell range. "C5:A1" gives the
        // same bounds as "A1:C5".
        int[] end = ExcelUtils.pos2XY(ends.length > 1 ? ends[1] : ends[0]);
        this.xStart = Math.min(start[0], end[0]);
        this.xEnd = Math.max(start[0], end[0]);
        this.yStart = Math.min(start[1], end[1]);
        this.yEnd = Math.max(start[1], end[1]);
    }

    public int getX_start() {
        return xStart;
    }

    public int getX_end() {
        return xEnd;
    }

    public int getY_start() {
        return yStart;
    }

    public int getY_end() {
        return yEnd;
    }
}
