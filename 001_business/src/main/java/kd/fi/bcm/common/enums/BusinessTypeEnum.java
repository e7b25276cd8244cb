/*
 * Lets an adjustment business type be looked up either by its stored name or by the number of its
 * process member. Each constant pairs an index, a name and a process.
 */
package kd.fi.bcm.common.enums;

/** Business types of adjustments: index, stored name ("bussnesstype") and the process member they post to. */
public enum BusinessTypeEnum {
    ADJUSTSELFLEVEL("1", "ADJUSTSELFLEVEL", "ADJ"),
    ADJUSTCROSSLEVEL("2", "ADJUSTCROSSLEVEL", "CADJ"),
    OFFSETSELFLEVEL("3", "OFFSETSELFLEVEL", "EJE"),
    RPTADJUSTSELFLEVEL("4", "RPTADJUSTSELFLEVEL", "SADJ"),
    EADJ("5", "EADJ", "ERAdj"),
    RADJ("6", "RADJ", "RAdj");

    private final String index;
    private final String name;
    private final String process;

    BusinessTypeEnum(String index, String name, String process) {
        this.index = index;
        this.name = name;
        this.process = process;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public static BusinessTypeEnum searchByName(String key) {
        for (BusinessTypeEnum e : values()) {
            // Matching is exact and case-sensitive, and a null key matches nothing.
            if (e.name.equals(key)) {
                return e;
            }
        }
        // A name that matches nothing falls back to ADJUSTSELFLEVEL instead of failing, so a
        // misspelled name reads as a self-level adjustment.
        return ADJUSTSELFLEVEL;
    }

    /**
     * For example, "CADJ" yields ADJUSTCROSSLEVEL, and "ERAdj" must keep its mixed case to match
     * EADJ.
     */
    public static BusinessTypeEnum searchByProcessNumber(String key) {
        for (BusinessTypeEnum e : values()) {
            if (e.process.equals(key)) {
                return e;
            }
        }
        return ADJUSTSELFLEVEL;
    }
}
