/*
 * Checks how disclosure dataset values are computed on top of the sample consolidation model, id
 * 9100. Setup saves disclosure model DMD on that model, a variable GROWTH with default 30, and
 * CASH, a dimension-combination dataset for entity E01, account A1001 and period M_M01. Tests add
 * further datasets through the dataset helper and compare each service result after normalizing it
 * with show.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import static kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.faranalysis.dataset.PreviewDataSetCalculate;

/**
 * Datasets of a disclosure model built on the sample consolidation model (E01 and E02 cash 100 and 50 in M_M01): a
 * dimension combination reads the cube, an expression its variables, a computed dataset its rows by row or dataset
 * number, a multi-row one a row a member; a preview puts its members in place of the dataset's, a component shows its dataset's value.
 */
class DatasetDataTest {

    private static long dm;
    private static long cash;

    @BeforeAll
    static void disclosureModelOnTheSampleModel() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // The sample data is loaded only when model 9100 is absent, so a store that already holds
        // it is reused.
        if (!QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", 9100L).toArray())) {
            Start.loadData("samples/model.json");
        }
        dm = save("fidm_model", "number", "DMD", "name", "Datasets", "model", 9100L);
        save("fidm_disc_variable", "model", dm, "number", "GROWTH", "defaultvalue", "30");
        cash = dataset("CASH", "1", "E.E01,A.A1001,P.M_M01");
    }

    /**
     * Saves an enabled dataset of the given type and, when an expression is given, one single row
     * that holds it. Passing null, as the computed dataset does, leaves the dataset without a
     * single row.
     */
    private static long dataset(String number, String type, String expression) {
        long id = save("fidm_dataset", "discmodel", dm, "number", number, "name", number, "type", type, "status", true);
        if (expression != null) {
            save("fidm_dataset_single", "dataset", id, "expression", expression);
        }
        return id;
    }

    /**
     * Returns the id of a dataset's single row; computed rows point at the datasets they read
     * through this id.
     */
    private static long single(long dataset) {
        return QueryServiceHelper.queryOne("fidm_dataset_single", "id", new QFilter("dataset", "=", dataset).toArray()).getLong("id");
    }

    /**
     * Normalizes a result for comparison. Maps become key-sorted with their values normalized
     * recursively; a BigDecimal loses trailing zeros and prints without an exponent, so 100.00
     * gives 100 and 0.40 gives 0.4; anything else prints with String.valueOf.
     */
    private static String show(Object v) {
        if (v instanceof Map) {
            Map<String, String> sorted = new TreeMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> sorted.put(String.valueOf(k), show(x)));
            return sorted.toString();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    @Test
    void aComputedDatasetsRowsReadTheirDatasetsAndAreCombinedByRowOrDatasetNumber() {
        // 120 plus GROWTH's default of 30 gives 150.
        long plus = dataset("PLUS", "1", "120+$GROWTH$");
        long computed = dataset("COMP", "3", null);
        // Formula type 1 rows read a dataset by number through its single row. Type 2 rows combine
        // earlier rows or datasets by number, in desq order.
        save("fidm_dataset_multivalue", "dataset", computed, "single", single(cash), "number", "R1", "formulatype", "1", "formulatext", "CASH", "desq", 1);
        save("fidm_dataset_multivalue", "dataset", computed, "single", single(plus), "number", "R2", "formulatype", "1", "formulatext", "PLUS", "desq", 2);
        save("fidm_dataset_multivalue", "dataset", computed, "number", "R3", "formulatype", "2", "formulatext", "R1+R2", "desq", 3);
        // R3 = 100 + 150 = 250, and R4 = CASH / R3 = 100 / 250 = 0.4.
        save("fidm_dataset_multivalue", "dataset", computed, "number", "R4", "formulatype", "2", "formulatext", "CASH/R3", "desq", 4);
        Object v = new DataSetService().getDataByDataSet(computed, new HashMap<>(), false, new HashMap<>(), true);
        assertEquals("{R1=100, R2=150, R3=250, R4=0.4}", show(v));
    }

    @Test
    void aMultiRowDatasetReadsOneRowAGroupedMemberInItsOrder() {
        // Type 2 over two entities. Grouping and ordering by E with asc 0 puts E02 (50) before E01
        // (100).
        long rows = dataset("ROWS", "2", "E.{E01;E02},A.A1001,P.M_M01");
        DynamicObject single = BusinessDataServiceHelper.loadSingle(single(rows), "fidm_dataset_single");
        single.set("value", "FMONEY");
        single.set("groupby", "E");
        single.set("orderby", "E");
        single.set("asc", "0");
        SaveServiceHelper.save(new DynamicObject[]{single});
        Object v = new DataSetService().getDataByDataSet(rows, new HashMap<>(), false, new HashMap<>(), true);
        assertEquals("[{Entity=E02, FMONEY=50}, {Entity=E01, FMONEY=100}]", String.valueOf(v));
    }

    @Test
    void aPreviewReadsTheCubeWithItsMembersInPlaceOfTheDatasets() {
        Map<String, String> dims = new HashMap<>();
        // Replacing the entity with E02 makes the preview read 50 instead of CASH's 100.
        dims.put("E", "E02");
        assertEquals("50", show(new PreviewDataSetCalculate(cash, dims).calculate()));
    }

    @Test
    void aComponentShowsTheValueOfItsDatasetsCubeFormula() {
        // Adds two cube reads through V(): 100 + 50 = 150.
        long both = dataset("BOTH", "1", "V(\"MOD01\",\"E.E01\",\"A.A1001\",\"P.M_M01\")+V(\"MOD01\",\"E.E02\",\"A.A1001\",\"P.M_M01\")");
        // A type 1 component bound to dataset BOTH; the JSON round trip below reads
        // data.singleValue from its dataResult.
        Object result = ModuleDataGeneralHelper.getData(dm, 0L, 0L, Collections.emptyMap(),
                JSON.parseObject("{\"id\":\"1\",\"name\":\"Cash\",\"type\":\"1\",\"dataset\":{\"type\":\"1\",\"id\":\"" + both + "\"}}")).get("dataResult");
        assertEquals("150", show(JSON.parseObject(JSON.toJSONString(result)).getJSONObject("data").getBigDecimal("singleValue")));
    }
}
