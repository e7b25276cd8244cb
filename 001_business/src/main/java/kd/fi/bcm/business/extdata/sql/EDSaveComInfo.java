package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A save of extended data: the model (by show number), group and extended model, the field and
 * dimension columns, the rows to insert (field values, dimension members), the rows to update by
 * id, and the members fixed for every row (entity, scenario, year ...).
 */
public class EDSaveComInfo extends EDComInfo {

    /**
     * Field columns. Their order must match the leading slots of each row added.
     */
    private String[] cols = new String[0];
    private String[] dims = new String[0];
    private final List<Object[]> value = new ArrayList<>();
    private final Map<Long, Object[]> updateValues = new HashMap<>();
    private Map<String, String> fixedDimension = new HashMap<>();

    public EDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public String[] getCols() {
        return cols;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    /** A row to insert: values of the field columns, then members of the dimension columns. */
    public void addValue(Object[] colValues, String[] dimValues) {
        value.add(join(colValues, dimValues));
    }

    private static Object[] join(Object[] colValues, String[] dimValues) {
        // Members follow the values. Two values and three members give a five-slot row, with
        // members at 2 to 4. A null member array adds nothing; colValues must not be null.
        Object[] row = new Object[colValues.length + (dimValues == null ? 0 : dimValues.length)];
        System.arraycopy(colValues, 0, row, 0, colValues.length);
        if (dimValues != null) {
            System.arraycopy(dimValues, 0, row, colValues.length, dimValues.length);
        }
        return row;
    }

    public List<Object[]> getValue() {
        return value;
    }

    public void putUpdateValues(Long pkId, Object[] colValues, String[] dimValues) {
        // A second call for the same id replaces the earlier row.
        updateValues.put(pkId, join(colValues, dimValues));
    }

    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    public Map<String, String> getfixedDimension() {
        return fixedDimension;
    }

    public void setFixDim(Map<String, String> fixedDimension) {
        // Null becomes an empty map, so getfixedDimension never returns null.
        this.fixedDimension = fixedDimension == null ? new HashMap<>() : fixedDimension;
    }
}
