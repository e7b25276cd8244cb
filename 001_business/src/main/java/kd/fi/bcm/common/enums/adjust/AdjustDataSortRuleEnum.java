package kd.fi.bcm.common.enums.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/** How adjustment entries are ordered before their show sequence is numbered. */
public enum AdjustDataSortRuleEnum {
    NO_SORT(null),
    /**
     * Both keys compare as text, so groupnum "10" sorts before "9"; neither field may be null.
     */
    GROUPSEQ_SORT(Comparator.comparing((DynamicObject d) -> d.getString("groupnum")).thenComparing(d -> d.getString("dseq")));

    private final Comparator<DynamicObject> comparator;

    AdjustDataSortRuleEnum(Comparator<DynamicObject> comparator) {
        this.comparator = comparator;
    }

    /** The entries in the order of the rule (as given when the rule does not sort). */
    public Collection<DynamicObject> reSort(Collection<DynamicObject> entries) {
        if (comparator == null) {
            return entries;
        }
        // The entries are copied so the caller's collection is never reordered; NO_SORT returns
        // the same collection.
        List<DynamicObject> sorted = new ArrayList<>(entries);
        // nullsFirst only moves null entries to the front; it does not cover null field values.
        sorted.sort(Comparator.nullsFirst(comparator));
        return sorted;
    }
}
