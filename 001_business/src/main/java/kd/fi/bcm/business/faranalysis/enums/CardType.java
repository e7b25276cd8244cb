/*
 * Has one kind, MODULE, whose type string "module" is what getType returns.
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * Kinds of analysis cards.
 */
public enum CardType {
    MODULE("module");

    private final String type;

    CardType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
