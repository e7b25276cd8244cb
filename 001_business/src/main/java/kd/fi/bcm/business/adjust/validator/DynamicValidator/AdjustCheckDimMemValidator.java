/*
 * Looks up, by id in the model's member cache, each dimension member an entry references, and adds
 * an error naming the first dimension whose member cannot be found. The dimension fields come from
 * the context's field map.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Every dimension member an entry uses must still exist in the model.
 */
public class AdjustCheckDimMemValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        Map<String, Dimension> fields = getCtx().getSctx().getFieldMap();
        for (DynamicObject entry : adjustDataList) {
            for (Map.Entry<String, Dimension> f : fields.entrySet()) {
                if (!entry.containsProperty(f.getKey())) {
                    continue;
                }
                Object member = entry.get(f.getKey());
                // A property may hold the member object or only its id; both cases are reduced to
                // a long id.
                long id = member instanceof DynamicObject ? ((DynamicObject) member).getLong("id") : entry.getLong(f.getKey());
                // Zero means the entry leaves this dimension empty, so there is nothing to look
                // up.
                if (id == 0L) {
                    continue;
                }
                if (MemberReader.findMemberById(getModelId(), f.getValue().getEntity(), id) == IDNumberTreeNode.NotFoundTreeNode) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("维度%s的成员不存在。", "AdjustCheckDimMemValidator_0", "fi-bcm-business"), f.getValue().getNumber()));
                    // Only one error per voucher: the first missing member ends the check of all
                    // remaining entries.
                    return;
                }
            }
        }
    }
}
