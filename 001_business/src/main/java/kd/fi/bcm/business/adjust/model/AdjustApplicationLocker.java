package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * Locks an adjustment operation takes on groups of keys (e.g. one organisation in a model and
 * period): prepared first, requested together, released together.
 */
public class AdjustApplicationLocker {

    private final AdjustLockOperTypeEnum type;
    private final List<Pair<String, String>> prepared = new ArrayList<>();
    private final List<Pair<String, String>> held = new ArrayList<>();

    public AdjustApplicationLocker(AdjustLockOperTypeEnum type) {
        this.type = type;
    }

    public void addPreparedLockKey(String groupId, String key) {
        prepared.add(Pair.onePair(groupId, key));
    }

    /** Requests every prepared lock; key to whether it was granted. */
    public Map<String, Boolean> batchRequest() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Pair<String, String> p : prepared) {
            // The mutex key joins group and key with "|", so one key in two groups is two separate
            // locks.
            boolean ok = MutexServiceHelper.request(p.p1 + "|" + p.p2, type.name(), p.p1);
            if (ok) {
                // Only granted locks are kept, so release frees just those. A refused lock is not
                // retried.
                held.add(p);
            }
            // Keyed by key alone, so the same key in two groups keeps the later result.
            result.put(p.p2, ok);
        }
        prepared.clear();
        return result;
    }

    public void batchRelease() {
        held.forEach(p -> MutexServiceHelper.release(p.p1 + "|" + p.p2, type.name(), p.p1));
        held.clear();
    }
}
