// Stand-in for the host platform's kd.bos.servicehelper.DBServiceHelper: unique long ids.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
