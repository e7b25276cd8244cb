/*
 * Saves template versions in two groups and checks which version serves each period. Group 9521
 * has version 1 up to 2024-01-31, version 2 from 2024-02-15, and a disabled version 3 from
 * 2024-03-10; group 9524 has one dateless version. A second test saves template 9525 with one page
 * member and moves it to catalog 9526. It then checks that the moved template is read with its new
 * catalog and that the report list model still has its page member.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * The template version that serves a period: the latest enabled version of the template's group whose dates meet the period; a moved
 * template is read again with its new catalog, and the report list's simple model keeps its page members.
 */
class TemplateUtilTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        SaveServiceHelper.save(new DynamicObject[]{version(9521L, 9521L, 1, "1", "2023-01-01", "2024-01-31"), version(9522L, 9521L, 2, "1", "2024-02-15", null),
                version(9523L, 9521L, 3, "0", "2024-03-10", null), version(9524L, 9524L, 1, "1", null, null)});
    }

    /**
     * Builds a template version that is not yet saved; a null date is left empty.
     */
    private static DynamicObject version(long id, long group, int no, String status, String eff, String exp) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        t.set("id", id);
        t.set("number", "TV" + id);
        t.set("model", DemoModel.MODEL);
        t.set("group", group);
        t.set("versionnumber", no);
        t.set("status", status);
        t.set("effectivedate", eff == null ? null : f.parse(eff));
        t.set("expiringdate", exp == null ? null : f.parse(exp));
        return t;
    }

    /**
     * The result maps each id asked for to the version that serves the period.
     */
    private static Map<Long, Long> right(long period, boolean includeDisabled) {
        Set<Long> ids = new HashSet<>(Arrays.asList(9522L, 9524L));
        return TemplateUtil.getRightTplIdByVersioned(DemoModel.MODEL, DemoModel.FY2024, period, ids, includeDisabled);
    }

    @Test
    void thePeriodPicksTheLatestVersionInRange() {
        // Asking with 9522 in M01 gives 9521, so the id asked for only names the group; here
        // version 1 is chosen.
        assertEquals(Long.valueOf(9521L), right(DemoModel.M01, false).get(9522L));
        // In M03 the disabled version 3 (status "0") is skipped, so version 2 (9522) is returned.
        assertEquals(Long.valueOf(9522L), right(DemoModel.M03, false).get(9522L));
        // Once disabled versions are allowed, the later version 3 (9523) is returned instead.
        assertEquals(Long.valueOf(9523L), right(DemoModel.M03, true).get(9522L));
        // A version with no dates serves any period, so 9524 maps to itself.
        assertEquals(Long.valueOf(9524L), right(DemoModel.M01, false).get(9524L));
    }

    @Test
    void aMovedTemplateAndTheReportListModelOfIt() throws Exception {
        // Template 9525 is its own group, so it can be moved by itself.
        DynamicObject t = version(9525L, 9525L, 1, "1", null, null);
        t.set("templatetype", "1");
        t.set("isfintemplate", "1");
        DynamicObject page = t.getDynamicObjectCollection("pagemembentry").addNew();
        page.set("pagedimension", 9105L);
        page.set("pagemembid", DemoModel.M02);
        page.set("pagemembscope", 10);
        SaveServiceHelper.save(new DynamicObject[]{t});
        // The template is moved by its number "TV9525", and the catalog id is given as a string.
        TemplateUtil.moveReportTemplate(DemoModel.MODEL, Collections.singleton("TV9525"), "9526");
        assertEquals(Long.valueOf(9526L), TemplateUtil.getTemplateModel(9525L).getTemplateCatalog().getId());
        // Reads the simple model kept for the report list, without disabled templates.
        List<TemplateModel> listed = ReportRedisCache.queryTemplateModelFromCache(Collections.singleton(9525L), false);
        assertEquals("M_M02", listed.get(0).getPageDimensionEntries().get(0).getMembers().get(0).getNumber());
    }
}
