package kd.fi.bcm.formplugin.util;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Conversions between the template model and the spreadsheet model.
 */
public class ObjectConvertUtils {

    /**
     * The spreadsheet's view of a template dimension: its number and the entity of its members.
     */
    public static IDimension toIDimension(Dimension dim) {
        // Only the number and the member entity are carried over. No other field of the template
        // dimension is passed.
        return new kd.fi.bcm.spread.model.Dimension(dim.getNumber(), dim.getMemberEntityNumber());
    }
}
