package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

/**
 * Builds adjustments one after the other: newAdjustHead opens the next adjustment (of model,
 * scenario, year and period), addEntry adds an entry to the open one. When an adjustment is done
 * the after-handlers run on it; buildDynamic hands out the adjustments that have entries, numbered
 * by the code rule function when one is set.
 */
public class AdjustBuilder<T extends IAdjustHead> {
    private final Long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final Supplier<T> headFactory;
    private final List<T> heads = new ArrayList<>();
    private final List<Consumer<T>> afterHandlers = new ArrayList<>();
    private Function<Integer, String[]> codeRuleFunc;
    private T current;

    public AdjustBuilder(Long modelId, Long scenarioId, Long yearId, Long periodId, Supplier<T> headFactory) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.headFactory = headFactory;
    }

    /** How the adjustments get their numbers: given how many, it returns that many numbers. */
    public AdjustBuilder<T> setCodeRuleFunc(Function<Integer, String[]> codeRuleFunc) {
        this.codeRuleFunc = codeRuleFunc;
        return this;
    }

    public AdjustBuilder<T> addSingleAdjustAfterHandler(Consumer<T> handler) {
        afterHandlers.add(handler);
        return this;
    }

    public T newAdjustHead(Consumer<T> init) {
        // The previous adjustment is finished first, so its after-handlers run before a new one
        // replaces it.
        finishCurrent();
        current = headFactory.get();
        current.set("model", modelId);
        current.set("scenario", scenarioId);
        current.set("year", yearId);
        current.set("period", periodId);
        // init runs after model, scenario, year and period are set, so it can read or override
        // them.
        init.accept(current);
        heads.add(current);
        return current;
    }

    public IAdjustEntry addEntry(String groupNum, BiConsumer<T, IAdjustEntry> init) {
        // Precondition: newAdjustHead has been called since the last buildDynamic; otherwise
        // current is null and this throws.
        IAdjustEntry entry = current.newEntry(groupNum);
        init.accept(current, entry);
        return entry;
    }

    public T getCurrent() {
        return current;
    }

    private void finishCurrent() {
        if (current != null) {
            T done = current;
            // current is cleared before the handlers run, so getCurrent returns null inside them
            // and each adjustment is finished only once.
            current = null;
            afterHandlers.forEach(h -> h.accept(done));
        }
    }

    /** (the adjustments that have entries, their entries by adjustment id). */
    public Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> buildDynamic() {
        finishCurrent();
        List<T> built = new ArrayList<>();
        // Adjustments without entries are dropped here, though their after-handlers have already
        // run.
        heads.stream().filter(h -> !h.getEntrys().isEmpty()).forEach(built::add);
        // The code rule is asked once, for exactly as many numbers as adjustments kept. E.g. 3
        // kept asks for 3.
        String[] numbers = codeRuleFunc == null || built.isEmpty() ? null : codeRuleFunc.apply(built.size());
        List<DynamicObject> adjusts = new ArrayList<>(built.size());
        Map<Long, Collection<DynamicObject>> entries = new LinkedHashMap<>();
        for (int i = 0; i < built.size(); i++) {
            T head = built.get(i);
            // Without a code rule the number is "ADJ" plus the id, e.g. ADJ123 for id 123.
            head.set("number", numbers == null ? "ADJ" + head.getId() : numbers[i]);
            Pair<DynamicObject, Collection<DynamicObject>> data = head.genDynamic();
            adjusts.add(data.p1);
            entries.put(head.getId(), data.p2);
        }
        // Clearing lets the builder start over. A second call without new heads returns empty
        // results.
        heads.clear();
        return Pair.onePair(adjusts, entries);
    }
}
