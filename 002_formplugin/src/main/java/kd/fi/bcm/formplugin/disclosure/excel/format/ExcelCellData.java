package kd.fi.bcm.formplugin.disclosure.excel.format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A numeric cell as shown: its value, the formatted text, and the colors its number format names
 * (type 1 when the format defines colored sections, else 0).
 */
public class ExcelCellData {

    private final BigDecimal data;
    private final String dataString;
    /**
     * type is 1 exactly when the formatter found colors for colorList.
     */
    private final int type;
    /**
     * The formatter fills this list after construction through the getter.
     */
    private final List<String> colorList = new ArrayList<>(2);

    public ExcelCellData(BigDecimal data, String dataString, int type) {
        this.data = data;
        this.dataString = dataString;
        this.type = type;
    }

    public BigDecimal getData() {
        return data;
    }

    public String getDataString() {
        return dataString;
    }

    public int getType() {
        return type;
    }

    public List<String> getColorList() {
        return colorList;
    }
}
