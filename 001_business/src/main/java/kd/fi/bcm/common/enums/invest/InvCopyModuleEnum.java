/*
 * The copyable parts, each keyed by a type string with a localized label and a target entity;
 * getModuleEnumBy maps a stored type back to its constant.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** The parts of the investment settings that can be copied, with the entity holding each. */
public enum InvCopyModuleEnum {
    MERGE_NODE("mergenode", new MultiLangEnumBridge("合并节点", "InvCopyModuleEnum_0", "fi-bcm-common"), "bcm_mergenode"),
    MERGE_STRUCT("mergestruct", new MultiLangEnumBridge("合并结构", "InvCopyModuleEnum_1", "fi-bcm-common"), "bcm_mergestructinfo"),
    INVEST_REF("investref", new MultiLangEnumBridge("引用单位", "InvCopyModuleEnum_2", "fi-bcm-common"), "bcm_invrelation"),
    DYNAMICTYPE_REF("dynamictyperef", new MultiLangEnumBridge("动态类型设置", "InvCopyModuleEnum_3", "fi-bcm-common"), "bcm_dynamicstockratio"),
    /**
     * Shares bcm_mergestructinfo with MERGE_STRUCT, so entityName alone cannot tell the two apart.
     */
    COPY_ALL_STRUCT("copyallstruct", new MultiLangEnumBridge("复制全部结构", "InvCopyModuleEnum_4", "fi-bcm-common"), "bcm_mergestructinfo");

    private final String type;
    private final MultiLangEnumBridge bridge;
    private final String entityName;

    InvCopyModuleEnum(String type, MultiLangEnumBridge bridge, String entityName) {
        this.type = type;
        this.bridge = bridge;
        this.entityName = entityName;
    }

    public String type() {
        return type;
    }

    public String entityName() {
        return entityName;
    }

    /**
     * Loads the localized label through the bridge on each call.
     */
    public String text() {
        return bridge.loadKDString();
    }

    public static InvCopyModuleEnum getModuleEnumBy(String key) {
        for (InvCopyModuleEnum e : values()) {
            if (e.type.equals(key)) {
                return e;
            }
        }
        // Unknown or null keys resolve to MERGE_NODE, e.g. "abc" gives MERGE_NODE, never null.
        return MERGE_NODE;
    }
}
