package kd.fi.bcm.business.disclosure.enums;

/**
 * Kind of model a disclosure model is built on: consolidation, report or budget.
 */
public enum DisModelTypeEnum {
    CM("1"),
    RPT("2"),
    EB("3");

    private final String type;

    DisModelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matching is exact on the code. The result is null for an unknown or null type.
     */
    public static DisModelTypeEnum getEnumByType(String type) {
        for (DisModelTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
