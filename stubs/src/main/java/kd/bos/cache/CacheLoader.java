// Stand-in for the host platform's kd.bos.cache.CacheLoader: loads a value for a cache.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
