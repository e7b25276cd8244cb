package kd.fi.bcm.common;

import kd.bos.cache.ThreadCache;

/** Names, for the current thread, the form an operation is done for when no form is open. */
public class CustOperationContexts {
    private static final String KEY = "bcm_cust_formid";

    private CustOperationContexts() {
    }

    public static void setCustFormIdForIntegrate() {
        // ThreadCache is per thread, so set this on the thread that runs the operation. A later
        // call replaces the earlier form id.
        ThreadCache.put(KEY, "bcm_isschemecollectlist2");
    }

    public static void setCustFormIdForEPM() {
        ThreadCache.put(KEY, "bcm_epm_excel");
    }
}
