package kd.fi.bcm.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Base of the module's form plugins: the host's form events reach the subclasses' overrides
 * unchanged; this adds the helpers they share (application of the page, custom parameters of the
 * opener, current user, F7 hook).
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Both names refer to one logger, named after the concrete subclass.
     */
    protected final Log log = LogFactory.getLog(getClass());
    protected final Log logger = log;

    /**
     * The application the page was opened in, e.g. "fidm" or "far".
     */
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    public AbstractFormPlugin getPlugin() {
        // Lets helpers that take a plugin receive this form, whatever its subclass.
        return this;
    }

    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public Long getUserId() {
        // Taken from the request context of the current call, not from the page.
        return RequestContext.get().getCurrUserId();
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    public void returnDataToParent(Object data) {
        getView().returnDataToParent(data);
    }

    protected Object deSerializedBytes(String text) {
        return ObjectSerialUtil.deSerializedBytes(text);
    }

    /**
     * Plugins that register F7 listeners override this to filter the lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
