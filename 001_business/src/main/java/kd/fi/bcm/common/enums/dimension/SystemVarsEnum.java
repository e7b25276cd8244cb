package kd.fi.bcm.common.enums.dimension;

/** Member variables resolved when a template is used. */
public enum SystemVarsEnum {
    CURRENT("$cur"),
    /**
     * PR_NONE has no leading $, unlike the other two, and the numbers are matched as written.
     */
    PR_NONE("PRNone"),
    RELATE_ENTITY("$RelateEntity");

    private final String number;

    SystemVarsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
