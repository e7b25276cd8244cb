/*
 * Loads a fidm_template record and turns each row of its dimentry entry into a
 * DefaultDimensionEntry built from the row's dimension and a Member.
 */
package kd.fi.bcm.business.disclosure.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A disclosure template (fidm_template) with the default members of its dimensions (entry
 * dimentry: dimension, member id, member number and name).
 */
public class DiscTemplateModel {

    private final List<DefaultDimensionEntry> defaultDimensionEntries = new ArrayList<>();

    public static DiscTemplateModel genTemplateModelById(long templateId) {
        DiscTemplateModel model = new DiscTemplateModel();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        // A missing template, or one without that entry, gives a model with an empty list rather
        // than null.
        if (template != null && template.containsProperty("dimentry")) {
            for (DynamicObject e : template.getDynamicObjectCollection("dimentry")) {
                // The row's dimension object is kept whole; its id is read only when getDimension
                // is called.
                model.defaultDimensionEntries.add(new DefaultDimensionEntry(e.getDynamicObject("dimension"),
                        new Member(e.getLong("memberid"), e.getString("membernumber"), e.getString("membername"))));
            }
        }
        return model;
    }

    /**
     * The live list is returned, so a caller's changes show in the model.
     */
    public List<DefaultDimensionEntry> getDefaultDimensionEntries() {
        return defaultDimensionEntries;
    }
}
