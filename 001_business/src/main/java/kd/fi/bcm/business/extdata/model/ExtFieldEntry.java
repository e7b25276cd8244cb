package kd.fi.bcm.business.extdata.model;

/**
 * An extended-field column of an extended model.
 */
public class ExtFieldEntry extends FieldEntry {

    public ExtFieldEntry(ExtField extField, boolean isNecessary, boolean uniqueCheck) {
        super(extField, null, isNecessary, uniqueCheck);
    }
}
