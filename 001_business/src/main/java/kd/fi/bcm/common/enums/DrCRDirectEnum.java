/*
 * Pairs each balance direction of an account with the string code it is stored as, 1 or 2.
 */
package kd.fi.bcm.common.enums;

/** Balance direction of an account ("drcrdirect"). */
public enum DrCRDirectEnum {
    BORROW_PLUS_lOAN_MINUS("1"),
    LOAN_PLUS_BORROW_MINUS("2");

    private final String index;

    DrCRDirectEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }
}
