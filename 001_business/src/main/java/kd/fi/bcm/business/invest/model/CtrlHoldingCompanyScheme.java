package kd.fi.bcm.business.invest.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Controlling holding companies: a merge node of the entity tree whose "ctrlorg" names an
 * organisation consolidates that organisation's controlled group, so values of the organisation
 * as an investee are taken from that merge node. A consolidation scheme id of 0 means every
 * scheme of the model.
 */
public class CtrlHoldingCompanyScheme {

    private final long modelId;
    private final long cslSchemeId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private Map<String, CtrlOrgPeekPool> ctrlPeekConfigSetting;

    public CtrlHoldingCompanyScheme(long modelId, Long cslSchemeId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        // A null scheme is stored as 0, which means every scheme of the model.
        this.cslSchemeId = cslSchemeId == null ? 0L : cslSchemeId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    /** Controlled organisation number -> its merge nodes, loaded once. */
    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        // Loaded on first use and kept, so rows changed later are not seen by this instance.
        if (ctrlPeekConfigSetting == null) {
            Map<String, CtrlOrgPeekPool> setting = new HashMap<>(16);
            // Only tree members that name a controlled organisation are read.
            QFilter qf = new QFilter("model", "=", modelId).and("ctrlorg", "!=", 0L);
            if (cslSchemeId != 0L) {
                qf.and("cslscheme", "=", cslSchemeId);
            }
            // Ordered by number, so each pool lists its merge nodes in number order. For example,
            // M02 and M01 give M01 first.
            for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,number,ctrlorg.number", qf.toArray(), "number")) {
                // Several merge nodes may control the same organisation and share one pool.
                setting.computeIfAbsent(row.getString("ctrlorg.number"), CtrlOrgPeekPool::new)
                        .getMergeOrgNodeList().add(new MergeOrgNode(row.getLong("id"), row.getString("number")));
            }
            ctrlPeekConfigSetting = setting;
        }
        return ctrlPeekConfigSetting;
    }

    /** The merge node standing for a controlled investee, or null when it has none. */
    public String searchCtrlHoldingCompany(String orgNumber) {
        // A null number returns null without loading the settings.
        CtrlOrgPeekPool pool = orgNumber == null ? null : getCtrlPeekConfigSetting().get(orgNumber);
        List<MergeOrgNode> nodes = pool == null ? null : pool.getMergeOrgNodeList();
        return nodes == null || nodes.isEmpty() ? null : nodes.get(0).getNumber();
    }

    @Override
    public String toString() {
        // The ids are joined with underscores, for example 1_0_2_3_4, where 0 is every scheme.
        return modelId + "_" + cslSchemeId + "_" + scenarioId + "_" + fyId + "_" + periodId;
    }
}
