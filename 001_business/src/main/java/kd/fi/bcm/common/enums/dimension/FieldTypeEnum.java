/*
 * Integer field type code; only extension fields, type 1, are defined.
 */
package kd.fi.bcm.common.enums.dimension;

public enum FieldTypeEnum {
    EXT_FIELD(1);

    private final int type;

    FieldTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
