package kd.fi.bcm.business.allinone.service.mc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/** A calculation or conversion step on the organization of the context, outside a consolidation. */
public abstract class AbstractMcExecuteService extends AbstractExecuteService {

    @Override
    public void executeService(ExecuteContext ctx) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModel().getId(), ctx.getOrg().getId());
        // orgNode is set before super.executeService runs the steps, which read it (the
        // calculation uses its EC).
        orgNode = new OrgNode(org, MergeControlHelper.getMergeSource(ctx.getModel().getId(), ctx.getScenario().getId(),
                ctx.getFy().getId(), ctx.getPeriod().getId(), ctx.getOrg().getId()));
        super.executeService(ctx);
    }

    /**
     * Data converted into the given currency changes what the parent consolidates when that is the
     * parent's own currency: a calculated parent is then marked as to be calculated again.
     */
    protected void updateParentStatus(String currencyNumber) {
        IDNumberTreeNode parent = MemberReader.findEntityMemberById(_ctx.getModel().getId(), _ctx.getOrg().getId()).getParent();
        // With no parent, or a parent in another currency, there is nothing to mark.
        // currencyNumber must not be null.
        if (parent == IDNumberTreeNode.NotFoundTreeNode || !currencyNumber.equals(parent.getCurrency())) {
            return;
        }
        DynamicObject ecData = MergeStatusService.getInstance().getOrInitMcData(_ctx.getModel().getId(),
                _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId(),
                parent.getId(), null).getEcData();
        // Only a calculated parent (C) becomes A; other statuses are left as they are.
        if ("C".equals(ecData.getString("calculatestatus"))) {
            ecData.set("calculatestatus", "A");
            SaveServiceHelper.update(ecData);
        }
    }
}
