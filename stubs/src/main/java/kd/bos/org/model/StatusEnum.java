// Stand-in for the host platform's kd.bos.org.model.StatusEnum: the data status of base data (A saved, C checked).
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"), Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
