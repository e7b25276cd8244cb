package kd.fi.bcm.business.integration.util;

public class IntergrationUtil {

    private IntergrationUtil() {
    }

    /** The entity of the general ledger's account books. */
    public static String getAccountBookMetadataNumber() {
        // A fixed entity number, not read from any setting.
        return "bd_accountbook";
    }
}
