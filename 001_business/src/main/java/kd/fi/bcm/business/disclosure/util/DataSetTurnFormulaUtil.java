package kd.fi.bcm.business.disclosure.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.faranalysis.dataset.DatasetCheckUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;

/**
 * Turns datasets into the formulas that compute them. A single-value or multi-row dataset is its
 * definition's expression with the variables filled in; a multi-value dataset is computed from its
 * rows: rows of type "1" read another dataset, the others are formulas over the row numbers.
 */
public class DataSetTurnFormulaUtil {

    /** The formula of each dataset. */
    public Map<Long, String> getFormulaMapByDataSet(List<Long> dataSetIds, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                                  boolean isWithName, Long chapterId) {
        Map<Long, String> formulas = new LinkedHashMap<>(dataSetIds.size());
        for (Long id : dataSetIds) {
            DynamicObject single = DMDataReader.getSingleDS(id);
            DynamicObject ds = DMDataReader.getDataSet(id);
            if (single == null || ds == null) {
                continue;
            }
            formulas.put(id, DatasetCheckUtil.getReplacedVar(single.getString("expression"), ds.getLong("discmodel"), params, false));
        }
        return formulas;
    }

    /** The formula of one dataset with its id, or null when it has none. */
    public Map<String, Object> getFormulaTextByDataSet(Long datasetId, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                                       boolean isWithName, Long chapterId) {
        String text = getFormulaMapByDataSet(Collections.singletonList(datasetId), params, dimDefaultMembers, isWithName, chapterId).get(datasetId);
        if (text == null) {
            return null;
        }
        Map<String, Object> formula = new LinkedHashMap<>(2);
        formula.put("datasetid", datasetId);
        formula.put("formula", text);
        return formula;
    }

    private static List<DynamicObject> rows(Long datasetId) {
        return DMDataReader.getMultiDataSetValues(new QFilter[]{new QFilter("dataset", "=", datasetId)});
    }

    /** Row number to formula, for the computed rows of a multi-value dataset. */
    public Map<String, String> getCalDataSetFromId(Long datasetId) {
        Map<String, String> cals = new LinkedHashMap<>();
        rows(datasetId).stream().filter(r -> !Objects.equals("1", r.getString("formulatype")))
                .forEach(r -> cals.put(r.getString("number"), r.getString("formulatext")));
        return cals;
    }

    /** Row number to the name its value is kept under (the formula text of a dataset row). */
    public Map<String, String> getDataSetNumbers(Long datasetId) {
        Map<String, String> numbers = new LinkedHashMap<>();
        rows(datasetId).forEach(r -> numbers.put(r.getString("number"),
                Objects.equals("1", r.getString("formulatype")) ? r.getString("formulatext") : r.getString("number")));
        return numbers;
    }

    /** The datasets the rows of type "1" read, with the name their values are kept under. */
    public Map<Long, String> getRelatedSingleDataSetIdFromId(Long datasetId, CalculateService service, DataSetCalculateHelper helper) {
        Map<Long, String> related = new HashMap<>();
        rows(datasetId).stream().filter(r -> Objects.equals("1", r.getString("formulatype")))
                .forEach(r -> related.put(r.getLong("single.dataset.id"), r.getString("formulatext")));
        return related;
    }
}
