package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;

/**
 * A dimension column of an extended model.
 */
public class DimFieldEntry extends FieldEntry {

    public DimFieldEntry(Dimension dimension, boolean isNecessary, boolean uniqueCheck) {
        // No extended field, so the number comes from the dimension and the field type is 0.
        super(null, dimension, isNecessary, uniqueCheck);
    }
}
