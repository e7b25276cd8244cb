// Stand-in for the host platform's kd.bos.bill.AbstractBillWebApiPlugin: base of web-API plugins; the host calls
// doCustomService with the request's parameter map.
package kd.bos.bill;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {
    public abstract ApiResult doCustomService(Map<String, Object> params);
}
