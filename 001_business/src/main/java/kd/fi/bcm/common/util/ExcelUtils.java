package kd.fi.bcm.common.util;

import java.util.Locale;

import org.apache.poi.ss.util.CellReference;

/** Cell positions as written in sheets ("B3": column B, row 3) and as indexes from 0. */
public class ExcelUtils {
    private ExcelUtils() {
    }

    /** {column, row} of a position, both from 0: "B3" gives {1, 2}. */
    public static int[] pos2XY(String pos) {
        CellReference ref = new CellReference(pos.trim().toUpperCase(Locale.ENGLISH));
        return new int[]{ref.getCol(), ref.getRow()};
    }

    public static Point pos2Point(String pos) {
        int[] xy = pos2XY(pos);
        return new Point(xy[0], xy[1]);
    }

    public static int pos2Y(String pos) {
        return pos2XY(pos)[1];
    }

    /** The position of a column and row from 0: (1, 2) gives "B3". */
    public static String xy2Pos(int x, int y) {
        return new CellReference(y, x).formatAsString();
    }
}
