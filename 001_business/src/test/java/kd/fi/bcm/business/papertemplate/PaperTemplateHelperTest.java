/*
 * Checks which paper templates are in effect for a model, year and period, and how a template's
 * effective rows are explained as text. A @BeforeAll saves four templates and collects their ids
 * in TEMPLATES. effective() passes that set to queryEffectiveTmpls, so only these four are
 * candidates. It then turns the returned ids back into sorted numbers for the assertions.
 */
package kd.fi.bcm.business.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;

/** The effective ranges of paper templates (apply / exception rows by year and period) as the template chain reads and shows them. */
class PaperTemplateHelperTest {

    /**
     * Ids of the templates saved by templates(), used as the candidate set so that other templates
     * of the demo model cannot change the results.
     */
    private static final Set<Long> TEMPLATES = new HashSet<>();

    @BeforeAll
    static void templates() throws Exception {
        DemoModel.load();
        template("PT-YEAR", new Object[]{"1", DemoModel.FY2024, "0", 0L});
        template("PT-M01", new Object[]{"1", DemoModel.FY2024, "0", DemoModel.M01});
        // The applytype "2" row is the one the test expects to be explained as an exception, and
        // it names M02 only.
        template("PT-NOT-M02", new Object[]{"2", DemoModel.FY2024, "0", DemoModel.M02});
        // Year 0 with yearscope "1" is the only row not tied to FY2024; it covers M02 in any year.
        template("PT-ALLYEARS-M02", new Object[]{"1", 0L, "1", DemoModel.M02});
    }

    /** A template with effective rows {applytype, year, yearscope, period} (0: none). */
    private static void template(String number, Object[]... rows) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        t.set("number", number);
        t.set("name", number);
        t.set("model", DemoModel.MODEL);
        for (Object[] r : rows) {
            DynamicObject e = t.getDynamicObjectCollection("effective").addNew();
            e.set("applytype", r[0]);
            e.set("effectiveyear", r[1]);
            e.set("yearscope", r[2]);
            e.set("effectiveperiod", r[3]);
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        // The id is read only after the save.
        TEMPLATES.add(t.getLong("id"));
    }

    private static String effective(long periodId) {
        // TreeSet sorts the numbers, so toString gives a fixed alphabetical order whatever order
        // the query returns.
        TreeSet<String> numbers = new TreeSet<>();
        Set<Long> ids = PaperTemplateHelper.queryEffectiveTmpls(DemoModel.MODEL, DemoModel.FY2024, periodId, TEMPLATES);
        QueryServiceHelper.query("bcm_papertemplate", "number", new QFilter("id", "in", ids).toArray()).forEach(o -> numbers.add(o.getString("number")));
        return numbers.toString();
    }

    @Test
    void aTemplateCountsWhereAnApplyRowCoversThePeriodAndNoExceptionDoes() {
        // For M01, PT-YEAR's row has period 0 and counts, and PT-M01 names M01. PT-NOT-M02 has
        // nothing but an M02 exception row and still counts, while PT-ALLYEARS-M02 covers only
        // M02.
        assertEquals("[PT-M01, PT-NOT-M02, PT-YEAR]", effective(DemoModel.M01));
        // For M02 the M01 row no longer matches and the exception row drops PT-NOT-M02, while the
        // all-years row brings in PT-ALLYEARS-M02.
        assertEquals("[PT-ALLYEARS-M02, PT-YEAR]", effective(DemoModel.M02));
        // Loaded in order of number, so shown[0] is PT-NOT-M02 and shown[1] is PT-YEAR. p1 of
        // explainEffective is the text checked, here one semicolon-ended entry for each template's
        // single row.
        DynamicObject[] shown = BusinessDataServiceHelper.load("bcm_papertemplate", "id,number,effective.applytype,effective.effectiveyear,"
                + "effective.yearscope,effective.effectiveperiod", new QFilter("number", "in", Arrays.asList("PT-YEAR", "PT-NOT-M02")).toArray(), "number");
        assertEquals("例外FY2024当年M_M02;", PaperTemplateHelper.explainEffective(shown[0]).p1);
        assertEquals("适用FY2024当年所有期间;", PaperTemplateHelper.explainEffective(shown[1]).p1);
    }
}
