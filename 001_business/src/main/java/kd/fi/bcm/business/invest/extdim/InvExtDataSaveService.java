package kd.fi.bcm.business.invest.extdim;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Where investment extended data keeps a value: by the field's data type.
 */
public class InvExtDataSaveService {

    /** "numext" for numbers (data types 1, 2, 5), "dateext" for dates (4), else "textext". */
    public static String getValueField(String dataType) {
        if (DataTypeEnum.CURRENCY.getOIndex().equals(dataType) || DataTypeEnum.UNCURRENCY.getOIndex().equals(dataType) || DataTypeEnum.PROPORTION.getOIndex().equals(dataType)) {
            return "numext";
        }
        // Null or any unlisted type falls to "textext"; the enum value is the receiver of equals,
        // so null input does not throw.
        return DataTypeEnum.DATETP.getOIndex().equals(dataType) ? "dateext" : "textext";
    }
}
