package kd.fi.bcm.common.enums;

/** The applications of the module: index as stored in the model's "reporttype", app number. */
public enum ApplicationTypeEnum {
    CM("1", "bcm"),
    RPT("2", "rpt"),
    FIDM("3", "fidm"),
    FAR("4", "far"),
    PUB("5", "pub"),
    UNRPT("6", "unrpt");

    public final String index;
    public final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getOIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /** The application of an app number (or index); CM when it is none of them. */
    public static ApplicationTypeEnum getApplication(String app) {
        for (ApplicationTypeEnum e : values()) {
            // App number ignoring case or index exactly, so "RPT" and "2" both give RPT.
            if (e.appnum.equalsIgnoreCase(app) || e.index.equals(app)) {
                return e;
            }
        }
        // Null and unknown values also give CM, so a miss cannot be told from CM.
        return CM;
    }
}
