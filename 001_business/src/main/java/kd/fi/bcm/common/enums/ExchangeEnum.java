/*
 * Pairs each conversion rate kind with its stored code and an English label, and resolves a code
 * back to its constant.
 */
package kd.fi.bcm.common.enums;

/** The rate an account is converted at ("exchange"). */
public enum ExchangeEnum {
    NONE("0", "none"),
    TERMINAL("1", "closing rate"),
    AVERAGE("2", "average rate"),
    CUSTOM("3", "user-defined rate"),
    ONE("4", "rate of one");

    public final String index;
    private final String name;

    ExchangeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * Unknown or null codes yield NONE instead of an error, e.g. "7" gives NONE.
     */
    public static ExchangeEnum getExchangeEnumByIndex(String key) {
        for (ExchangeEnum e : values()) {
            if (e.index.equals(key)) {
                return e;
            }
        }
        return NONE;
    }
}
