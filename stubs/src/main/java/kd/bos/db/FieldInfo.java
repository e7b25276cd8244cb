// Stand-in for the host platform's kd.bos.db.FieldInfo: a column of a table and its data type (lower case, decimals as decimal(p,s)).
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() { return fieldName; }
    public String getDataType() { return dataType; }
}
