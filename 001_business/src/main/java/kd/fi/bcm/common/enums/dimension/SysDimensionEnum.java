/*
 * A fixed set of eleven system dimensions whose sign is derived from the number rather than
 * stored.
 */
package kd.fi.bcm.common.enums.dimension;

/** System dimensions: number, short number, the lowercase sign used as field key, member entity. */
public enum SysDimensionEnum {
    Entity("Entity", "E", "bcm_entitymembertree"),
    Account("Account", "A", "bcm_accountmembertree"),
    Scenario("Scenario", "S", "bcm_scenemembertree"),
    Year("Year", "FY", "bcm_fymembertree"),
    Period("Period", "P", "bcm_periodmembertree"),
    Currency("Currency", "C", "bcm_currencymembertree"),
    Process("Process", "BP", "bcm_processmembertree"),
    AuditTrail("AuditTrail", "AT", "bcm_audittrialmembertree"),
    /**
     * Project, BusinessPartner and MultiBook all share the user-defined member tree entity, so the
     * entity alone does not identify the dimension.
     */
    Project("Project", "PJ", "bcm_userdefinedmembertree"),
    BusinessPartner("BusinessPartner", "BPT", "bcm_userdefinedmembertree"),
    MultiBook("MultiBook", "MB", "bcm_userdefinedmembertree");

    private final String number;
    private final String shortnumber;
    private final String memberTreemodel;

    SysDimensionEnum(String number, String shortnumber, String memberTreemodel) {
        this.number = number;
        this.shortnumber = shortnumber;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    /**
     * Locale.ENGLISH makes lowercasing independent of the server's default locale; e.g.
     * "BusinessPartner" gives "businesspartner".
     */
    public String getSign() {
        return number.toLowerCase(java.util.Locale.ENGLISH);
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }
}
