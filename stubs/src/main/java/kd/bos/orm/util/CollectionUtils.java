// Stand-in for the host platform's kd.bos.orm.util.CollectionUtils: collection tests.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class CollectionUtils {
    public static final Collection EMPTY_COLLECTION = Collections.EMPTY_LIST;

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
