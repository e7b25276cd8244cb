package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A save of extended data: the model (by show number), group and extended model, the field and
 * dimension columns, the rows to insert (field values, dimension members), the rows to update by
 * id, and the members fixed for every row (entity, scenario, year ...).
 */
public class EDSaveComInfo {

    private final String showNumber;
    private final String extGroup;
    private final String datamodel;
    private Long modelId;
    private String modelNum;
    private String[] cols = new String[0];
    private String[] dims = new String[0];
    private final List<Object[]> value = new ArrayList<>();
    private final Map<Long, Object[]> updateValues = new HashMap<>();
    private Map<String, String> fixedDimension = new HashMap<>();
    private String parentOrg;

    public EDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    private void loadModel() {
        if (modelId == null) {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{new QFilter("shownumber", "=", showNumber)});
            if (model == null) {
                throw new KDBizException(String.format("model %s not found", showNumber));
            }
            modelId = model.getLong("id");
            modelNum = model.getString("number");
        }
    }

    public String getShowNumber() {
        return showNumber;
    }

    public Long getModelId() {
        loadModel();
        return modelId;
    }

    public String getModelNum() {
        loadModel();
        return modelNum;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getDatamodel() {
        return datamodel;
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
        updateValues.put(pkId, join(colValues, dimValues));
    }

    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    public Map<String, String> getfixedDimension() {
        return fixedDimension;
    }

    public void setFixDim(Map<String, String> fixedDimension) {
        this.fixedDimension = fixedDimension == null ? new HashMap<>() : fixedDimension;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }
}
