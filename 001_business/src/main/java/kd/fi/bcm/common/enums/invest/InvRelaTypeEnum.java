/*
 * Twenty-five relation kinds, each pairing a stored type with a rule code; there are no lookup
 * methods, so callers match either string themselves.
 */
package kd.fi.bcm.common.enums.invest;

/** Kinds of shareholding relation: type as stored ("invrelatype"), code as rules write it. */
public enum InvRelaTypeEnum {
    DirectRelaType("1", "D"),
    INDirectRelaType("2", "A"),
    MultiRelaType("3", "M"),
    SameLevelRelaType("4", "SLU"),
    MinRelaType("5", "DLU"),
    /**
     * Custom kinds follow a fixed offset: CustomRelaTypeN has type N+5 and code UDN, e.g. type
     * "10" is UD5.
     */
    CustomRelaType1("6", "UD1"),
    CustomRelaType2("7", "UD2"),
    CustomRelaType3("8", "UD3"),
    CustomRelaType4("9", "UD4"),
    CustomRelaType5("10", "UD5"),
    CustomRelaType6("11", "UD6"),
    CustomRelaType7("12", "UD7"),
    CustomRelaType8("13", "UD8"),
    CustomRelaType9("14", "UD9"),
    CustomRelaType10("15", "UD10"),
    CustomRelaType11("16", "UD11"),
    CustomRelaType12("17", "UD12"),
    CustomRelaType13("18", "UD13"),
    CustomRelaType14("19", "UD14"),
    CustomRelaType15("20", "UD15"),
    CustomRelaType16("21", "UD16"),
    CustomRelaType17("22", "UD17"),
    CustomRelaType18("23", "UD18"),
    CustomRelaType19("24", "UD19"),
    CustomRelaType20("25", "UD20");

    /**
     * Types are strings, so "2" and "10" compare by text and not by number.
     */
    private final String type;
    private final String code;

    InvRelaTypeEnum(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
