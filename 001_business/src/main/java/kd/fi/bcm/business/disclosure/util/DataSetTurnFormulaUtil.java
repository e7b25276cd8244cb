package kd.fi.bcm.business.disclosure.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.faranalysis.dataset.DatasetCheckUtil;
import kd.fi.bcm.business.faranalysis.dataset.IDataSet;
import kd.fi.bcm.business.faranalysis.dataset.SingleValueDataSet;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns datasets into the formulas that compute them. A dataset whose expression is a dimension
 * combination ("E.E01,A.A1001") reads its source by the builders of {@link IDataSet}: a model's cube
 * (V_DM_V, multi-row VS_DM_V), its extended data (V_DM_EX / VS_DM_EX) or a report model (V_DS /
 * VS_DS); any other expression (e.g. "120+$GROWTH$") is its own formula, its variables filled in. A
 * multi-value dataset is computed from its rows: rows of type "1" read another dataset, the others
 * are formulas over the row and dataset numbers.
 */
public class DataSetTurnFormulaUtil {

    /**
     * This matches one dimension item: a code starting with a letter, a dot, then a member with no
     * comma, bracket or quote. "E.E01" matches, while "120+$GROWTH$" does not.
     */
    private static final Pattern DIM_MEMBER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*\\.[^,()\"]+");

    /** The formula of each dataset. */
    public Map<Long, String> getFormulaMapByDataSet(List<Long> dataSetIds, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                                  boolean isWithName, Long chapterId) {
        Map<Long, String> formulas = new LinkedHashMap<>(dataSetIds.size());
        for (Long id : dataSetIds) {
            // The definition is read fresh rather than from the cache, because toFormula sets
            // expression and datasrcid on this object.
            DynamicObject single = DMDataReader.getSingleDS(id, false);
            DynamicObject ds = DMDataReader.getDataSet(id);
            // A dataset missing either record is left out of the result rather than mapped to
            // null.
            if (single == null || ds == null) {
                continue;
            }
            // Variables are replaced before the test, so a variable holding a dimension
            // combination is treated as one.
            String expression = DatasetCheckUtil.getReplacedVar(single.getString("expression"), ds.getLong("discmodel"), params, false);
            formulas.put(id, isDimCombination(expression) ? toFormula(id, ds, single, expression, params, dimDefaultMembers) : expression);
        }
        return formulas;
    }

