/*
 * Report states as string codes with localized labels, looked up by code.
 */
package kd.fi.bcm.common.enums.disclosure;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** States of a disclosure report: submission (status 1 to 3) and archiving (isarchived 4, archive undone 5). */
public enum MyReportStatusEnum {
    UNCOMMIT("1", new MultiLangEnumBridge("未提交", "MyReportStatusEnum_0", "fi-bcm-common")),
    COMMITED("2", new MultiLangEnumBridge("已提交", "MyReportStatusEnum_1", "fi-bcm-common")),
    AUDITED("3", new MultiLangEnumBridge("已审核", "MyReportStatusEnum_2", "fi-bcm-common")),
    /**
     * Declared before ARCHIVED although its code is higher, so ordinal order differs from code
     * order.
     */
    UNARCHIVE("5", new MultiLangEnumBridge("未归档", "MyReportStatusEnum_3", "fi-bcm-common")),
    ARCHIVED("4", new MultiLangEnumBridge("已归档", "MyReportStatusEnum_4", "fi-bcm-common"));

    public final String value;
    public final MultiLangEnumBridge bridge;

    MyReportStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public static MyReportStatusEnum getStatusEnumByValue(String key) {
        for (MyReportStatusEnum e : values()) {
            if (e.value.equals(key)) {
                return e;
            }
        }
        // Unknown or null codes resolve to UNCOMMIT, e.g. "9" gives UNCOMMIT, so callers cannot
        // tell a bad code from a real one.
        return UNCOMMIT;
    }
}
