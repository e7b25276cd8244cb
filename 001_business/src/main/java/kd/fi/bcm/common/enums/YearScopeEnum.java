/*
 * Pairs each year scope with its stored code and a localized label, and resolves a code back to
 * its scope.
 */
package kd.fi.bcm.common.enums;

/** Years a paper template scene applies to ("yearscope"). */
public enum YearScopeEnum {
    CURRENT("0", new MultiLangEnumBridge("当年", "YearScopeEnum_0", "fi-bcm-common")),
    ALL("1", new MultiLangEnumBridge("所有年", "YearScopeEnum_1", "fi-bcm-common"));

    private final String type;
    private final MultiLangEnumBridge bridge;

    YearScopeEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    /**
     * Loads the label anew on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Unknown or null codes fall back to CURRENT, e.g. "2" gives CURRENT.
     */
    public static YearScopeEnum getEnumByType(String key) {
        for (YearScopeEnum e : values()) {
            if (e.type.equals(key)) {
                return e;
            }
        }
        return CURRENT;
    }
}
