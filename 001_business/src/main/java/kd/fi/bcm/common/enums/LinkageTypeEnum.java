package kd.fi.bcm.common.enums;

/** Side of an adjustment linkage ("linkagetype"). */
public enum LinkageTypeEnum {
    /**
     * String codes; compare stored "linkagetype" values through getIndex().
     */
    SOURCE("1"),
    TARGET("2");

    private final String index;

    LinkageTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
