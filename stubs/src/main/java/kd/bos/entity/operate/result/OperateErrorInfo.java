// Stand-in for the host platform's kd.bos.entity.operate.result.OperateErrorInfo: one error or warning of an operation.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements Serializable {
    private String title;
    private String message;
    private String errorLevel;

    public void setTitle(String title) { this.title = title; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getErrorLevel() { return errorLevel; }
    public void setErrorLevel(String errorLevel) { this.errorLevel = errorLevel; }

    @Override
    public String toString() {
        return errorLevel + ": " + (title == null ? "" : title + " ") + message;
    }
}
