/*
 * Entry point for trace logs: every lookup returns the current thread's Redis-backed instance, and
 * showRedisLogDetail opens the bcm_investracemsg form modally, passing that instance's trace id
 * and log type as parameters.
 */
package kd.fi.bcm.business.adjust.trace;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.adjust.trace.impl.RedisTraceLogImpl;

public class TraceLogUtil {

    /**
     * logType is not consulted, so any value, null included, yields the current thread's Redis
     * log.
     */
    public static TraceLog getLogInstance(String logType) {
        return RedisTraceLogImpl.get();
    }

    public static <T> T queryLogDetail(String logType, String logId) {
        return getLogInstance(logType).queryLogDetail(logId);
    }

    /**
     * Only a log of type redis is bound to the current thread; any other type is ignored.
     */
    public static void set(TraceLog log) {
        switch (log.getLogType()) {
            case "redis":
                RedisTraceLogImpl.set((RedisTraceLogImpl) log);
                break;
            default:
                break;
        }
    }

    public static void showRedisLogDetail(IFormView view){
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_investracemsg");
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("traceid",TraceLogUtil.getLogInstance("redis").getTraceId());
        formparam.setCustomParam("logType", TraceLogUtil.getLogInstance("redis").getLogType());
        view.showForm(formparam);
    }
}
