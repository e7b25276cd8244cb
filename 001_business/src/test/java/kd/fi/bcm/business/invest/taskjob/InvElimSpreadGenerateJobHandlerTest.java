package kd.fi.bcm.business.invest.taskjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The scheduled run of the elimination spread of the chosen sheets of a merge unit: a unit without investment
 * relations generates nothing, reports an empty success set and leaves the sheets as they were.
 */
class InvElimSpreadGenerateJobHandlerTest {

    private static final long MODEL = GlobalIdUtil.genGlobalLongId();
    private static final long SCENARIO = GlobalIdUtil.genGlobalLongId();
    private static final long YEAR = GlobalIdUtil.genGlobalLongId();
    private static final long PERIOD = GlobalIdUtil.genGlobalLongId();
    private static final long UNIT = GlobalIdUtil.genGlobalLongId();
    private static final long TEMPLATE = GlobalIdUtil.genGlobalLongId();
    private static long sheetId;

    @BeforeAll
    static void aUnitWithAStoredSheet() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        DynamicObject model = member("bcm_model", MODEL, "INV01");
        DynamicObject scenario = member("bcm_scenemembertree", SCENARIO, "Actual");
        DynamicObject year = member("bcm_fymembertree", YEAR, "FY2026");
        DynamicObject period = member("bcm_periodmembertree", PERIOD, "M01");
        DynamicObject unit = member("bcm_entitymembertree", UNIT, "G01");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
        template.set("id", TEMPLATE);
        template.set("billno", "T01");
        template.set("model", MODEL);
        template.set("billstatus", "C");
        DynamicObject sheet = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
        sheetId = GlobalIdUtil.genGlobalLongId();
        sheet.set("id", sheetId);
        sheet.set("model", MODEL);
        sheet.set("scenario", SCENARIO);
        sheet.set("year", YEAR);
        sheet.set("period", PERIOD);
        sheet.set("entity", UNIT);
        sheet.set("template", TEMPLATE);
        sheet.set("from", SheetStatusEnum.STORAGE.status());
        SaveServiceHelper.save(new DynamicObject[]{model, scenario, year, period, unit, template, sheet});
    }

    private static DynamicObject member(String entity, long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        if (!"bcm_model".equals(entity)) {
            o.set("model", MODEL);
        }
        return o;
    }

    @Test
    void aUnitWithoutRelationsGeneratesNothingAndKeepsItsSheets() {
        FixedItem item = FixedItem.newOne(new SimpleItem(MODEL, "INV01"), new SimpleItem(SCENARIO, "Actual"),
                new SimpleItem(YEAR, "FY2026"), new SimpleItem(PERIOD, "M01"), new SimpleItem(UNIT, "G01"));
        List<DynamicObject> sheets = java.util.Arrays.asList(BusinessDataServiceHelper.load("bcm_invlimsheetentity",
                "id,template,from", new QFilter("entity", "=", UNIT).toArray()));
        Map<String, Object> params = new HashMap<>();
        params.put(InvElimSpreadGenerateJobHandler.PARAM_FIXED_ITEM, ObjectSerialUtil.toByteSerialized(item));
        params.put(InvElimSpreadGenerateJobHandler.SHEET_LIST, ObjectSerialUtil.toByteSerialized(new java.util.ArrayList<>(sheets)));
        InvElimSpreadGenerateJobHandler task = new InvElimSpreadGenerateJobHandler();
        task.execute(RequestContext.get(), params);

        Map<String, Object> result = task.getCustomData();
        assertTrue(((Collection<?>) result.get(InvElimSpreadGenerateJobHandler.SUCCESS)).isEmpty());
        assertEquals(0, result.get(InvElimSpreadGenerateJobHandler.DEAL_COUNT));
        assertEquals(SheetStatusEnum.STORAGE.status(),
                BusinessDataServiceHelper.loadSingle(sheetId, "bcm_invlimsheetentity").getString("from"));
    }
}
