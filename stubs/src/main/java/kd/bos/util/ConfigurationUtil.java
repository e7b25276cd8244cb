// Stand-in for the host platform's kd.bos.util.ConfigurationUtil: configuration is the system properties, which do not
// change during a run, so an observer is never called.
package kd.bos.util;

import java.util.function.BiConsumer;

public class ConfigurationUtil {
    public static void observeChange(String key, BiConsumer<String, String> observer) {
    }
}
