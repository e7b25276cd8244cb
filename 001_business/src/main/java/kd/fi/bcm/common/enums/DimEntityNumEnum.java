package kd.fi.bcm.common.enums;

/** Dimension number and the entity holding its members. */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"),
    PROCESS("Process", "bcm_processmembertree"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree"),
    /**
     * The number is "AuditTrail" though the constant is spelled AUDITTRIAL; matching uses the
     * number.
     */
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree"),
    DATASORT("DataSort", "bcm_datasortmembertree"),
    MULTIGAAP("MultiGAAP", "bcm_multigaapmembertree"),
    VERSION("Version", "bcm_eb_versionmembertree"),
    /**
     * Extends maps to a structure entity, not to a member tree.
     */
    EXTENDS("Extends", "bcm_structofextend"),
    USERDEFINED("UserDefined", "bcm_userdefinedmembertree");

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /** The member entity of a dimension; dimensions that are not preset keep their members as user-defined ones. */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            // Case-sensitive: "account" gives the user-defined member tree, not the account tree.
            if (e.number.equals(number)) {
                return e.entityNum;
            }
        }
        return USERDEFINED.entityNum;
    }

    /** The dimension number for its lowercase field name (e.g. "changetype" gives "ChangeType"). */
    public static String getNumberByLowercaseNumber(String lowercase) {
        for (DimEntityNumEnum e : values()) {
            // Ignores case; an unmatched name comes back as given, e.g. "custom1" stays "custom1".
            if (e.number.equalsIgnoreCase(lowercase)) {
                return e.number;
            }
        }
        return lowercase;
    }

    /** Whether members of the entity carry a merge flag (accounts, change types, audit trails). */
    public static boolean isMergeDim(String entityNum) {
        // Compares entity numbers, not dimension numbers, so "Account" itself gives false.
        return ACCOUNT.entityNum.equals(entityNum) || CHANGETYPE.entityNum.equals(entityNum)
                || AUDITTRIAL.entityNum.equals(entityNum);
    }
}
