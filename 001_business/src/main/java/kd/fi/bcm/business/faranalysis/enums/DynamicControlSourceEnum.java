/*
 * Three sources, each carrying a lowercase source name that getSourceName returns. Each name is
 * the constant's own name in lowercase.
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * Where a dynamic parameter view is opened from.
 */
public enum DynamicControlSourceEnum {
    DESIGNANALYSIS("designanalysis"),
    ICONPARAMETERS("iconparameters"),
    MODULEANALYSIS("moduleanalysis");

    private final String sourceName;

    DynamicControlSourceEnum(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
