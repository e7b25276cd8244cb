// Stand-in for the host platform's kd.bos.olap.metadata.MemberStorageTypes: stored members, or members computed from their factors.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored("Stored"), DynamicCalc("DynamicCalc");

    private final String code;

    MemberStorageTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type with this code; an empty or unknown code means Stored. */
    public static MemberStorageTypes fromCode(String code) {
        return DynamicCalc.code.equalsIgnoreCase(code) ? DynamicCalc : Stored;
    }
}
