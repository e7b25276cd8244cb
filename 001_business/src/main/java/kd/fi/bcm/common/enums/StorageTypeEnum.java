package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/** Storage type of a member, index as stored in the member entities' "storagetype" field. */
public enum StorageTypeEnum {
    DEFAULT("0"),
    STORAGE("1"),
    UNSHARE("2"),
    SHARE("3"),
    LABEL("4"),
    DYNAMIC("5");

    public final String index;

    StorageTypeEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }

    /** The storage types whose members hold data of their own. */
    public static List<String> getRealStorageEnumIndexs() {
        // The list has a fixed size and is new on each call, so add or remove throws.
        return Arrays.asList(STORAGE.index, DEFAULT.index, UNSHARE.index);
    }

    public static StorageTypeEnum getEnumByIndex(String index) {
        for (StorageTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        // Null or an unknown index gives DEFAULT, which also counts as real storage.
        return DEFAULT;
    }
}
