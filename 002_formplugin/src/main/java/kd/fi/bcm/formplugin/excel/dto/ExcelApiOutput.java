/*
 * Wraps a client call's result as a success flag, an optional message and an optional payload.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * Office客户端接口的统一返回: 是否成功、提示信息与返回数据。
 * 无参构造为未成功, 以数据构造为成功。
 */
public class ExcelApiOutput {

    private boolean success;
    private String message;
    private Object data;

    public ExcelApiOutput() {
    }

    /**
     * Sets only the flag; message and data stay null.
     */
    public ExcelApiOutput(boolean success) {
        this.success = success;
    }

    /**
     * Sets flag and message, and data stays null.
     */
    public ExcelApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Any object counts as success here, even null, because new ExcelApiOutput(null) resolves to
     * this constructor rather than the boolean one; a failure needs the boolean constructors or
     * setSuccess(false).
     */
    public ExcelApiOutput(Object data) {
        this.success = true;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
