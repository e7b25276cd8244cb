package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * Pairs same-control additions with disposals: a record pairs with the latest waiting record of
 * the other side; with none waiting it waits only when it lies in the current period.
 */
public class SameControlArrayStack {

    private final Deque<Long> waitingAdds = new ArrayDeque<>(2);
    private final Deque<Long> waitingDisposals = new ArrayDeque<>(2);
    /** p1 disposal, p2 addition */
    private final Deque<Pair<Long, Long>> pairs = new ArrayDeque<>(2);

    /** True when the record is kept (paired now or waiting for its pair). */
    public boolean push(Long id, String bizType, boolean isCurPeriod) {
        // Either the current value or the old code counts as an addition. Any other type, null
        // included, counts as a disposal.
        boolean isAdd = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(bizType)
                || OrgBizChangeTypeEnum.sameControlNewlyAdded.getOldCode().equals(bizType);
        // Pairs with the most recently waiting record of the other side (last in, first out).
        Deque<Long> other = isAdd ? waitingDisposals : waitingAdds;
        if (!other.isEmpty()) {
            Long otherId = other.pop();
            // A pair always holds the disposal first, whatever order the two records came in.
            pairs.push(isAdd ? new Pair<>(otherId, id) : new Pair<>(id, otherId));
            return true;
        }
        if (isCurPeriod) {
            (isAdd ? waitingAdds : waitingDisposals).push(id);
            return true;
        }
        // A record outside the current period with nothing to pair with is dropped.
        return false;
    }

    /** No completed pair left. */
    public boolean isEmpty() {
        return pairs.isEmpty();
    }

    /**
     * Throws NoSuchElementException when no pair is left, so check isEmpty() first.
     */
    public Pair<Long, Long> pop() {
        return pairs.pop();
    }
}
