package kd.fi.bcm.business.disclosure.enums;

/**
 * What the disclosure copy dialog copies; the type travels as the dialog's "copyType" custom parameter.
 */
public enum DisclosureCopyEnum {

    Variable("variable"),

    Template("template");

    private final String type;

    DisclosureCopyEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
