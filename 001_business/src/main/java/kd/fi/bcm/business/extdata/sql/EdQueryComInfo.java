/*
 * Holds the settings of one extended data query and resolves the group and column mappings it
 * needs from the model id and group number kept by EDComInfo. Callers fill in the filters,
 * selections, sort and sum settings through the setters before the query runs. The getters return
 * the live maps, so changes made through a getter change the query itself. Each call to
 * getGroupObject, getGrouptype or either field-mapping method either calls the helper again or
 * builds a new ExtFieldMappedService, because this class caches no result.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * A query of extended data: the model (by show number), extended group and extended model, the
 * member filter by dimension, the dimensions and fields to select, and how to sum, sort and
 * filter.
 */
public class EdQueryComInfo extends EDComInfo {

    /**
     * Kept in insertion order, so iteration follows the order in which dimensions were added. A
     * second addDimFilter call for the same dimension replaces that dimension's earlier members.
     */
    private Map<String, String[]> dimFilter = new LinkedHashMap<>();
    private String[] dimselects;
    private String[] extselects;
    private QFilter customFilter;
    /**
     * Field filter values by key, also kept in insertion order. setFilter swaps in the caller's
     * map rather than copying it.
     */
    private Map<String, Object[]> filter = new LinkedHashMap<>();
    private long mainOrgId;
    /**
     * Null until setSortInfo is called, since no default EDSortInfo is created.
     */
    private EDSortInfo sortInfo;
    private List<String> sumcols;
    private Map<String, BigDecimal> sumValue;
    private boolean needSum;
    private boolean queryOriData;
    /**
     * Starts as true, and this class offers no setter for it.
     */
    private boolean showWholeRowZero = true;
    private boolean transDate;
    private boolean useForOrgSave;

    public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    /** The extended group (grouptype, isparticipmerge). */
    public DynamicObject getGroupObject() {
        // The group is looked up by model id and group number on every call. A missing group
        // becomes a KDBizException that names the number, so callers never get null back.
        DynamicObject group = ExtDimensionHelper.getExtGroupByNumber(getModelId(), getExtGroup());
        if (group == null) {
            throw new KDBizException(String.format("extended group %s not found", getExtGroup()));
        }
        return group;
    }

    public String getGrouptype() {
        // Each call repeats the group lookup through getGroupObject, and throws the same exception
        // when the group is missing.
        return getGroupObject().getString("grouptype");
    }

    public Map<String, String> getFieldMappedForCols(String[] cols) {
        return new ExtFieldMappedService(getModelId(), getExtGroup()).getColsFieldMapped(cols);
    }

    /** Dimension number to column; the entity is kept in the org column, where the rows are saved. */
    public Map<String, String> getFieldMappedForDims(String[] dims) {
        // A new mapping service is built on each call from the current model id and group.
        Map<String, String> map = new ExtFieldMappedService(getModelId(), getExtGroup()).getDimsFieldMapped(dims);
        // replace only changes a key that is already there, so when the entity number is absent
        // from the mapping, no org entry is added. The returned map must accept writes for this
        // line to work.
        map.replace(DimTypesEnum.ENTITY.getNumber(), "org");
        return map;
    }

    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    /**
     * Stores the given map itself. Later addDimFilter calls write into it, and they fail if the
     * caller passed an unmodifiable map.
     */
    public void setDimFilter(Map<String, String[]> dimFilter) {
        this.dimFilter = dimFilter;
    }

    /**
     * Because members is varargs, a call with no members stores an empty array for the dimension.
     */
    public void addDimFilter(String dim, String... members) {
        dimFilter.put(dim, members);
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public Map<String, Object[]> getFilter() {
        return filter;
    }

    public void setFilter(Map<String, Object[]> filter) {
        this.filter = filter;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public EDSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(EDSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    public List<String> getSumcols() {
        return sumcols;
    }

    public Map<String, BigDecimal> getSumValue() {
        return sumValue;
    }

    public void setSumValue(Map<String, BigDecimal> sumValue) {
        this.sumValue = sumValue;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public boolean isQueryOriData() {
        return queryOriData;
    }

    public void setQueryOriData(boolean queryOriData) {
        this.queryOriData = queryOriData;
    }

    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public boolean isTransDate() {
        return transDate;
    }

    public boolean isUseForOrgSave() {
        return useForOrgSave;
    }
}
