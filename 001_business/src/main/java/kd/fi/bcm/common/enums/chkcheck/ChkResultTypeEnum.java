/*
 * Stored result code of a check; only the pass code "1" is defined.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkResultTypeEnum {
    PASS("1");

    private final String index;

    ChkResultTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
