// Stand-in for the host platform's kd.bos.form.plugin.impt.ImportContext: an import run: the import form's view (kept
// private, as the host does), the entity imported into and the user's options.
package kd.bos.form.plugin.impt;

import java.util.Map;
import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final String billFormId;
    private final Map<String, Object> option;

    public ImportContext(IFormView view, String billFormId, Map<String, Object> option) {
        this.view = view;
        this.billFormId = billFormId;
        this.option = option;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
