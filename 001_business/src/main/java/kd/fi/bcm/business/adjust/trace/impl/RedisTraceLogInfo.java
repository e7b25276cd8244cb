package kd.fi.bcm.business.adjust.trace.impl;

public class RedisTraceLogInfo {
}
