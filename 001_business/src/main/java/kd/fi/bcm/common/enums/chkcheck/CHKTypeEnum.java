/*
 * Comparison operators of check formulas, each tied to an integer index that lookups resolve back
 * to a constant.
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Comparison of a check formula. */
public enum CHKTypeEnum {
    EQUAL(0),
    NOT_EQUALS(1),
    LARGE_THAN(2),
    LARGE_EQUALS(3),
    LESS_THAN(4),
    LESS_EQUALS(5);

    private final int index;

    CHKTypeEnum(int index) {
        this.index = index;
    }

    public static CHKTypeEnum getCHKTypeEnumByIndex(int index) {
        for (CHKTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        // An unknown index, e.g. 9, falls back to EQUAL, never null.
        return EQUAL;
    }
}
