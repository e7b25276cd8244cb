/*
 * Maps balance types to their integer codes 0, 1 and 2.
 */
package kd.fi.bcm.common.enums;

/** Whether an adjustment must balance debit and credit ("balancetype"). */
public enum BalanceTypeEnum {
    BALANCE(0),
    UNBALANCE(1),
    BALANCEWITHORG(2);

    private final int index;

    BalanceTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static BalanceTypeEnum getEnumByIndex(int index) {
        for (BalanceTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        // An unknown code falls back to BALANCE instead of failing, so 5 yields BALANCE.
        return BALANCE;
    }
}
