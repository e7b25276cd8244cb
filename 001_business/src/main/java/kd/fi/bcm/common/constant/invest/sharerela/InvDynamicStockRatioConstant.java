package kd.fi.bcm.common.constant.invest.sharerela;

/** Dynamic shareholding ratios (bcm_dynamicstockratio). */
public class InvDynamicStockRatioConstant {
    private InvDynamicStockRatioConstant() {
    }

    /** Level of a ratio row ("level"): a group change-type row or a detail row. */
    public enum LevelEnum {
        /**
         * Codes start at "2"; no level "1" is defined here.
         */
        GROUP_CHANGE_TYPE("2"),
        detail("3");

        private final String code;

        LevelEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The fields a change-type relation is read with. */
    public static String getSelectFields() {
        // Comma-separated with no spaces; the dotted names read fields of the referenced change
        // type, shareholder and investee.
        return "id,invchangetype.number,invelimtemplate,shareholder,shareholder.number,shareholder.name,"
                + "investeecompany,investeecompany.number,investeecompany.name,minconfirmscale,isconfirmed,isusedinvrule";
    }
}
