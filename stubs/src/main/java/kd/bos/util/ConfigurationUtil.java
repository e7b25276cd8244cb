// Stand-in for the host platform's kd.bos.util.ConfigurationUtil: configuration is the system properties; observers hear changes made through set.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {
    private static final Map<String, List<BiConsumer<String, String>>> OBSERVERS = new ConcurrentHashMap<>();

    public static void observeChange(String key, BiConsumer<String, String> observer) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /** Sets the property and tells its observers. */
    public static void set(String key, String value) {
        System.setProperty(key, value);
        OBSERVERS.getOrDefault(key, new CopyOnWriteArrayList<>()).forEach(o -> o.accept(key, value));
    }
}
