package kd.fi.bcm.business.invest.shareholder;

import kd.fi.bcm.common.util.QFBuilder;

/**
 * Equity changes (bcm_invsharerela).
 */
public class InvShareRelaService {

    private InvShareRelaService() {
    }

    /** The changes of one model are kept apart per share case. */
    public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
        // Callers add their own conditions to the returned builder, such as the invest-date bound.
        return new QFBuilder("model", "=", modelId).add("sharecase", "=", shareCaseId);
    }
}
