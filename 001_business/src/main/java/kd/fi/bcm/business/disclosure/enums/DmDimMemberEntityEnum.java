package kd.fi.bcm.business.disclosure.enums;

/**
 * Budget-model dimensions of disclosure models: the dimension number and the member entity its
 * members are kept in.
 */
public enum DmDimMemberEntityEnum {
    /**
     * Numbers are matched exactly and case sensitive against dimension numbers.
     */
    EPM_BPERIOD("BudgetPeriod", "epm_bperiodmembertree"),
    EPM_VERSION("Version", "epm_versionmembertree"),
    EPM_DATATYPE("DataType", "epm_datatypemembertree");

    private final String number;
    private final String entityNum;

    DmDimMemberEntityEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    /** The member entity of a stored member type (dimension number); null when not one of these. */
    public static String getOldEntityNum(String type) {
        // Null sends the caller to the common member-entity lookup instead.
        for (DmDimMemberEntityEnum e : values()) {
            if (e.number.equals(type)) {
                return e.entityNum;
            }
        }
        return null;
    }
}
