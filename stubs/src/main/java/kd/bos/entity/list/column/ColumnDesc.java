// Stand-in for the host platform's kd.bos.entity.list.column.ColumnDesc: a shown list column (its field key).
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
