package kd.fi.bcm.business.disclosure.calculate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;

/**
 * Second pass of a multi-value dataset: the formulas over row numbers are evaluated on the values
 * already known, in order, each result becoming known to the formulas after it. A row reading
 * another dataset is known by its row number as well as by that dataset's number.
 */
public class DataSetCalculateHelper {

    /**
     * Insertion order is the evaluation order. A formula can use only the results of the formulas
     * added before it.
     */
    private final Map<String, String> waitCals = new LinkedHashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private Map<String, Object> params;

    public void initDataSet(Map<String, Object> params, DataSetService service, Map<String, String> dimDefaultMembers, Long chapterId) {
        this.params = params;
    }

    public void addWaitCals(Map<String, String> cals) {
        waitCals.putAll(cals);
    }

    public void addValue(Map<String, Object> valueMap) {
        values.putAll(valueMap);
    }

    /** A row number naming the value kept under another name (the number of the dataset the row reads). */
    public void addAlias(String rowNumber, String name) {
        aliases.put(rowNumber, name);
    }

    /**
     * Names are looked up in this order: known values, then a row number's alias, then the
     * caller's parameters. The result is null when none of them has the name.
     */
    private Object valueOf(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (aliases.containsKey(name)) {
            return values.get(aliases.get(name));
        }
        return params == null ? null : params.get(name);
    }

    public Map<String, Object> calMultiDataSet() {
        // The engine resolves names through valueOf, so a value put during the loop is seen by
        // every later formula.
        FelCalculateEngine engine = FelCalculateEngine.engine(this::valueOf);
        Map<String, Object> result = new LinkedHashMap<>();
        waitCals.forEach((number, formula) -> {
            Object v = engine.calculate(formula);
            // The engine hands back an exception as its result instead of throwing it. It is
            // rethrown with the row number, which stops the remaining formulas.
            if (v instanceof Exception) {
                throw new KDBizException(number + " : " + ((Exception) v).getMessage());
            }
            values.put(number, v);
            result.put(number, v);
        });
        return result;
    }
}
