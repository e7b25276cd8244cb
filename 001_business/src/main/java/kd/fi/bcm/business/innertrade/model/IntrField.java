package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

/**
 * A column of an inner-trade table: the extended field or dimension it shows, the data-table column
 * bound to it and how it behaves (type, display, key, required, read only, formula).
 */
public class IntrField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final String dataType;
    private final String eunmDataType;
    private final String showType;
    private final String extFieldRefType;
    private final String boundField;
    private final boolean joinKey;
    private final boolean required;
    private final int formulaSeq;
    /**
     * This is the only mutable field. Setting a non-blank formula makes the column read only.
     */
    private String formula;

    /**
     * The formula is not taken here. Set it afterwards with setFormula, or the column stays
     * editable.
     */
    public IntrField(Long id, String number, String name, String dataType, String eunmDataType, String showType, String extFieldRefType,
            String boundField, boolean joinKey, boolean required, int formulaSeq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dataType = dataType;
        this.eunmDataType = eunmDataType;
        this.showType = showType;
        this.extFieldRefType = extFieldRefType;
        this.boundField = boundField;
        this.joinKey = joinKey;
        this.required = required;
        this.formulaSeq = formulaSeq;
    }

    /** Id of the extended field; null for a dimension. */
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public String getEunmDataType() {
        return eunmDataType;
    }

    /** "F7" for a dimension, "eunm" for an enumerated field, otherwise "text". */
    public String getShowType() {
        return showType;
    }

    /** "dim" for a dimension, "ext" for an extended field. */
    public String getExtFieldRefType() {
        return extFieldRefType;
    }

    /**
     * This may be null. IntrRow then stores null for this field instead of reading a column.
     */
    public String getBoundField() {
        return boundField;
    }

    public boolean isJoinKey() {
        return joinKey;
    }

    /** Unique check fields identify a row; they are the keys seller and buyer rows are joined on. */
    public boolean isUnique() {
        // This returns the same flag as isJoinKey, so both names must stay in step.
        return joinKey;
    }

    /** Order in which formula fields are calculated. */
    public int getFormulaSeq() {
        return formulaSeq;
    }

    public boolean isRequired() {
        return required;
    }

    /** A column with a formula is calculated, not typed in. */
    public boolean isReadOnly() {
        // A null formula, an empty one or one of only whitespace (for example "  ") counts as no
        // formula.
        return formula != null && !formula.trim().isEmpty();
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
