package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Reads the user's choices from the F7 fields of a page.
 */
public class UserSelectUtil {

    /**
     * Id of the object chosen in the field, as text; null when nothing is chosen.
     */
    public static String getF7SelectId(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        // A basedata field holds the whole object, so its primary key is returned rather than the
        // object.
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        // Any other non-null value, such as a bare id, comes back as its text.
        return value == null ? null : String.valueOf(value);
    }
}
