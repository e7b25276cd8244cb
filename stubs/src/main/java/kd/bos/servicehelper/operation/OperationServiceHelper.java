// Stand-in for the host platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity operation on objects by id;
// here the store's own operations (delete) run, any other operation is reported as not available.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.impl.OrmEngine;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(pks.length);
        if ("delete".equals(operation)) {
            OrmEngine.delete(Store.entity(entity), Arrays.asList(pks));
            result.getSuccessPkIds().addAll(Arrays.asList(pks));
            return result;
        }
        OperateErrorInfo error = new OperateErrorInfo();
        error.setErrorLevel(ErrorLevel.Error.name());
        error.setMessage("operation " + operation + " of " + entity + " is not available");
        result.addErrorInfo(error);
        result.setSuccess(false);
        result.setMessage(error.getMessage());
        return result;
    }
}
