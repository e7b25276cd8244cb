/*
 * Static range helpers built on RangeModel: one parses an area, the other tests whether one area
 * lies inside another.
 */
package kd.fi.bcm.common.util;

public class SpreadAreaUtil {
    private SpreadAreaUtil() {
    }

    public static RangeModel getRangModel(String area) {
        return new RangeModel(area);
    }

    /** Whether the first area lies wholly inside the second. */
    public static boolean isInArea(String area, String outer) {
        // A null or empty area on either side is never inside.
        if (area == null || outer == null || area.isEmpty() || outer.isEmpty()) {
            return false;
        }
        RangeModel in = new RangeModel(area);
        RangeModel out = new RangeModel(outer);
        // The bounds are inclusive, so an area lies inside itself, and B2:C3 lies inside A1:D4.
        return in.getX_start() >= out.getX_start() && in.getX_end() <= out.getX_end()
                && in.getY_start() >= out.getY_start() && in.getY_end() <= out.getY_end();
    }
}
