package kd.fi.bcm.business.adjust.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * Helpers shared by the adjustment operations.
 */
public class AdjustOperationHelper {

    /** Whether the entries of one header balance under its balance type. */
    public static boolean checkAdjustDataBalance(long model, String balanceType, List<DynamicObject> adjustDatas,
                                                 long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Delegates unchanged to AdjustmentServiceHelper.
        return AdjustmentServiceHelper.checkAdjustDataBalance(model, balanceType, adjustDatas,
                cvtbeforecurrency, isMultipleCurrency);
    }

    /**
     * A copy of a voucher or entry: with isOrmCopy a deep copy of every property (entries
     * included) without its primary key; otherwise a plain copy of the values read.
     */
    public static DynamicObject copyDynamicObject(DynamicObject source, boolean isOrmCopy) {
        if (isOrmCopy) {
            return (DynamicObject) OrmUtils.clone(source, false, true);
        }
        // A shallow copy: nested objects and entry collections are shared with the source, and the
        // primary key is copied too.
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        source.getDynamicObjectType().getProperties().forEach(p -> copy.set(p.getName(), source.get(p.getName())));
        return copy;
    }

    /**
     * Sets the cube organisation of an entry: with its parent "parent_entity" (the member under a
     * relation process), else the entity number.
     */
    public static void fillAdjustDataOfOlapOrg(String modelNum, DynamicObject entry, boolean withParent) {
        DynamicObject entity = entry.getDynamicObject("entity");
        // Without an entity the olaporg value is left unchanged.
        if (entity == null) {
            return;
        }
        String number = entity.getString("number");
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, number);
        // Uses the plain number when there is no parent or the parent is not found. Parent "P1"
        // and entity "E1" give "P1_E1".
        entry.set("olaporg", withParent && node.getParent() != null && node.getParent() != IDNumberTreeNode.NotFoundTreeNode
                ? node.getParent().getNumber() + "_" + number : number);
    }

    /** Replaces the "related entity" my-company variable of an entry by the entry's own organisation. */
    public static void transformMyCompanyVars(String modelNum, DynamicObject entry) {
        DynamicObject mycompany = entry.getDynamicObject("mycompany");
        DynamicObject entity = entry.getDynamicObject("entity");
        // Only the related-entity variable is replaced; other my-company values are left as they
        // are.
        if (mycompany == null || entity == null || !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(mycompany.getString("number"))) {
            return;
        }
        IDNumberTreeNode mc = MemberReader.findMemberByNumber(modelNum, "MyCompany", entity.getString("number"));
        // If no my-company member matches the entity number, the variable is kept.
        if (mc != IDNumberTreeNode.NotFoundTreeNode) {
            entry.set("mycompany", AdjustQueryServiceHelper.loadSingle(modelNum, "bcm_mycompanymembertree", mc.getId()));
        }
    }
}
