package kd.fi.bcm.common.enums.integration;

/** Products data is integrated from, by the number of the source ("issrc"). */
public enum IntegrateProductEnum {
    DIProduct("DI"),
    DIMIDProduct("DIMID"),
    DIMIDEXProduct("DIMIDEX"),
    DIISCEXProduct("DIISCEX"),
    DICMProduct("DICM"),
    EASREPProduct("EASREP"),
    XExtendProduct("XExtend"),
    OTHER("");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The product of a source number; OTHER when the number names none of them. */
    public static IntegrateProductEnum getEnumByNumber(String number) {
        // The match is exact and case sensitive; null or an unlisted number gives OTHER, never
        // null.
        for (IntegrateProductEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return OTHER;
    }
}
