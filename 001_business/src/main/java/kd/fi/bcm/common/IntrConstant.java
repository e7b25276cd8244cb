package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DataTypeEnum;

/** Keys of internal trade reports. */
public class IntrConstant {
    /** Fields holding the organisation and the counterparty of a row. */
    public static final String FIELD_ORG_NUMBER = "Entity";
    public static final String FIELD_IC_NUMBER = "InternalCompany";
    /** Rows a new report template starts with. */
    public static final int TMP_INIT_ROW_COUNT = 20;
    /** Data types whose values are added up when rows are merged. */
    public static final List<String> DIGITAL_DATA_TYPE = Collections.unmodifiableList(Arrays.asList(
            DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex()));
    /** Data types stored as numbers. */
    public static final List<String> DB_DIGITAL_DATA_TYPE = Collections.unmodifiableList(Arrays.asList(
            DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex()));

    private IntrConstant() {
    }

    /** The key of the row with the given index in formulas ("####ROW_KEY####"). */
    public static String getRowKey(int index) {
        // E.g. index 3 gives "ROW3", with no padding.
        return "ROW" + index;
    }

    /** The mark of the row that holds the difference between seller and buyer. */
    public static String getDiffText() {
        // The text is localized, so compare rows with this call rather than with a literal,
        // because the language changes the text.
        return ResManager.loadKDString("差异", "IntrConstant_0", "fi-bcm-common");
    }

    /** The business type of a merged row without difference. */
    public static String getBisNoDiffType() {
        // This text is localized too, so compare with this call rather than with a fixed string.
        return ResManager.loadKDString("无差异", "IntrConstant_1", "fi-bcm-common");
    }
}
