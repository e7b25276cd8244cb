package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One combined mapping: source members by source dimension key, target members by dimension
 * number, and whether amounts are negated.
 */
public class MappedRow {

    /**
     * Callers fill these maps directly. IntegrationUtil treats every source key outside its
     * ledger-query key set as an assist item.
     */
    private final Map<String, MappedSourceItem> srcMapped = new LinkedHashMap<>(8);
    private final Map<String, MappedTargetItem> targMapped = new LinkedHashMap<>(8);
    /**
     * Fixed at construction.
     */
    private final boolean negate;

    public MappedRow(boolean negate) {
        this.negate = negate;
    }

    public Map<String, MappedSourceItem> getSrcMapped() {
        return srcMapped;
    }

    public Map<String, MappedTargetItem> getTargMapped() {
        return targMapped;
    }

    public boolean isNegate() {
        return negate;
    }
}
