// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: calls to other applications' services, none of which run here.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        throw new KDBizException("service not available: " + cloudId + "." + appId + "." + serviceName + "." + methodName);
    }
}
