/*
 * Reports a merge outcome through two factories. success carries a table and a null message; fail
 * carries a message and a null table. Check isSuccess before reading either.
 */
package kd.fi.bcm.business.innertrade.model;

/**
 * Outcome of an inner-trade merge: the merged table, or why it failed.
 */
public class IntrMergeResult {

    private final boolean success;
    private final String message;
    private final IntrTable table;

    /**
     * Private, so every instance comes from success or fail.
     */
    private IntrMergeResult(boolean success, String message, IntrTable table) {
        this.success = success;
        this.message = message;
        this.table = table;
    }

    public static IntrMergeResult success(IntrTable table) {
        return new IntrMergeResult(true, null, table);
    }

    public static IntrMergeResult fail(String message) {
        return new IntrMergeResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public IntrTable getTable() {
        return table;
    }
}
