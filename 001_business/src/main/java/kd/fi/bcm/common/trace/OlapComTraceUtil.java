package kd.fi.bcm.common.trace;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.trace.util.TraceIdUtil;

public class OlapComTraceUtil {
    private OlapComTraceUtil() {
    }

    /** Makes sure the request that saves the command has a trace id, so the save can be traced. */
    public static void setTraceId(SaveCommandInfo info) {
        RequestContext context = RequestContext.get();
        if (context.getTraceId() == null || context.getTraceId().isEmpty()) {
            context.setTraceId(TraceIdUtil.createTraceIdString());
        }
    }
}
