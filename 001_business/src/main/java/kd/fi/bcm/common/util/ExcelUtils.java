package kd.fi.bcm.common.util;

/** Cell positions as written in sheets ("B3": column B, row 3) and as indexes from 0. */
public class ExcelUtils {
    private ExcelUtils() {
    }

    /** {column, row} of a position, both from 0: "B3" gives {1, 2}. */
    public static int[] pos2XY(String pos) {
        String text = pos.trim().toUpperCase(java.util.Locale.ENGLISH);
        int i = 0;
        int col = 0;
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
            col = col * 26 + (text.charAt(i) - 'A' + 1);
            i++;
        }
        return new int[]{col - 1, Integer.parseInt(text.substring(i)) - 1};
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
        StringBuilder col = new StringBuilder();
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.toString() + (y + 1);
    }
}
