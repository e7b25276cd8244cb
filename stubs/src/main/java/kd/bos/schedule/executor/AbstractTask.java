// Stand-in for the host platform's kd.bos.schedule.executor.AbstractTask: a scheduled task; the runner calls execute, the task reports progress and data back.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> custom) {
        if (custom != null) {
            this.customData = custom;
        }
        LogFactory.getLog(getClass()).info("task progress " + progress + ": " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> custom) {
        this.customData = custom;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
