/*
 * Pairs each change direction with the string code it is stored under, read back through getIndex.
 */
package kd.fi.bcm.common.enums;

/** Direction of a change. */
public enum ChangeEnum {
    NoChange("0"),
    Increase("1"),
    Decrease("2");

    private final String index;

    ChangeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
