/*
 * Keeps one trace log per thread that gathers tagged values and, on close, writes them to the app
 * cache for an hour. The entry is stored as one gzip-compressed string under the class name plus
 * the trace id. Values are loaded and added only when storing is requested, which by default means
 * debug mode. queryLogDetail reads an entry once and then removes it.
 */
package kd.fi.bcm.business.adjust.trace.impl;

import kd.bos.cache.CacheLoader;
import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class RedisTraceLogImpl implements TraceLog {

    /**
     * The first get on a thread creates an instance, so the trace id is taken from the request
     * context at that moment.
     */
    private static final ThreadLocal<RedisTraceLogImpl> tl = ThreadLocals.create(RedisTraceLogImpl::new);

    public static RedisTraceLogImpl get() {
        return tl.get();
    }

    private final String traceId;

    private RedisTraceLogImpl() {
        traceId = RequestContext.getOrCreate().getTraceId();
    }

    private volatile RedisTraceLogInfo redisTraceLog = RedisTraceLogInfo.getInstance();

    @Override
    public <T> void addTag(String key, CacheLoader<T> loader) {
        // Storing defaults to the debug flag, so outside debug mode no tag is recorded.
        addTag(key, loader, WatchLoggerUtil.isDebug());
    }

    public static void set(RedisTraceLogImpl traceLog) {
        tl.set(traceLog);
    }


    @Override
    public <T> void addTag(String key, CacheLoader<T> loader, boolean isPutCache) {
        // The loader is called only when storing, so a costly value is never computed when it
        // would be discarded.
        if (isPutCache) {
            put(key, loader.load());
        }
    }

    private <T> void put(String key, T value) {
        redisTraceLog.addTag(key, value);
    }

    @Override
    public <T> T queryLogDetail(String traceId) {
        // The key is built the same way as in saveCache, e.g. RedisTraceLogImpl_ followed by the
        // trace id.
        String redisCacheKey = RedisTraceLogImpl.class.getSimpleName() + "_" + traceId;
        T value = (T) AppCacheServiceHelper.get(redisCacheKey);
        if (value != null) {
            // Reads are one-shot: a found entry is removed, so a second query for the same id
            // returns null.
            AppCacheServiceHelper.remove(redisCacheKey);
        }
        return value;
    }

    @Override
    public void close() {
        // Saving must happen before the thread-local is removed; the next get on this thread then
        // builds a fresh instance.
        saveCache();
        tl.remove();
    }

    private void saveCache() {
        // Nothing is written when the trace id is empty or no tag was added; the expiry is 3600
        // seconds.
        if (StringUtils.isNotEmpty(getTraceId()) && !redisTraceLog.isEmpty()) {
            // 存一个小时
            AppCacheServiceHelper.put(RedisTraceLogImpl.class.getSimpleName() + "_" + getTraceId(), ObjectSerialUtil.compress4GZip(redisTraceLog.toString()), 3600);
        }
    }

    @Override
    public String getLogType() {
        return "redis";
    }

    @Override
    public String getTraceId() {
        return traceId;
    }
}
