package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Formulas waiting to be computed, grouped by formula name so each name is computed in one batch.
 */
public class FormulaPoolManager implements Iterable<Map.Entry<String, List<IFormula>>> {

    /**
     * LinkedHashMap keeps names in the order they were first pushed, so batches are computed in
     * that order.
     */
    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>();

    public void push(List<IFormula> formulas) {
        // Within a name, formulas keep push order; a formula pushed twice is queued twice.
        formulas.forEach(f -> pool.computeIfAbsent(f.getName(), k -> new ArrayList<>()).add(f));
    }

    public boolean isEmpty() {
        return pool.isEmpty();
    }

    public void clear() {
        pool.clear();
    }

    @Override
    public Iterator<Map.Entry<String, List<IFormula>>> iterator() {
        return pool.entrySet().iterator();
    }
}
