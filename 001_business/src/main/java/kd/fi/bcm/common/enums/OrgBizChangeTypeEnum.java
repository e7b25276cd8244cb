package kd.fi.bcm.common.enums;

/** Change types of an organisation preset in every model (bcm_invchangetype numbers, old codes). */
public enum OrgBizChangeTypeEnum {
    initNewlyAdded("BD001", "0", new MultiLangEnumBridge("系统上线初始化新增", "InvChangeTypeUpgradeService_0", "fi-bcm-business")),
    sameControlNewlyAdded("BD004", "1", new MultiLangEnumBridge("并购子公司（同控）新增", "InvChangeTypeUpgradeService_3", "fi-bcm-business")),
    sameControlDisposal("BD005", "2", new MultiLangEnumBridge("子公司（同控）处置", "InvChangeTypeUpgradeService_4", "fi-bcm-business")),
    sameControlParentNewlyAdded("BD015", "3", new MultiLangEnumBridge("同控母公司新增", "OrgBizChangeTypeEnum_0", "fi-bcm-common")),
    sameControlParentDisposal("BD016", "4", new MultiLangEnumBridge("同控母公司处置", "OrgBizChangeTypeEnum_1", "fi-bcm-common"));

    /**
     * The change type number; getValue() and getCode() both return it.
     */
    private final String value;
    /**
     * Codes "0" to "4", accepted only by getEnumByValue.
     */
    private final String oldCode;
    private final MultiLangEnumBridge bridge;

    OrgBizChangeTypeEnum(String value, String oldCode, MultiLangEnumBridge bridge) {
        this.value = value;
        this.oldCode = oldCode;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Same as getValue(): returns the number, never the old code.
     */
    public String getCode() {
        return value;
    }

    public String getOldCode() {
        return oldCode;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /** The change type of a change type number (or its old code); null when it is none of them. */
    public static OrgBizChangeTypeEnum getEnumByValue(String value) {
        for (OrgBizChangeTypeEnum e : values()) {
            // Number or old code, e.g. "BD005" and "2" both give sameControlDisposal; null gives
            // null.
            if (e.value.equals(value) || e.oldCode.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** As getEnumByValue, for the change types rules may name (numbers only). */
    public static OrgBizChangeTypeEnum getEnumByValue4Rule(String value) {
        for (OrgBizChangeTypeEnum e : values()) {
            // Old codes are not accepted here, so "2" gives null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
