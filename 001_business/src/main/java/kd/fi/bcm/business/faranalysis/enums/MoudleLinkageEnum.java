package kd.fi.bcm.business.faranalysis.enums;

/**
 * How a module passes a click on to others: filter the linked modules, or drill into detail.
 */
public enum MoudleLinkageEnum {
    /**
     * Unlike the other enums here, these constants carry no code of their own.
     */
    LINKAGE,
    DRILLING
}
