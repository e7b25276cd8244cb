/*
 * Drives the chart calculators of the analysis components over one five-row dataset and checks the
 * chart data they return. Each calculator is built with a type string, the rows, the parsed JSON
 * property and a null map, and calculate() yields a map whose "data", "xAxis" or "series" entries
 * are read. The China map calculator is built directly, while the pie and bar calculators are
 * found by module number through ModuleEnum. Amounts are compared as plain strings so their scale
 * does not matter.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;

/**
 * The chart values of analysis components from a multi-row dataset result: rows grouped and summed by the axis
 * member, members shown by name ("number;name"), map areas renamed through the mapping.
 */
class AnalysisChartCalculateTest {

    /**
     * Members are written as "number;name", and the charts show the name part; the amount is a
     * BigDecimal.
     */
    private static Map<String, Object> row(String entity, String account, int amount) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Entity", entity);
        r.put("Account", account);
        r.put("amount", new BigDecimal(amount));
        return r;
    }

    /**
     * BJ has 100 + 40 + 50 = 190 in all, of which REV is 100 + 50 = 150. HB has 30, and XX has an
     * empty name part and 7.
     */
    private static List<Map<String, Object>> rows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("BJ;Beijing Co", "REV;Revenue", 100));
        rows.add(row("BJ;Beijing Co", "COST;Cost", 40));
        rows.add(row("BJ;Beijing Co", "REV;Revenue", 50));
        rows.add(row("HB;Hubei Co", "REV;Revenue", 30));
        rows.add(row("XX;", "REV;Revenue", 7));
        return rows;
    }

    /**
     * Finds the calculate class by module number and builds it through its (String, Object,
     * Object, Map) constructor, so a class lacking that constructor fails here with a reflection
     * exception.
     */
    private static Map<String, Object> calc(String module, String property) throws Exception {
        return ModuleEnum.getModuleByNumber(module).getCalculateClass().getConstructor(String.class, Object.class, Object.class, Map.class)
                .newInstance("2", rows(), JSON.parseObject(property), null).calculate();
    }

    /**
     * Goes through toString so any numeric type can be compared, and strips trailing zeros so
     * 190.00 and 190 both give "190".
     */
    private static String dec(Object v) {
        return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    void mapAreasAreSummedRenamedAndSplitByLegend() throws Exception {
        List<Map<String, Object>> areas = (List<Map<String, Object>>) new AnalysisChinaMapCalculate("2", rows(),
                JSON.parseObject("{\"xAxisNumber\":\"Entity\",\"yAxisNumber\":\"amount\",\"mapping\":{\"Beijing\":{\"number\":\"BJ\"}}}"), null)
                .calculate().get("data");
        // Three entity members give two areas here, and the mapping renames BJ to "Beijing".
        assertEquals(2, areas.size());
        Map<String, Object> beijing = areas.stream().filter(a -> "Beijing".equals(a.get("name"))).findFirst().get();
        // With no legend the area holds one value, all three BJ rows summed: 100 + 40 + 50 = 190.
        assertEquals("190", dec(((List<Map<String, Object>>) beijing.get("value")).get(0).get("value")));

        Map<String, Object> byAccount = new AnalysisChinaMapCalculate("2", rows(),
                JSON.parseObject("{\"xAxisNumber\":\"Entity\",\"yAxisNumber\":\"amount\",\"legendNumber\":\"Account\"}"), null).calculate();
        // Without a mapping the area keeps the member's name part.
        Map<String, Object> bj = ((List<Map<String, Object>>) byAccount.get("data")).stream().filter(a -> "Beijing Co".equals(a.get("name"))).findFirst().get();
        List<Map<String, Object>> values = (List<Map<String, Object>>) bj.get("value");
        // The legend splits BJ's area into one value per account, and Revenue sums only its own
        // two rows: 100 + 50 = 150.
        assertEquals(2, values.size());
        Map<String, Object> revenue = values.stream().filter(v -> "Revenue".equals(v.get("name"))).findFirst().get();
        assertEquals("150", dec(revenue.get("value")));

        // A property without xAxisNumber gives an empty data list rather than null.
        assertEquals(Collections.emptyList(), new AnalysisChinaMapCalculate("2", rows(), JSON.parseObject("{\"yAxisNumber\":\"amount\"}"), null)
                .calculate().get("data"));
    }

    @Test
    void pieSlicesAndBarSeriesFollowTheAxisMembers() throws Exception {
        List<Map<String, Object>> slices = (List<Map<String, Object>>) calc("analysis_pie_chart_pie",
                "{\"xAxisNumber\":\"Entity\",\"yAxisNumber\":\"amount\"}").get("data");
        // The first slice is BJ at 190 and the second is HB at 30.
        assertEquals("Beijing Co", slices.get(0).get("name"));
        assertEquals("190", dec(slices.get(0).get("value")));
        assertEquals("30", dec(slices.get(1).get("value")));

        Map<String, Object> bars = calc("analysis_bar_chart_bar", "{\"xAxisNumber\":\"Entity\",\"yAxisNumber\":\"amount\",\"legendNumber\":\"Account\"}");
        // All three entity members, XX included, become x-axis categories, and the series are
        // named by account, Cost among them.
        assertEquals(3, ((List<?>) bars.get("xAxis")).size());
        Map<String, Object> cost = ((List<Map<String, Object>>) bars.get("series")).stream().filter(s -> "Cost".equals(s.get("name"))).findFirst().get();
        List<Object> costData = (List<Object>) cost.get("data");
        assertEquals("40", dec(costData.get(0)));
        // The second category has no COST row, so the Cost series holds 0 there, keeping the
        // series aligned by position with xAxis.
        assertEquals("0", dec(costData.get(1)));

        // No rows give an empty data list, while type "9" makes calculate() return null.
        assertEquals(Collections.emptyList(), new AnalysisPieCalculate("2", new ArrayList<>(), JSON.parseObject("{}"), null).calculate().get("data"));
        assertNull(new AnalysisPieCalculate("9", rows(), JSON.parseObject("{}"), null).calculate());
    }
}
