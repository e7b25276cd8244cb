package kd.fi.bcm.fel.enums;

/** Kinds of investment special expression; the type is the expression's first parameter. */
public enum Inv_SpecExprEnum {

    SPEC_V_ORG_PROCESS_PARM("V_ORG_PROCESS"),
    SPEC_CURRENCY_PARM("CURRENCY"),
    SPEC_ORG_PARM("ORG"),
    SPEC_JL_DIM_PARM("JL_DIM");

    private final String type;

    Inv_SpecExprEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The kind for a type (quotes, spaces and case ignored), or null. */
    public static Inv_SpecExprEnum searchEnumByType(String type) {
        // Quotes are removed anywhere in the text, not only at the ends, so "\"org\" " finds
        // SPEC_ORG_PARM; null matches no kind.
        String t = type == null ? "" : type.replace("\"", "").trim();
        for (Inv_SpecExprEnum e : values()) {
            if (e.type.equalsIgnoreCase(t)) {
                return e;
            }
        }
        // Unknown types give null rather than throwing, so callers must check.
        return null;
    }
}
