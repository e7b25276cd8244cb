package kd.fi.bcm.common.enums;

import kd.fi.bcm.common.cache.MemberReader;

/** The preset dimensions of a model: dimension number and the short number formulas use. */
public enum DimTypesEnum {
    ENTITY("Entity", "E"),
    ACCOUNT("Account", "A"),
    SCENARIO("Scenario", "S"),
    /**
     * The short number of Year is "FY", not "Y".
     */
    YEAR("Year", "FY"),
    PERIOD("Period", "P"),
    CURRENCY("Currency", "C"),
    PROCESS("Process", "BP"),
    CHANGETYPE("ChangeType", "CT"),
    AUDITTRIAL("AuditTrail", "AT"),
    INTERCOMPANY("InternalCompany", "IC"),
    MYCOMPANY("MyCompany", "MC"),
    DATASORT("DataSort", "DS"),
    MULTIGAAP("MultiGAAP", "MG"),
    VERSION("Version", "V");

    private final String number;
    private final String shortNumber;

    DimTypesEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** The dimension number for a short number (or number) of a dimension of the model. */
    public static String getDimNumber(String shortNumber, Long modelId) {
        for (DimTypesEnum e : values()) {
            // Preset short numbers and numbers match first and case-sensitively, e.g. "BP" and
            // "Process" both give "Process".
            if (e.shortNumber.equals(shortNumber) || e.number.equals(shortNumber)) {
                return e.number;
            }
        }
        // Other dimensions use the model's short-number map; a short number it lacks comes back
        // unchanged.
        String number = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId)).get(shortNumber);
        return number == null ? shortNumber : number;
    }
}
