// Stand-in for the host platform's kd.bos.audit.Audit: opens audited spans (type, action, what was run); the cost is logged on close.
package kd.bos.audit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Audit {
    private static final Log LOG = LogFactory.getLog(Audit.class);

    public static Auditable audit(String type, String action, Object info) {
        long start = System.currentTimeMillis();
        return () -> LOG.info(type + " " + action + " " + (System.currentTimeMillis() - start) + "ms: " + info);
    }
}
