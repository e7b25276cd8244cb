/*
 * One enumeration value of a model with its data type; it does not extend NamedItem, so it has no
 * number or name.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 枚举值
 */
public class EnumValue {

    private long id;
    private String dataType;
    private String value;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
