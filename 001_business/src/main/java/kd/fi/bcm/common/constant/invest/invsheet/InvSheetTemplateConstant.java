/*
 * Holder of sheet template constants that cannot be instantiated; BillStatusEnum maps the disabled
 * status to the stored code "0".
 */
package kd.fi.bcm.common.constant.invest.invsheet;

public class InvSheetTemplateConstant {
    private InvSheetTemplateConstant() {
    }

    /** State of a sheet template ("status"). */
    public enum BillStatusEnum {
        DISABLE("0");

        private final String code;

        BillStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
