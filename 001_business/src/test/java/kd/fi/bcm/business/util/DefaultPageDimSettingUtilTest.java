/*
 * Checks which saved page members getPageDimSetting returns for template 9556 and org E01. Of the
 * four bcm_pageselect rows, E01's Period row and the org 0 Currency row come back. E02's row and
 * E01's type "1" row do not.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;

/** The saved page members of report templates: the org's own and those kept for every org (org 0), filter-dimension rows left out. */
class DefaultPageDimSettingUtilTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        SaveServiceHelper.save(new DynamicObject[]{select(9552L, DemoModel.E01, 9105L, DemoModel.M02, "0"), select(9553L, 0L, 9106L, DemoModel.CNY, "0"),
                select(9554L, DemoModel.E02, 9105L, DemoModel.M03, "0"), select(9555L, DemoModel.E01, 9102L, DemoModel.A1001, "1")});
    }

    /**
     * Builds an unsaved page selection of template 9556; org 0 marks a row kept for every org.
     */
    private static DynamicObject select(long id, long org, long dim, long member, String type) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
        d.set("id", id);
        d.set("template", 9556L);
        d.set("org", org);
        d.set("dimension", dim);
        d.set("member", member);
        d.set("type", type);
        return d;
    }

    @Test
    void theOrgsAndTheCommonPageMembers() {
        Set<String> found = new TreeSet<>();
        for (DynamicObject d : DefaultPageDimSettingUtil.getPageDimSetting(Collections.singleton(9556L), Arrays.asList(DemoModel.E01), null)) {
            // Each row is keyed as org id:dimension number=member id, and the TreeSet makes the
            // comparison independent of order.
            found.add(d.getLong("org.id") + ":" + d.getString("dimension.number") + "=" + d.getLong("member"));
        }
        assertEquals(new TreeSet<>(Arrays.asList(DemoModel.E01 + ":Period=" + DemoModel.M02, "0:Currency=" + DemoModel.CNY)), found);
    }
}
