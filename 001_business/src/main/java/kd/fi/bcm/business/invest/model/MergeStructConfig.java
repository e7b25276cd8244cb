package kd.fi.bcm.business.invest.model;

import kd.fi.bcm.business.invest.InvestServiceHelper;

/**
 * The merge structure settings: which orgs take part in the merge of their parent.
 */
public class MergeStructConfig {

    /**
     * Holds no state. The settings are fetched again on every isPartakeMerge call.
     */
    private static final MergeStructConfig INSTANCE = new MergeStructConfig();

    private MergeStructConfig() {
    }

    public static MergeStructConfig get() {
        return INSTANCE;
    }

    /** Whether the org takes part in its parent's merge; only an explicit "no" in the settings excludes it. */
    public boolean isPartakeMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, String parentNumber, String orgNumber) {
        Boolean partake = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId).get(parentNumber, orgNumber);
        // A missing entry (null) counts as taking part, just like TRUE.
        return !Boolean.FALSE.equals(partake);
    }
}