    private static boolean isDimCombination(String expression) {
        // A blank expression is a formula, not a combination.
        if (StringUtils.isBlank(expression)) {
            return false;
        }
        // Every comma item must be a dimension item, and one other item makes the whole expression
        // a formula. For example, "E.E01,A.A1001" is a combination, while "E.E01,100" is not.
        for (String item : expression.split(",")) {
            if (!DIM_MEMBER.matcher(item.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The formula of a dimension combination by the dataset's source type (none: the disclosure
     * model's own model), its source model (none: the one the disclosure model is built on), its
     * extended model and its kind (type "2": rows).
     */
    private static String toFormula(Long id, DynamicObject ds, DynamicObject single, String expression, Map<String, Object> params,
                                    Map<String, String> dimDefaultMembers) {
        String srcType = single.getString("datasrctype");
        // A blank source type means the current model. An unknown non-blank type gives null, which
        // is handled below as a report model.
        DataSrcTypeEnum type = StringUtils.isBlank(srcType) ? DataSrcTypeEnum.CURRENT_MODEL : DataSrcTypeEnum.getByType(srcType);
        boolean rows = DataSetTypeEnum.MULTIPLE_ROW.getType().equals(ds.getString("type"));
        IDataSet builder = new SingleValueDataSet(id, false);
        // In this branch the expression is used as replaced, without parameter or default members
        // and without filling datasrcid.
        if (type == null) {
            // 报表模型 (bcm_isngmodel)
            single.set("expression", expression);
            return rows ? builder.createVSDMFormulaString(single, IDataSet.VS_DS) : builder.createVDMORVDSFormulaString(single, expression, IDataSet.V_DS);
        }
        // With no valid source model id, the model the disclosure model is built on is used and
        // set on the definition for the builders.
        if (!LongUtil.isvalidLong(single.getLong("datasrcid"))) {
            single.set("datasrcid", DMDataReader.getModel(ds.getLong("discmodel")).getLong("model.id"));
        }
        // Members are settled against the source model's dimensions, so this must run after
        // datasrcid is filled.
        expression = withMembers(MemberReader.findModelNumberById(single.getLong("datasrcid")), expression, params, dimDefaultMembers);
        single.set("expression", expression);
        // A valid extended model id selects the extended-data builders, whatever the source type.
        if (LongUtil.isvalidLong(single.getLong("extendsmodelid"))) {
            return builder.createVEXFormulaString(type, rows ? IDataSet.VS_DM_EX : IDataSet.V_DM_EX, single);
        }
        return rows ? builder.createVSDMFormulaString(single, IDataSet.VS_DM_V) : builder.createVDMORVDSFormulaString(single, expression, IDataSet.V_DM_V);
    }

    /**
     * The members a caller settles for the dataset (given among the parameters under a dimension's
     * short number, as the analysis layers and the preview do) take the place of the expression's;
     * the default members (by short number or dimension number) fill the dimensions it leaves out.
     */
    private static String withMembers(String cube, String expression, Map<String, Object> params, Map<String, String> dimDefaultMembers) {
        // The linked map keeps the expression's order. A dimension written twice keeps its first
        // position and its last member.
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : expression.split(",")) {
            String[] dm = VDmFormula.splitDimAndMemb(item.trim());
            items.put(dm[0], dm[1]);
        }
        MemberReader.getDimensionShortNumber2NumberMap(cube).forEach((sn, number) -> {
            Object settled = params == null ? null : params.get(sn);
            // A non-blank parameter under a short number wins: the item under the full number is
            // dropped and the short number is appended with the parameter's value. For example,
            // with E mapped to Entity, "Entity.E01,A.A1" and parameter E=E02 give "A.A1,E.E02".
            if (settled != null && StringUtils.isNotBlank(settled.toString())) {
                items.remove(number);
                items.put(sn, settled.toString());
            } else if (!items.containsKey(sn) && !items.containsKey(number) && dimDefaultMembers != null) {
                String member = dimDefaultMembers.containsKey(sn) ? dimDefaultMembers.get(sn) : dimDefaultMembers.get(number);
                if (StringUtils.isNotBlank(member)) {
                    items.put(sn, member);
                }
            }
        });
        // Each item keeps the key it was given under, whether short number or number.
        return items.entrySet().stream().map(e -> e.getKey() + "." + e.getValue()).collect(Collectors.joining(","));
    }

    /** The formula of one dataset with its id, or null when it has none. */
    public Map<String, Object> getFormulaTextByDataSet(Long datasetId, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                                       boolean isWithName, Long chapterId) {
        // This goes through the batch path with one id, so the same skipping applies, and a
        // dataset with no formula gives null.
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
        // Rows of type "1" read another dataset and are left out. A row with a null type counts as
        // computed.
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

    /**
     * The datasets the rows of type "1" read, with the name their values are kept under; the
     * helper learns each such row's number as another name of that value.
     */
    public Map<Long, String> getRelatedSingleDataSetIdFromId(Long datasetId, CalculateService service, DataSetCalculateHelper helper) {
        // Keyed by the id of the dataset read, so two rows reading the same dataset keep one
        // entry, holding the later formula text.
        Map<Long, String> related = new HashMap<>();
        rows(datasetId).stream().filter(r -> Objects.equals("1", r.getString("formulatype"))).forEach(r -> {
            related.put(r.getLong("single.dataset.id"), r.getString("formulatext"));
            // The alias lets formulas over row numbers find the value kept under the dataset's
            // number. It must be registered before the helper calculates.
            helper.addAlias(r.getString("number"), r.getString("formulatext"));
        });
        return related;
    }
}
