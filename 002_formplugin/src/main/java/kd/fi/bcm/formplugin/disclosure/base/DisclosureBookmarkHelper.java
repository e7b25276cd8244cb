package kd.fi.bcm.formplugin.disclosure.base;

/**
 * Names of the bookmarks that mark the cells of a module's table in a Word document.
 */
public class DisclosureBookmarkHelper {

    /**
     * The bookmark of the cell at the row and column of the module's table, e.g. "module01_R0C0".
     */
    public static String createBookmarName(String moduleBookmark, int row, int column) {
        // There is no padding or separator between row and column: row 12, column 3 gives
        // "module01_R12C3".
        return moduleBookmark + "_R" + row + "C" + column;
    }
}
