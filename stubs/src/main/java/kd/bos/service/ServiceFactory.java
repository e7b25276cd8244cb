// Stand-in for the host platform's kd.bos.service.ServiceFactory: hands out the operation log and code rule services; others are not available.
package kd.bos.service;

import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {
    private static final ILogService LOG_SERVICE = new OperationLogService();
    private static final ICodeRuleService CODE_RULE_SERVICE = CodeRuleServiceHelper::getBatchNumber;

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }

    public static Object getService(String name) {
        if ("ILogService".equals(name)) {
            return LOG_SERVICE;
        }
        if ("ICodeRuleService".equals(name)) {
            return CODE_RULE_SERVICE;
        }
        // Every other service name throws here, unlike the platform's factory.
        throw new KDBizException("service not available: " + name);
    }

    private static final class OperationLogService implements ILogService {
        private static final Log LOG = LogFactory.getLog(OperationLogService.class);

        public void addLog(AppLogInfo info) {
            // Entries only reach the application log here, not the platform's stored operation
            // log.
            LOG.info("operation log: " + info);
        }

        public void addBatchLog(List<AppLogInfo> infos) {
            infos.forEach(this::addLog);
        }
    }
}
