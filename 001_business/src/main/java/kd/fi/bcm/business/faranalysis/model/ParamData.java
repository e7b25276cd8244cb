/*
 * A mutable bean holding one parameter as received. Every field is null until set, and the stored
 * values are not validated. CalculateHelper reads valuetype and dimid to tell an unbound dimension
 * variable apart from other parameters.
 */
package kd.fi.bcm.business.faranalysis.model;

/**
 * A dimension or variable parameter of an analysis query, as the page sends it.
 */
public class ParamData {

    /** A member chosen for a parameter. */
    public static class Member {
        private String number;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    private String isDim;
    private String shortNumber;
    private String number;
    /**
     * The chosen member may be null, so reading its number needs a null check first.
     */
    private Member member;
    private String isRest;
    private String modifyvalue;
    /**
     * A boxed Integer that is compared with Objects.equals against VariableTypeEnum.DIM's code. A
     * null valuetype therefore never counts as a dimension variable.
     */
    private Integer valuetype;
    private String defaultvalue;
    /**
     * Kept as a String. CalculateHelper treats only a null dimid as not bound to a dimension, so
     * an empty string still counts as bound.
     */
    private String dimid;

    public String getIsDim() {
        return isDim;
    }

    public void setIsDim(String isDim) {
        this.isDim = isDim;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public String getIsRest() {
        return isRest;
    }

    public void setIsRest(String isRest) {
        this.isRest = isRest;
    }

    public String getModifyvalue() {
        return modifyvalue;
    }

    public void setModifyvalue(String modifyvalue) {
        this.modifyvalue = modifyvalue;
    }

    public Integer getValuetype() {
        return valuetype;
    }

    public void setValuetype(Integer valuetype) {
        this.valuetype = valuetype;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getDimid() {
        return dimid;
    }

    public void setDimid(String dimid) {
        this.dimid = dimid;
    }
}
