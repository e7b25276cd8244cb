/*
 * Log operations that carry localized names only; with no stored code, the constant name or
 * ordinal is their identity.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Operations written to the operation log. */
public enum OpItemEnum {
    LOADORG(new MultiLangEnumBridge("加载组织", "OpItemEnum_0", "fi-bcm-common")),
    REFRESH(new MultiLangEnumBridge("刷新", "OpItemEnum_1", "fi-bcm-common")),
    EXCUTE(new MultiLangEnumBridge("执行", "OpItemEnum_2", "fi-bcm-common")),
    CALLBACK(new MultiLangEnumBridge("撤回", "OpItemEnum_3", "fi-bcm-common")),
    OPENLOG(new MultiLangEnumBridge("查看日志", "OpItemEnum_4", "fi-bcm-common")),
    DELETE(new MultiLangEnumBridge("删除", "OpItemEnum_5", "fi-bcm-common")),
    EXEC_CONVERT(new MultiLangEnumBridge("执行折算", "OpItemEnum_6", "fi-bcm-common")),
    EXEC_CALCULATE(new MultiLangEnumBridge("执行计算", "OpItemEnum_7", "fi-bcm-common")),
    EXEC_ALLMERGE(new MultiLangEnumBridge("执行全部合并", "OpItemEnum_8", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    OpItemEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Loads the localized text through the bridge on every call rather than caching it.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
