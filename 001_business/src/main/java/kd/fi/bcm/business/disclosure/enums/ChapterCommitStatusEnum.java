/*
 * Commit states of a disclosure chapter, each stored as a one-letter code and shown through a
 * multi-language label.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Commit state of a disclosure chapter.
 */
public enum ChapterCommitStatusEnum {
    INIT("A", new MultiLangEnumBridge("未提交", "ChapterCommitStatusEnum_0", "fi-bcm-business")),
    COMMIT("B", new MultiLangEnumBridge("已提交", "ChapterCommitStatusEnum_1", "fi-bcm-business")),
    SENDBACK("C", new MultiLangEnumBridge("已退回", "ChapterCommitStatusEnum_2", "fi-bcm-business"));

    private final String type;
    private final MultiLangEnumBridge bridge;

    ChapterCommitStatusEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    /**
     * The label is read from the bridge on each call rather than kept in the enum.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /** The state's name, or "" for an unknown type. */
    public static String getNameByType(String type) {
        for (ChapterCommitStatusEnum e : values()) {
            // The comparison starts from the constant, so a null type matches nothing and gives ""
            // instead of throwing.
            if (e.type.equals(type)) {
                return e.getName();
            }
        }
        return "";
    }
}
