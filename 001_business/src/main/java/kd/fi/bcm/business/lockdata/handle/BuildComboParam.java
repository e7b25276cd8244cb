package kd.fi.bcm.business.lockdata.handle;

import java.util.Map;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * What combinations are built from: the template, its sheet and the report's members of the
 * common dimensions.
 */
public class BuildComboParam {

    /**
     * The template whose view point and page entries decide which members are fixed.
     */
    private final TemplateModel model;
    private final SpreadManager sm;
    /**
     * Dimension number to member number, such as the report's entity, scenario, year, period and
     * currency.
     */
    private final Map<String, String> mems;

    public BuildComboParam(TemplateModel model, SpreadManager sm, Map<String, String> mems) {
        this.model = model;
        this.sm = sm;
        this.mems = mems;
    }

    public TemplateModel getModel() {
        return model;
    }

    public SpreadManager getSm() {
        return sm;
    }

    /** Dimension number to the report's member. */
    public Map<String, String> getMems() {
        return mems;
    }
}
