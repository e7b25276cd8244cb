/*
 * A workbook, held as an ordered list of sheets.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book implements Serializable {

    private List<Sheet> sheets = new ArrayList<>();

    public List<Sheet> getSheets() {
        return sheets;
    }

    public void setSheets(List<Sheet> sheets) {
        this.sheets = sheets;
    }

    public Sheet getSheet(int index) {
        // The index counts from zero; an index outside the list throws IndexOutOfBoundsException.
        return sheets.get(index);
    }
}
