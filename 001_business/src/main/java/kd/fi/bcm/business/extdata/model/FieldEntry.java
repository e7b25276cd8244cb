package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * A column of an extended model: an extended field or a dimension, whether it must be filled and
 * whether it is part of the row's unique key.
 */
public class FieldEntry extends DynaEntityObject {

    private final ExtField extField;
    private final Dimension dimension;
    private final boolean isNecessary;
    private final boolean uniqueCheck;

    /**
     * One of extField and dimension is expected to be set; with both null, getNumber throws.
     */
    public FieldEntry(ExtField extField, Dimension dimension, boolean isNecessary, boolean uniqueCheck) {
        this.extField = extField;
        this.dimension = dimension;
        this.isNecessary = isNecessary;
        this.uniqueCheck = uniqueCheck;
    }

    /** {@link FieldTypeEnum#EXT_FIELD} for an extended field, 0 for a dimension. */
    public int getFieldType() {
        // Dimension columns report 0.
        return extField != null ? FieldTypeEnum.EXT_FIELD.getType() : 0;
    }

    @Override
    public String getNumber() {
        return extField != null ? extField.getNumber() : dimension.getNumber();
    }

    public ExtField getExtField() {
        return extField;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public boolean getIsNecessary() {
        return isNecessary;
    }

    public boolean getUniqueCheck() {
        return uniqueCheck;
    }

    /** A property by name: number, fieldtype, isnecessary or uniquecheck. */
    public Object get(String key) {
        switch (key) {
            case "number":
                return getNumber();
            case "fieldtype":
                return getFieldType();
            case "isnecessary":
                return isNecessary;
            case "uniquecheck":
                return uniqueCheck;
            default:
                return null;
        }
    }
}
