// Stand-in for the host platform's kd.bos.form.plugin.FormViewPluginProxy: the plugins of one view, in their metadata
// order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
