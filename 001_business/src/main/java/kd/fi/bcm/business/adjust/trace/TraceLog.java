/*
 * Contract for a closeable trace log that collects tagged values through loaders; queryLogDetail
 * returns null unless overridden.
 */
package kd.fi.bcm.business.adjust.trace;

import kd.bos.cache.CacheLoader;

public interface TraceLog extends AutoCloseable {

    @Override
    void close();

    String getTraceId();

    <T> void addTag(String key, CacheLoader<T> loader);

    <T> void addTag(String key, CacheLoader<T> loader, boolean isPutCache);

    default <T> T queryLogDetail(String logId) {
        return null;
    }

    String getLogType();
}
