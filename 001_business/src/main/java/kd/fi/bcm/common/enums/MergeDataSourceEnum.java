/*
 * Pairs each merge data source with its stored code and turns a code back into its constant.
 */
package kd.fi.bcm.common.enums;

/** Where a merge takes its data from ("mergedatasource"). */
public enum MergeDataSourceEnum {
    SIRpt("1"),
    CSTE("2");

    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Any code other than 1 or 2, null included, falls back to SIRpt.
     */
    public static MergeDataSourceEnum getValueByIndex(String key) {
        for (MergeDataSourceEnum e : values()) {
            if (e.index.equals(key)) {
                return e;
            }
        }
        return SIRpt;
    }
}
