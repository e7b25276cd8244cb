package kd.fi.bcm.formplugin.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * The report list of a consolidation model: one row per report template, filtered by the members
 * chosen in the page's fields.
 */
public class ReportListPlugin extends AbstractBaseListPlugin {

    private static final String BILLLIST = "billlistap";

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    /**
     * The templates selected in the list; with none selected and allWhenNone, every template of
     * the model.
     */
    public DynamicObject[] getSelectTemplates(boolean allWhenNone) {
        BillList list = getControl(BILLLIST);
        // A page without the list control counts as having no selection.
        Object[] ids = list == null ? new Object[0] : list.getSelectedRows().getPrimaryKeyValues();
        QFilter filter = new QFilter("model", "=", getModelId());
        if (ids.length > 0) {
            // Selected ids are also limited to the model, so rows of another model are not loaded.
            filter.and(new QFilter("id", "in", ids));
        } else if (!allWhenNone) {
            // Returns an empty array without querying.
            return new DynamicObject[0];
        }
        // Only id, number, name and model are loaded.
        return BusinessDataServiceHelper.load("bcm_templateentity", "id,number,name,model", filter.toArray());
    }
}
