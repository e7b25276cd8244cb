package kd.fi.bcm.business.adjust.trace.impl;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tags of one trace, in the order they were added; written out as JSON.
 */
public class RedisTraceLogInfo {

    private final Map<String, Object> tags = new LinkedHashMap<>();

    /**
     * A new instance on each call; nothing is shared.
     */
    public static RedisTraceLogInfo getInstance() {
        return new RedisTraceLogInfo();
    }

    /**
     * Synchronized so several threads can tag one trace. A repeated key replaces the value but
     * keeps its first position.
     */
    public synchronized <T> void addTag(String key, T value) {
        tags.put(key, value);
    }

    public synchronized boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return JSON.toJSONString(tags);
    }
}
