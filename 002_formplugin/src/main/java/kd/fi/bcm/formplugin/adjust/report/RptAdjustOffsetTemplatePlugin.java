package kd.fi.bcm.formplugin.adjust.report;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The offset template report of an adjustment entry: data typed into the report is later turned
 * into entry rows on the main page.
 */
public class RptAdjustOffsetTemplatePlugin extends AbstractBaseFormPlugin {

    private static final String KEY_DIRTY = "rptadjust_dirty";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change marks the report dirty. The flag is kept as text in the page cache, and
        // nothing here clears it.
        getPageCache().put(KEY_DIRTY, Boolean.TRUE.toString());
    }

    /**
     * Whether data was entered in the report that has not yet been turned into entries.
     */
    public boolean needUpdateListToMainPage() {
        // With no flag in the cache this is false, since parseBoolean(null) is false.
        return Boolean.parseBoolean(getPageCache().get(KEY_DIRTY));
    }
}
