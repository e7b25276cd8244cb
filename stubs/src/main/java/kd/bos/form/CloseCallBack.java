// Stand-in for the host platform's kd.bos.form.CloseCallBack: the plugin told when a shown form closes, and the action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
