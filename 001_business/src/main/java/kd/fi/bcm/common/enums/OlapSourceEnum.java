package kd.fi.bcm.common.enums;

/** Source marks written with data to the cube. */
public enum OlapSourceEnum {
    C1("C1"),
    M1("M1"),
    S1("S1"),
    S2("S2"),
    S3("S3"),
    S5("S5");

    private final String type;

    OlapSourceEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
