/*
 * Translates aggregation operators between their display symbol and their stored sign. Each lookup
 * comes in two forms: one returns null for unknown input and the other throws.
 */
package kd.fi.bcm.common.enums;

/** Aggregation operator of a member towards its parent: name as shown, sign as stored in "aggoprt" (the weight in the parent: 1, -1 or 0). */
public enum AggOprtEnum {
    ADD("+", "1"),
    SUBSTRACT("-", "-1"),
    NONE("~", "0");

    public final String name;
    public final String sign;

    AggOprtEnum(String name, String sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public int getIntSign() {
        // This parse always succeeds because every sign is a decimal integer: SUBSTRACT's "-1"
        // parses to -1.
        return Integer.parseInt(sign);
    }

    public static AggOprtEnum getAggOprtEnumBySignNoThrow(String sign) {
        for (AggOprtEnum e : values()) {
            // Calling equals on the constant's sign means a null argument does not throw; it
            // simply matches nothing.
            if (e.sign.equals(sign)) {
                return e;
            }
        }
        // Returning null lets callers test for an unknown sign, and getAggOprtEnumBySign turns
        // that null into an IllegalArgumentException.
        return null;
    }

    public static AggOprtEnum getAggOprtEnumBySign(String sign) {
        AggOprtEnum e = getAggOprtEnumBySignNoThrow(sign);
        if (e == null) {
            throw new IllegalArgumentException("unknown aggregation sign: " + sign);
        }
        return e;
    }

    public static AggOprtEnum getAggOprtEnumBynameNoThrow(String name) {
        for (AggOprtEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    public static AggOprtEnum getAggOprtEnumByname(String name) {
        AggOprtEnum e = getAggOprtEnumBynameNoThrow(name);
        if (e == null) {
            throw new IllegalArgumentException("unknown aggregation operator: " + name);
        }
        return e;
    }
}
