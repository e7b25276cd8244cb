/*
 * Checks the number of template and org pairs that the report list counts for orgs E01 and E02 and
 * templates T1 and T2. The data comes from the sample model plus fixtures that give T2 a page
 * range of M02 and assign T1 to G01, and T2 to E01 and E02 with an extra excepted assignment of
 * E02. Tracing the expectation: in M01 only T1 applies, to E01 and E02, giving 2. In M02, T2 adds
 * E01 while E02 stays excepted, giving 3.
 */
package kd.fi.bcm.formplugin.report.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.starter.Start;

/**
 * The report list's count of template and org pairs on samples/model.json: T1 is dispensed to the base members of G01, T2 to E01 and
 * E02 with E02 excepted, and its page range holds only the period M_M02.
 */
class ReportListContextProviderTest {
    private static final long MODEL = 9100L, G01 = 9302L, E01 = 9303L, E02 = 9304L, MRPT = 9309L, FY2024 = 9311L, M01 = 9313L, M02 = 9314L,
            CNY = 9317L, T1 = 9561L, T2 = 9562L;

    @BeforeAll
    static void model() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // The sample file is loaded only when model 9100 is missing, so a setup that runs again in
        // the same store does not load it twice.
        if (!QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", MODEL).toArray())) {
            Start.loadData("samples/model.json");
        }
        DynamicObject t2 = template(T2);
        DynamicObject page = t2.getDynamicObjectCollection("pagemembentry").addNew();
        page.set("pagedimension", 9105L);
        page.set("pagemembid", M02);
        page.set("pagemembscope", 10);
        SaveServiceHelper.save(new DynamicObject[]{template(T1), t2, assign(9563L, T1, G01, 90, "0"), assign(9564L, T2, E01, 10, "0"),
                assign(9565L, T2, E02, 10, "0"), assign(9566L, T2, E02, 10, "1")});
    }

    /**
     * Builds a template numbered "T" plus its id, for example T9561, with its group set to the
     * same id. It is not saved here.
     */
    private static DynamicObject template(long id) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        t.set("id", id);
        t.set("number", "T" + id);
        t.set("model", MODEL);
        t.set("group", id);
        t.set("status", "1");
        t.set("versionnumber", 1);
        t.set("isfintemplate", "1");
        t.set("usage", "1");
        return t;
    }

    /**
     * Builds an assignment record, not saved here. The except flag "1" marks the entry that
     * removes E02 from T2.
     */
    private static DynamicObject assign(long id, long template, long entity, int range, String except) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
        a.set("id", id);
        a.set("model", MODEL);
        a.set("template", template);
        a.set("entity", entity);
        a.set("range", range);
        a.set("isexcept", except);
        return a;
    }

    /**
     * Counts pairs for the given period with E01 and E02 as orgs and T1 and T2 as templates; the
     * other arguments are the same in both assertions.
     */
    private static int pairs(long period) {
        return new ReportListContextProvider().getReportListCurrentSize(MODEL, MRPT, FY2024, period, CNY, Arrays.asList(E01, E02),
                Arrays.asList(T1, T2), false, true);
    }

    @Test
    void theDispensedTemplatesInRangeOfThePeriodAreCounted() {
        assertEquals(2, pairs(M01));
        assertEquals(3, pairs(M02));
    }
}
