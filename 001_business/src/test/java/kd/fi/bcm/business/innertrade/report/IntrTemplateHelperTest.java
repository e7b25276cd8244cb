/*
 * Saves template assignment records in the demo model and checks the entity-to-template multimap
 * that queryDispensedTmpls builds for E01, E02 and G01 over templates 9558 and 9559.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.collect.LinkedHashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;

/** The orgs templates are dispensed to (as the automatic vouchers of common templates read them): a range of members, less the exceptions. */
class IntrTemplateHelperTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // Template 9558 is assigned to G01 with range 90. Template 9559 is assigned to E01 and E02
        // with range 10, and to E02 once more marked as an exception.
        SaveServiceHelper.save(new DynamicObject[]{assign(9558L, DemoModel.G01, 90, "0"), assign(9559L, DemoModel.E01, 10, "0"),
                assign(9559L, DemoModel.E02, 10, "0"), assign(9559L, DemoModel.E02, 10, "1")});
    }

    private static DynamicObject assign(long template, long entity, int range, String except) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
        a.set("model", DemoModel.MODEL);
        a.set("template", template);
        a.set("entity", entity);
        a.set("range", range);
        a.set("isexcept", except);
        return a;
    }

    @Test
    void theBaseMembersOfTheRangeLessTheExceptions() {
        LinkedHashMultimap<Long, Long> dispensed = IntrTemplateHelper.queryDispensedTmpls(DemoModel.MODEL,
                new HashSet<>(Arrays.asList(DemoModel.E01, DemoModel.E02, DemoModel.G01)), new HashSet<>(Arrays.asList(9558L, 9559L)));
        // E01 gets 9558 through G01's range 90 and 9559 through its own record.
        assertEquals(new HashSet<>(Arrays.asList(9558L, 9559L)), dispensed.get(DemoModel.E01));
        // E02 loses 9559 to its exception record and keeps 9558 from G01.
        assertEquals(new HashSet<>(Arrays.asList(9558L)), dispensed.get(DemoModel.E02));
        // G01 itself is not a key, so only the two companies carry templates.
        assertEquals(2, dispensed.keySet().size());
    }
}
