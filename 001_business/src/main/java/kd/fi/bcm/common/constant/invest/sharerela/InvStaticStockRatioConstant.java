package kd.fi.bcm.common.constant.invest.sharerela;

/** Static shareholding relations. */
public class InvStaticStockRatioConstant {
    private InvStaticStockRatioConstant() {
    }

    /** Whether a relation row is deleted ("isdelete"). */
    public enum DeleteStatus {
        SAVE("0"),
        DELETE("1");

        private final String code;

        DeleteStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The fields a relation is read with, and the given ones. */
    public static String selectFields(String... fields) {
        // The given names are joined with commas and appended as they are; with no arguments the
        // string ends in "isconfirmed,".
        return "id,model,scenario,year,period,orgunit,shareholder,investeecompany,invrelatype,relaseq,isdelete,equvscale,"
                + "confirmscale,minconfirmscale,isusedinvrule,isconfirmed," + String.join(",", fields);
    }
}
