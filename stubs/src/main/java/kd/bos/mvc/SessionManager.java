// Stand-in for the host platform's kd.bos.mvc.SessionManager: the open views of the session, by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.form.IFormView;

public class SessionManager {
    /**
     * One instance serves every caller and thread in this stub; the platform's getCurrent gives
     * the current session's manager.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }
}
