package kd.fi.bcm.common.enums.integration;

/** Priority of a value mapping: exact first, the catch-all last. */
public enum ValueItemPriorityEnum {
    /**
     * Sorting by ascending value puts HIGH first and LOW last.
     */
    HIGH(1),
    IN(2),
    BETWEEN(3),
    LIKE(4),
    LOW(5);

    private final int value;

    ValueItemPriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
