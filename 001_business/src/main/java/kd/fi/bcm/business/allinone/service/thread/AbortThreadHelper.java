package kd.fi.bcm.business.allinone.service.thread;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/** Marks merge runs (by progress id) as aborted, so their remaining steps stop. */
public class AbortThreadHelper {

    private static final String KEY = "bcm_abortmergeprocess_";

    private AbortThreadHelper() {
    }

    public static void abortMergerProcess(long progressId) {
        // There is one flag per progress id, and it is not removed here.
        AppCacheServiceHelper.put(KEY + progressId, Boolean.TRUE);
    }

    public static boolean isAbortMergerProcess(long progressId) {
        // A missing entry reads as not aborted.
        return Boolean.TRUE.equals(AppCacheServiceHelper.get(KEY + progressId));
    }
}
