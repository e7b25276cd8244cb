// Stand-in for the host platform's kd.bos.entity.api.ApiResult: the answer of a web API call.
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
    private boolean success = true;
    private Object data;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", data=" + data + "}";
    }
}
