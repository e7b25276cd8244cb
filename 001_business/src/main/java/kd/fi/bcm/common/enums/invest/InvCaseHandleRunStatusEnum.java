/*
 * Six run states stored as string codes "0" to "5"; there is no code-to-constant lookup, so
 * callers compare getIndex.
 */
package kd.fi.bcm.common.enums.invest;

/** Run states of an investment case page ("status"). */
public enum InvCaseHandleRunStatusEnum {
    NOHANDLE("0"),
    SUCCESS("1"),
    FAIL("2"),
    RECALL("3"),
    RUN_CONVERTED_FAIL("4"),
    RECALL_CONVERTED_FAIL("5");

    private final String index;

    InvCaseHandleRunStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
