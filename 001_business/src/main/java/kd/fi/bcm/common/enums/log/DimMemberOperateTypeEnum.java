/*
 * Two logged operations, each with a string code and a localized name loaded on each getName call.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Logged operations on dimension members. */
public enum DimMemberOperateTypeEnum {
    BATCH_CREATE("1", new MultiLangEnumBridge("批量新增", "DimMemberOperateTypeEnum_0", "fi-bcm-common")),
    EDIT_NAME("2", new MultiLangEnumBridge("修改名称", "DimMemberOperateTypeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DimMemberOperateTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
