package kd.fi.bcm.business.invest.extdim.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;

/**
 * Stored rows of investment extended data (bcm_extenddata_inv), one field value each, read with a
 * cursor: next() moves to the following row, beforeFirst() back before the first.
 */
public class InvEDResultSet {

    private final List<DynamicObject> rows;
    /**
     * -1 is before the first row; getRow throws until next() has returned true.
     */
    private int cursor = -1;

    public InvEDResultSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public boolean next() {
        if (cursor + 1 >= rows.size()) {
            // Past the end the cursor stays at size, so further next() calls keep returning false
            // and getRow throws until beforeFirst().
            cursor = rows.size();
            return false;
        }
        cursor++;
        return true;
    }

    public void beforeFirst() {
        cursor = -1;
    }

    public DynamicObject getRow() {
        if (cursor < 0 || cursor >= rows.size()) {
            throw new IllegalStateException("no current row");
        }
        return rows.get(cursor);
    }

    public long getId() {
        return getRow().getLong("id");
    }

    /** The number of the extended field the row holds. */
    public String getExtendMember() {
        return getRow().getString("account");
    }

    /** The value of the row, read from the column of its data type. */
    public Object getValue() {
        DynamicObject row = getRow();
        // Same type-to-column mapping as when saving, so a value is read from the column it was
        // written to.
        return row.get(InvExtDataSaveService.getValueField(row.getString("datatype")));
    }
}
