/*
 * Finds an organisation's currency member. It uses the currency object on the organisation row
 * when the row holds one, and otherwise looks the currency up in the member cache by the
 * organisation's currency number and loads that member.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The currency of an organisation in a year and period.
 */
public class OrgCurrencyServiceHelper {

    /** The organisation's currency member (id, number, name). */
    public static DynamicObject getCurrencyDynById(Long entityId, Long yearId, Long periodId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bcm_entitymembertree", "model,currency");
        // Returns null when the organisation row cannot be loaded.
        if (org == null) {
            return null;
        }
        Object currency = org.get("currency");
        // When the currency field already holds a loaded object, it is returned as is, with no
        // further lookup.
        if (currency instanceof DynamicObject) {
            return (DynamicObject) currency;
        }
        // Fallback path: from the organisation node to its currency number, then to the currency
        // node within the model's number.
        IDNumberTreeNode node = MemberReader.findEntityMemberById(org.getLong("model"), entityId);
        IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(org.getLong("model")), node.getCurrency());
        // A currency number that is not found in the cache gives null rather than a load with an
        // unknown id.
        return cur == IDNumberTreeNode.NotFoundTreeNode ? null : BusinessDataServiceHelper.loadSingleFromCache(cur.getId(), "bcm_currencymembertree", "id,number,name");
    }
}
