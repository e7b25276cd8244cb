// Stand-in for the host platform's kd.bos.session.SessionDAOFactory: sessions known in-process; the current request's session reads its context.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class SessionDAOFactory {
    public static SessionDAO getSessionDAO(String globalSessionId) {
        return new SessionDAO(globalSessionId);
    }

    public static class SessionDAO {
        private final String sessionId;

        SessionDAO(String sessionId) {
            this.sessionId = sessionId;
        }

        /** The named attributes of the session that are set. */
        public Map<String, String> getAttributesAsMap(String[] names) {
            Map<String, String> all = new HashMap<>();
            RequestContext rc = RequestContext.get();
            if (rc != null && sessionId != null && sessionId.equals(rc.getGlobalSessionId())) {
                all.put("tenantId", rc.getTenantId());
                all.put("accountId", rc.getAccountId());
                all.put("userId", rc.getUserId());
                all.put("userName", rc.getUserName());
                all.put("orgId", String.valueOf(rc.getOrgId()));
            }
            Map<String, String> out = new HashMap<>();
            for (String n : names) {
                if (all.get(n) != null) {
                    out.put(n, all.get(n));
                }
            }
            return out;
        }
    }
}
