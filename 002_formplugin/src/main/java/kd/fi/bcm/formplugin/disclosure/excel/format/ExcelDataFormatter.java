/*
 * Turns a decimal into the text a spreadsheet would show for it, using POI's DataFormatter with
 * the given format index and string. It also records the bracketed color names found in the format
 * string, in order. For "[Red]0.00;[Blue]-0.00" the colors are Red and Blue, with type 1. The
 * value goes through double, so digits beyond double precision are lost.
 */
package kd.fi.bcm.formplugin.disclosure.excel.format;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Formats a numeric cell value with the cell's number format, as a spreadsheet shows it.
 */
public class ExcelDataFormatter {

    private static final Pattern COLOR = Pattern.compile("\\[(Black|Blue|Cyan|Green|Magenta|Red|White|Yellow|Color\\s*\\d+)]",
            Pattern.CASE_INSENSITIVE);

    private final DataFormatter formatter = new DataFormatter();

    public ExcelCellData format(BigDecimal value, short formatIndex, String formatString) {
        String text = formatter.formatRawCellContents(value.doubleValue(), formatIndex, formatString);
        Matcher matcher = COLOR.matcher(formatString);
        ExcelCellData cellData = null;
        // The result object is created on the first color match and then receives each further
        // match.
        while (matcher.find()) {
            if (cellData == null) {
                cellData = new ExcelCellData(value, text, 1);
            }
            cellData.getColorList().add(matcher.group(1));
        }
        return cellData == null ? new ExcelCellData(value, text, 0) : cellData;
    }
}
