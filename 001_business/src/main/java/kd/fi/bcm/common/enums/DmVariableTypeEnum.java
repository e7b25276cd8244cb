package kd.fi.bcm.common.enums;

/** Value types of a disclosure variable ("valuetype"). */
public enum DmVariableTypeEnum {
    /**
     * String codes "1" to "3"; compare through getIndex(), not the ordinal.
     */
    DIM("1"),
    NUM("2"),
    ENUM("3");

    private final String index;

    DmVariableTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
