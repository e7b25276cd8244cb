/*
 * Mutable, serializable settings bean for converting one extended model's data. Every set and map
 * starts empty rather than null, so callers can fill them through the getters without calling a
 * setter first. Getters return the live collections, so changes made through them alter this
 * object. Setters replace a whole collection, and null is accepted.
 */
package kd.fi.bcm.business.convert.extend;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * How an extended model's data is converted: its group, the table it is stored in, its fields and
 * dimensions with their columns, and the rate kind of each numeric field.
 */
public class ExtendDataModelInfo implements Serializable {

    /**
     * Fixed, so serialized instances still read back while the fields stay compatible. The default
     * HashSet and HashMap fields serialize, but a collection passed to a setter must itself be
     * serializable.
     */
    private static final long serialVersionUID = 1L;

    private String groupType;
    private String groupNumber;
    private String dataTableEntity;
    /**
     * The two sets hold names and start as empty HashSets; duplicates collapse.
     */
    private Set<String> extendField = new HashSet<>();
    private Set<String> olapDimField = new HashSet<>();
    /**
     * The three maps are String to String and start empty; a later put with the same key
     * overwrites the earlier value.
     */
    private Map<String, String> fieldMap = new HashMap<>();
    private Map<String, String> fieldDimMap = new HashMap<>();
    private Map<String, String> cvtFieldToRateTypeMap = new HashMap<>();

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getDataTableEntity() {
        return dataTableEntity;
    }

    public void setDataTableEntity(String dataTableEntity) {
        this.dataTableEntity = dataTableEntity;
    }

    public Set<String> getExtendField() {
        return extendField;
    }

    public void setExtendField(Set<String> extendField) {
        // Replaces the set outright; after passing null, getExtendField returns null instead of an
        // empty set.
        this.extendField = extendField;
    }

    public Set<String> getOlapDimField() {
        return olapDimField;
    }

    public void setOlapDimField(Set<String> olapDimField) {
        this.olapDimField = olapDimField;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public Map<String, String> getFieldDimMap() {
        return fieldDimMap;
    }

    public void setFieldDimMap(Map<String, String> fieldDimMap) {
        this.fieldDimMap = fieldDimMap;
    }

    public Map<String, String> getCvtFieldToRateTypeMap() {
        return cvtFieldToRateTypeMap;
    }

    public void setCvtFieldToRateTypeMap(Map<String, String> cvtFieldToRateTypeMap) {
        this.cvtFieldToRateTypeMap = cvtFieldToRateTypeMap;
    }
}
