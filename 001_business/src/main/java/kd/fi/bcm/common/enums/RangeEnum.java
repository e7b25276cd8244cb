package kd.fi.bcm.common.enums;

/** Ranges of members around a member: 10 the member, 20 its children, 40 its descendants, 50 the member and its descendants, 90 its base members ... */
public enum RangeEnum {
    VALUE_10(10, new MultiLangEnumBridge("本身", "RangeEnum_10", "fi-bcm-common")),
    VALUE_20(20, new MultiLangEnumBridge("直接下级", "RangeEnum_20", "fi-bcm-common")),
    VALUE_30(30, new MultiLangEnumBridge("本身及直接下级", "RangeEnum_30", "fi-bcm-common")),
    VALUE_40(40, new MultiLangEnumBridge("所有下级", "RangeEnum_40", "fi-bcm-common")),
    VALUE_50(50, new MultiLangEnumBridge("本身及所有下级", "RangeEnum_50", "fi-bcm-common")),
    VALUE_60(60, new MultiLangEnumBridge("直接上级", "RangeEnum_60", "fi-bcm-common")),
    VALUE_70(70, new MultiLangEnumBridge("所有上级", "RangeEnum_70", "fi-bcm-common")),
    VALUE_90(90, new MultiLangEnumBridge("所有明细", "RangeEnum_90", "fi-bcm-common")),
    VALUE_110(110, new MultiLangEnumBridge("同级", "RangeEnum_110", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    RangeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The range as text, as formulas and data sets write it. */
    public String getNumber() {
        return String.valueOf(value);
    }

    /** The range written as text; null when the text names no range. */
    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum e : values()) {
            // The text must match exactly: "50" finds VALUE_50, but " 50" or "050" find nothing,
            // and 80 or 100 name no range.
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByVal(Integer value) {
        for (RangeEnum e : values()) {
            // The null check must come first, because comparing with the int field unboxes value.
            if (value != null && e.value == value) {
                return e;
            }
        }
        // Null or an unlisted value gives VALUE_10, the member itself, and never null, unlike
        // getRangeByNumber.
        return VALUE_10;
    }
}
