package kd.fi.bcm.common.util;

/** A cell of a sheet: column x and row y, both from 0. */
public class Point {
    /**
     * Both coordinates are final and unchecked, so negative values are kept.
     */
    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
