/*
 * Stored status code of a check formula; only the disabled state, code "0", is defined.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CHKFormulaStatusEnum {
    disable("0");

    private final String index;

    CHKFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
