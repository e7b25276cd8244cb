package kd.fi.bcm.common.enums.chkcheck;

/** Comparison of a check formula. */
public enum CHKTypeEnum {
    EQUALS(0),
    NOT_EQUALS(1);

    private final int index;

    CHKTypeEnum(int index) {
        this.index = index;
    }

    public static CHKTypeEnum getCHKTypeEnumByIndex(int index) {
        return index == NOT_EQUALS.index ? NOT_EQUALS : EQUALS;
    }
}
