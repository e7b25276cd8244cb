package kd.fi.bcm.common.constant.invest.invsheet;

public class InvSheetEntryConstant {
    private InvSheetEntryConstant() {
    }

    /** How the adjustment of a sheet entry was created ("linkcreatetype"). */
    public enum LinkCreateTypeEnum {
        /**
         * Only the auto-created case is defined; compare stored codes through getValue().
         */
        AUTOCREATEADJUST("1");

        private final String value;

        LinkCreateTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
