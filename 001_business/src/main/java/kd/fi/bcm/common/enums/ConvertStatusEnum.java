package kd.fi.bcm.common.enums;

/** Whether converted data is up to date ("status"). */
public enum ConvertStatusEnum {
    /**
     * Int codes, unlike the string codes of most enums here; compare through getIndex().
     */
    UPDATED(0),
    FINISH(1);

    private final int index;

    ConvertStatusEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
