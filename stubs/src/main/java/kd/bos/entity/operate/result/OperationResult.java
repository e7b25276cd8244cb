// Stand-in for the host platform's kd.bos.entity.operate.result.OperationResult: the outcome of an operation (success, ids, errors).
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
    private boolean success = true;
    private boolean showMessage;
    private String message;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public void setBillCount(int billCount) { this.billCount = billCount; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public List<OperateErrorInfo> getAllErrorInfo() { return errors; }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", bills=" + billCount + ", showMessage=" + showMessage + ", message=" + message + ", ids=" + successPkIds + ", errors=" + errors + "}";
    }
}
