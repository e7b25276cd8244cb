package kd.fi.bcm.common.enums;

/** Account types, index as stored in the accounts' "accounttype" field. */
public enum AccountTypeEnum {
    EXCHANGERATE("5");

    /**
     * Public and final; compare with stored "accounttype" strings, not the ordinal.
     */
    public final String index;

    AccountTypeEnum(String index) {
        this.index = index;
    }
}
