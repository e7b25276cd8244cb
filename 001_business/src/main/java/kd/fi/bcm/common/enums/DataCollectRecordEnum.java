package kd.fi.bcm.common.enums;

/** State of a data collection record ("collectstatus"). */
public enum DataCollectRecordEnum {
    READY("0"),
    EXCUTING("1");

    /**
     * Public string codes; compare with the stored "collectstatus", never the ordinal.
     */
    public final String index;

    DataCollectRecordEnum(String index) {
        this.index = index;
    }
}
