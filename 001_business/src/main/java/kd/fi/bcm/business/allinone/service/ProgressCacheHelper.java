package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/** Progress of a merge run in the cache: how many detail and how many unit organizations are done. */
public class ProgressCacheHelper {

    private static final String KEY = "bcm_allinone_progress_";

    private ProgressCacheHelper() {
    }

    /**
     * Index 0 counts leaf organizations and index 1 the others; two leaf calls and one other leave
     * [2, 1].
     */
    public static synchronized void setProcess(long progressId, boolean isLeaf) {
        int[] done = AppCacheServiceHelper.get(KEY + progressId, int[].class);
        // A copy is changed, never the array the cache returned.
        done = done == null ? new int[2] : done.clone();
        done[isLeaf ? 0 : 1]++;
        AppCacheServiceHelper.put(KEY + progressId, done);
    }

    public static void removeProcess(long progressId) {
        AppCacheServiceHelper.remove(KEY + progressId);
    }
}
