package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;

/**
 * A page whose parameter fields are created at run time from the parameters it was opened with.
 */
public interface DynamicPage {

    /**
     * Builds a new model from the page cache on each call, so it sees the parameters last saved.
     */
    default DynamicPageModel getPage(IFormView view) {
        return new DynamicPageModel(view.getPageCache());
    }
}
