package kd.fi.bcm.common.enums;

/** Currency members that stand for the entity's own currency: default (DC) and entity (EC). */
public enum CurrencyEnum {
    DC("DC"),
    EC("EC");

    /**
     * The member number, identical to the constant name.
     */
    public final String number;

    CurrencyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
