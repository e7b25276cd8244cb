package kd.fi.bcm.business.invest.extdim;

/**
 * Where investment extended data keeps a value: by the field's data type.
 */
public class InvExtDataSaveService {

    /** "numext" for numbers (data types 1, 2, 5), "dateext" for dates (4), else "textext". */
    public static String getValueField(String dataType) {
        if ("1".equals(dataType) || "2".equals(dataType) || "5".equals(dataType)) {
            return "numext";
        }
        return "4".equals(dataType) ? "dateext" : "textext";
    }
}
