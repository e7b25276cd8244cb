package kd.fi.bcm.common.enums;

import java.util.HashSet;
import java.util.Set;
import kd.fi.bcm.common.cache.MemberReader;

/** Data types of members and fields ("datatype"). */
public enum DataTypeEnum {
    DEFAULT("0"),
    CURRENCY("1"),
    UNCURRENCY("2"),
    TXT("3"),
    DATETP("4"),
    PROPORTION("5"),
    ENUMTP("6");

    public final String index;

    DataTypeEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }

    public static DataTypeEnum getEnumByIndex(String key) {
        // Null or unknown indexes fall back to DEFAULT ("0"), unlike valueOfBy, which gives null.
        DataTypeEnum e = valueOfBy(key);
        return e == null ? DEFAULT : e;
    }

    /** The data type of a stored index; null when the index names none. */
    public static DataTypeEnum valueOfBy(String index) {
        for (DataTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The dimensions of the model whose members carry a data type. */
    public static Set<String> getDataTypePerSetDims(Long modelId) {
        // A new mutable set on each call.
        Set<String> dims = new HashSet<>();
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Only Account is checked; the set is empty when the model has no Account dimension.
        if (MemberReader.isExistDimension(modelNum, DimTypesEnum.ACCOUNT.getNumber())) {
            dims.add(DimTypesEnum.ACCOUNT.getNumber());
        }
        return dims;
    }
}
