/*
 * Kinds of content a disclosure copy takes, each with the string code it is stored as.
 */
package kd.fi.bcm.business.disclosure.enums;

/**
 * What a disclosure copy copies.
 */
public enum DisclosureCopyEnum {
    Template("template"),
    Variable("variable");

    private final String type;

    DisclosureCopyEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
