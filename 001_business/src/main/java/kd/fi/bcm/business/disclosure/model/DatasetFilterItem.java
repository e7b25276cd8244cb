package kd.fi.bcm.business.disclosure.model;

/**
 * A filter a module puts on its dataset's rows: dimension column, condition and member (or
 * value, for numeric columns).
 */
public class DatasetFilterItem {

    /**
     * The dimension names a row column of the dataset. For numeric columns, value is used in place
     * of memberNumber.
     */
    private String dimensionNumber;
    private String memberNumber;
    private String condition;
    private String value;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
