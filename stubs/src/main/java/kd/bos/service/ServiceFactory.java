// Stand-in for the host platform's kd.bos.service.ServiceFactory: hands out the operation log and code rule services; others are not available.
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {
    private static final ILogService LOG_SERVICE = new OperationLogService();

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }

    public static Object getService(String name) {
        if ("ILogService".equals(name)) {
            return LOG_SERVICE;
        }
        if ("ICodeRuleService".equals(name)) {
            return helperBacked("kd.bos.coderule.api.ICodeRuleService", "kd.bos.servicehelper.coderule.CodeRuleServiceHelper");
        }
        throw new KDBizException("service not available: " + name);
    }

    /** The service interface, each call answered by the same-named static method of the helper. */
    private static Object helperBacked(String serviceType, String helperType) {
        try {
            Class<?> service = Class.forName(serviceType);
            Class<?> helper = Class.forName(helperType);
            return Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
                for (Method m : helper.getMethods()) {
                    if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(method.getName())
                            && Arrays.equals(m.getParameterTypes(), method.getParameterTypes())) {
                        try {
                            return m.invoke(null, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }
                throw new KDBizException("service not available: " + serviceType + "." + method.getName());
            });
        } catch (ClassNotFoundException e) {
            throw new KDBizException("service not available: " + serviceType);
        }
    }

    private static final class OperationLogService implements ILogService {
        private static final Log LOG = LogFactory.getLog(OperationLogService.class);

        public void addLog(AppLogInfo info) {
            LOG.info("operation log: " + info);
        }

        public void addBatchLog(List<AppLogInfo> infos) {
            infos.forEach(this::addLog);
        }
    }
}
