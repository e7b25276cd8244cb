package kd.fi.bcm.common.util;

import kd.bos.id.ID;

/** Unique ids for new rows, taken from the platform's id service. */
public class GlobalIdUtil {
    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(ID.genLongId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
