/*
 * Describes one field entry of a template as a serializable bean. It holds a dimension field
 * number, an extended field number, an optional formula with its description and name, an
 * execution sequence, and merge, request and unique flags. All members are get/set pairs without
 * logic.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

public class IntrTmplFiled implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimFieldNum;
    /**
     * A primitive int, so an entry never given a sequence reads as 0 and sorts together with every
     * other unset entry.
     */
    private int executeseq;
    private String extFieldNum;
    private String formula;
    private String formulades;
    private String formulaname;
    /**
     * A primitive flag that defaults to false.
     */
    private boolean ismerge;
    /**
     * A boxed Boolean, unlike ismerge, so request and unique read null when unset. Unboxing either
     * one directly then throws a NullPointerException.
     */
    private Boolean request;
    private Boolean unique;

    public String getDimFieldNum() {
        return dimFieldNum;
    }

    public void setDimFieldNum(String dimFieldNum) {
        this.dimFieldNum = dimFieldNum;
    }

    public int getExecuteseq() {
        return executeseq;
    }

    public void setExecuteseq(int executeseq) {
        this.executeseq = executeseq;
    }

    public String getExtFieldNum() {
        return extFieldNum;
    }

    public void setExtFieldNum(String extFieldNum) {
        this.extFieldNum = extFieldNum;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulades() {
        return formulades;
    }

    public void setFormulades(String formulades) {
        this.formulades = formulades;
    }

    public String getFormulaname() {
        return formulaname;
    }

    public void setFormulaname(String formulaname) {
        this.formulaname = formulaname;
    }

    public boolean getIsmerge() {
        return ismerge;
    }

    public void setIsmerge(boolean ismerge) {
        this.ismerge = ismerge;
    }

    public Boolean getRequest() {
        return request;
    }

    public void setRequest(Boolean request) {
        this.request = request;
    }

    public Boolean getUnique() {
        return unique;
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }
}
