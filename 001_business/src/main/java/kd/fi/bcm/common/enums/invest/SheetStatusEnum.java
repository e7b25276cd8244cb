package kd.fi.bcm.common.enums.invest;

/** Where a sheet value comes from ("from"): typed by hand or stored. */
public enum SheetStatusEnum {
    HAND("1"),
    STORAGE("2");

    private final String status;

    SheetStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }
}
