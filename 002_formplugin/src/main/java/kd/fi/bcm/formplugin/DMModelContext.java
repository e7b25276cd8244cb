package kd.fi.bcm.formplugin;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The disclosure model of a page, for the form and list bases.
 */
public final class DMModelContext {

    /**
     * Static helpers only; never instantiated.
     */
    private DMModelContext() {
    }

    /**
     * The first valid id of the opener's "dmmodelid", its "KEY_MODEL_ID" and the id cached on the
     * page; 0 when the page was given none.
     */
    public static Long resolve(Object dmModelParam, Object modelParam, String cached) {
        for (Object candidate : new Object[]{dmModelParam, modelParam, cached}) {
            // Candidates are tried in order, so the opener's dmmodelid wins over KEY_MODEL_ID, and
            // both win over the cached id; a value LongUtil rejects falls through to the next.
            if (candidate != null && LongUtil.isvalidLong(LongUtil.toLong(candidate))) {
                return LongUtil.toLong(candidate);
            }
        }
        return 0L;
    }

    /**
     * Disclosure models of the application: apptype "1" disclosure, "2" analysis, "3" both.
     */
    public static QFilter appFilter(String appId) {
        // "3" is always included. Only "far" picks "2"; any other id, or null, picks "1".
        return new QFilter("apptype", "in", new String[]{"3", "far".equals(appId) ? "2" : "1"});
    }
}
