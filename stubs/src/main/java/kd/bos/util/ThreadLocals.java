// Stand-in for the host platform's kd.bos.util.ThreadLocals: thread locals with an initial value.
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {
    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
