package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * A column of an extended model: an extended field or a dimension, whether it must be filled and
 * whether it is part of the row's unique key.
 */
public class FieldEntry {

    /** A dimension column's dimension. */
    public static class DimInfo {
        private final long id;
        private final String number;

        public DimInfo(long id, String number) {
            this.id = id;
            this.number = number;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }
    }

    private final ExtField extField;
    private final DimInfo dimension;
    private final boolean isNecessary;
    private final boolean uniqueCheck;

    public FieldEntry(ExtField extField, DimInfo dimension, boolean isNecessary, boolean uniqueCheck) {
        this.extField = extField;
        this.dimension = dimension;
        this.isNecessary = isNecessary;
        this.uniqueCheck = uniqueCheck;
    }

    /** {@link FieldTypeEnum#EXT_FIELD} for an extended field, 0 for a dimension. */
    public int getFieldType() {
        return extField != null ? FieldTypeEnum.EXT_FIELD.getType() : 0;
    }

    public String getNumber() {
        return extField != null ? extField.getNumber() : dimension.getNumber();
    }

    public ExtField getExtField() {
        return extField;
    }

    public DimInfo getDimension() {
        return dimension;
    }

    public boolean getIsNecessary() {
        return isNecessary;
    }

    public boolean getUniqueCheck() {
        return uniqueCheck;
    }
}
