package kd.fi.bcm.common.enums.invest;

/** Where shareholdings are taken from: the common parent or the direct superior. */
public enum InvFsfetchType {
    COMMON_PARENT("1"),
    DIRECT_SUPER("2");

    private final String code;

    InvFsfetchType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
