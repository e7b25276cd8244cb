package kd.fi.bcm.common.msservice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * Calls to services of applications. This module's own services (app "bcm") are run here by
 * class and method name; the others go through the platform's dispatcher.
 */
public class MsServiceHelper {
    private static final String OWN_APP = "bcm";

    private MsServiceHelper() {
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String method, Object[] args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, method, args);
    }

    public static Object invokeBizServiceByGivenClassPath(String cloudId, String appId, String classPath, String serviceName,
            String method, Object[] args) {
        if (!OWN_APP.equals(appId)) {
            return invokeService(cloudId, appId, serviceName, method, args);
        }
        try {
            Class<?> type = Class.forName(classPath);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : type.newInstance(), args);
                }
            }
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            throw new KDBizException(cause, new ErrorCode("", cause.getMessage() != null ? cause.getMessage() : cause.toString()));
        }
        throw new KDBizException("service not available: " + classPath + "." + method);
    }

    /** Drops the cached rule outlines of a run (keys start with "outline#" and the run's id). */
    public static void invalidateAllCurrOutlineCache(String progressId) {
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("outline#" + progressId);
    }

    /** As invalidateAllCurrOutlineCache, for every node of the service; here there is one. */
    public static void invokeInvalidateOutlineCache(String progressId) {
        invalidateAllCurrOutlineCache(progressId);
    }
}
