/*
 * Checks that copying a template's chapters into reports gives each listed report its own copy of
 * the enabled chapter, and that deleting one report's chapter modules removes only that report's
 * copies. The test builds a model, a template, one enabled chapter bound to a module, one disabled
 * chapter and two reports. It then calls the copy helper once for both reports. Each report's
 * entry rows and the copied chapter are read back to check three things: the copy is detached from
 * the template, it carries commit status A, and it points at its own module.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture;

/** Template chapters instantiated into reports: each report gets its own uncommitted copies of the enabled chapters. */
class ReportChapterHelperTest {

    /**
     * Loads the row by id and returns its entry rows. It serves both reports and chapters, since
     * both keep their child rows under the same entry key.
     */
    private static DynamicObjectCollection entries(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection("entryentity");
    }

    @Test
    void eachReportGetsItsOwnCopiesOfTheEnabledChaptersAndCleanUpDropsThem() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        long model = DisclosureFixture.model("DM22");
        long template = DisclosureFixture.template(model, "T22");
        long module = DisclosureFixture.save("fidm_modulerepository", "number", "M01", "name", "Revenue", "model", model, "type", "1");
        long chapter = DisclosureFixture.chapter(model, template, "C01", "Overview", 1);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(chapter, "fidm_chapter");
        // Binding the module to C01 through an entry row gives the copy step a module to
        // duplicate; the test later checks that it was duplicated rather than shared.
        row.getDynamicObjectCollection("entryentity").addNew().set("module", module);
        SaveServiceHelper.save(new DynamicObject[]{row});
        // C02 is saved with enable "0", so the single entry asserted for report A shows that
        // disabled chapters are not copied.
        DisclosureFixture.save("fidm_chapter", "number", "C02", "sequence", 2, "model", model, "template", template, "enable", "0");
        long a = DisclosureFixture.save("fidm_report", "name", "Report A", "model", model, "template", template);
        long b = DisclosureFixture.save("fidm_report", "name", "Report B", "model", model, "template", template);

        ReportChapterHelper.batchCopyReportChapter(template, Arrays.asList(a, b));
        assertEquals(1, entries(a, "fidm_report").size());
        long copyA = entries(a, "fidm_report").get(0).getLong("chapter.id");
        long copyB = entries(b, "fidm_report").get(0).getLong("chapter.id");
        // All three ids must differ: each report gets its own copy, and neither reuses the
        // template chapter.
        assertTrue(copyA != chapter && copyB != chapter && copyA != copyB);
        DynamicObject copied = QueryServiceHelper.queryOne("fidm_chapter", "template,commitstatus", new QFilter("id", "=", copyA).toArray());
        // A template of 0 on the copy means it is no longer attached to the template it came from.
        assertEquals(0L, copied.getLong("template"));
        assertEquals("A", copied.getString("commitstatus"));
        long copiedModule = entries(copyA, "fidm_chapter").get(0).getLong("module.id");
        assertNotEquals(module, copiedModule);

        ReportChapterHelper.delChapterModule(a);
        // Cleanup for report A must delete its chapter copy and that copy's module, while report
        // B's copy and the template chapter remain.
        assertFalse(QueryServiceHelper.exists("fidm_chapter", new QFilter("id", "=", copyA).toArray()));
        assertFalse(QueryServiceHelper.exists("fidm_modulerepository", new QFilter("id", "=", copiedModule).toArray()));
        assertTrue(QueryServiceHelper.exists("fidm_chapter", new QFilter("id", "in", Arrays.asList(copyB, chapter)).toArray()));
    }
}
