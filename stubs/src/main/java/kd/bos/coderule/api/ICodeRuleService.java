// Stand-in for the host platform's kd.bos.coderule.api.ICodeRuleService: hands out bill numbers (answered by CodeRuleServiceHelper).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count);
}
