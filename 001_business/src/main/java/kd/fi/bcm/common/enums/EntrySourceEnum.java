package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** How an adjustment entry was created ("entrysource"). */
public enum EntrySourceEnum {
    MANUALCREATE(0),
    CHECKAUTOCREATE(1),
    CHECKLINKAGECREATE(2),
    INVAUTOCREATE(3),
    INVLINKAGECREATE(4),
    RULECREATE(5),
    INVSHEETCREATE(6);

    private final int value;

    EntrySourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The sources of entries made by hand or by rules. */
    public static List<Integer> getEntrySources() {
        // Arrays.asList gives a fixed-size list: add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(MANUALCREATE.value, RULECREATE.value);
    }

    /** The sources of entries filled in by a linkage. */
    public static List<Integer> getLinkList() {
        // Check linkage "2" and investment linkage "4" only.
        return Arrays.asList(CHECKLINKAGECREATE.value, INVLINKAGECREATE.value);
    }

    public static List<String> getLinkListToStringNotRule() {
        // The same linkage codes as strings, "2" and "4".
        return getLinkList().stream().map(String::valueOf).collect(Collectors.toList());
    }
}
