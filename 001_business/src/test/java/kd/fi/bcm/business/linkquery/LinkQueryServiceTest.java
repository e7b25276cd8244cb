/*
 * Tests LinkQueryService and LinkQueryUtil on the demo model, with a blank bcm_report view that
 * records the forms it shows. The setup adds entity E9484 with fcslschemeid 9485 written straight
 * to its table, and creates table t_di_linktrace holding one row, 71. cell() gives the members of
 * the clicked cell. link() opens di_executdetailreport for a data-integration trace whose table
 * and row exist, throws for one whose row or table is missing, and opens bcm_rptlinkquerylist for
 * any other source. getLinkParam finds the template only after it is saved and assigned and the
 * dispense cache is cleared.
 */
package kd.fi.bcm.business.linkquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Link query from a report cell: a data-integration trace opens its execution report when its row still exists, any other trace the
 * link-query list; the reverse link finds the report template dispensed to the cell's entity whose sheet holds the cell (its page
 * member G01 with scope covering E01).
 */
class LinkQueryServiceTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // E9484 has id 9484, the orgId that the execution report receives.
        DemoModel.addMember("bcm_entitymembertree", "Entity", 9101L, 9301L, 9484L, "E9484");
        // The column is set by SQL, outside the ORM; the entity-tree member cache is cleared next
        // so the new value is read.
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_entitymembertree set fcslschemeid = ? where fid = ?", new Object[]{9485L, 9484L});
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(DemoModel.MODEL_NUM + "#bcm_entitymembertree");
        // The trace table has the single column fidnew; row 71 is the one the first test links to.
        DB.execute(BCMConstant.DBROUTE, "create table t_di_linktrace (fidnew bigint)");
        DB.execute(BCMConstant.DBROUTE, "insert into t_di_linktrace (fidnew) values (?)", new Object[]{71L});
    }

    /**
     * A trace with source F and JSON detail D, the two fields link() reads.
     */
    private static DataTraceFrom trace(String source, String detail) {
        DataTraceFrom dtf = new DataTraceFrom();
        dtf.setF(source);
        dtf.setD(detail);
        return dtf;
    }

    /**
     * The four members link() needs; the period is given by its number M_M01.
     */
    private static Map<String, String> cell() {
        Map<String, String> m = new HashMap<>();
        m.put("Entity", "E9484");
        m.put("Scenario", "MRpt");
        m.put("Year", "FY2024");
        m.put("Period", "M_M01");
        return m;
    }

    @Test
    void anIntegrationTraceOpensItsExecutionReport() {
        FormView view = FormView.blank("bcm_report", null);
        // The detail names table, row id 71, scheme 5, execute id 6 and currency; the row exists,
        // so the execution report opens.
        new LinkQueryService(DemoModel.MODEL, view).link(trace(DataTraceSourceEnum.DI_OUTPUT.getCode(),
                "{\"table\":\"t_di_linktrace\",\"id\":71,\"scheme\":5,\"executeId\":6,\"currency\":" + DemoModel.CNY + "}"), cell(), true, null);
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("di_executdetailreport", p.getFormId());
        // orgId and cslschemeId come from entity E9484, the year and period ids from the cell's
        // numbers, and linkId and schemeId from the detail.
        assertEquals((Object) 9484L, p.getCustomParam("orgId"));
        assertEquals((Object) 9485L, p.getCustomParam("cslschemeId"));
        assertEquals((Object) DemoModel.FY2024, p.getCustomParam("yearId"));
        assertEquals((Object) DemoModel.M01, p.getCustomParam("periodId"));
        assertEquals((Object) 71L, p.getCustomParam("linkId"));
        assertEquals((Object) 5L, p.getCustomParam("schemeId"));
    }

    @Test
    void aClearedTraceIsRefusedAndOtherTracesOpenTheList() {
        FormView view = FormView.blank("bcm_report", null);
        LinkQueryService service = new LinkQueryService(DemoModel.MODEL, view);
        // Row 72 is not in the table and t_di_dropped does not exist; both are refused with a
        // message containing 不能联查 (cannot link-query).
        for (String detail : new String[]{"{\"table\":\"t_di_linktrace\",\"id\":72}", "{\"table\":\"t_di_dropped\",\"id\":71}"}) {
            KDBizException e = assertThrows(KDBizException.class,
                    () -> service.link(trace(DataTraceSourceEnum.DI_OUTPUT.getCode(), detail), cell(), true, null));
            assertTrue(e.getMessage().contains("不能联查"), e.getMessage());
        }
        // A refused trace shows no form.
        assertTrue(view.getShownForms().isEmpty());

        // Any other source opens the list; the false flag arrives as isEntityTab false.
        service.link(trace("OTHER", "{}"), cell(), false, Collections.<String, Object>singletonMap("model", DemoModel.MODEL));
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("bcm_rptlinkquerylist", p.getFormId());
        assertEquals((Object) "E9484", p.getCustomParam("org"));
        assertEquals((Object) "M_M01", p.getCustomParam("period"));
        assertEquals((Object) Boolean.FALSE, p.getCustomParam("isEntityTab"));
        // The list gets the whole trace as its datatrace parameter.
        assertTrue(p.getCustomParam("datatrace").toString().contains("OTHER"));
    }

    @Test
    void theReverseLinkFindsTheDispensedTemplateHoldingTheCell() {
        Map<String, String> cell = new HashMap<>();
        // A full cell of E01 on account A1001 in M_M01.
        String[] dims = {"Scenario=MRpt", "Year=FY2024", "Period=M_M01", "Currency=CNY", "Process=IRpt", "AuditTrail=EntityInput",
                "InternalCompany=ICNone", "Entity=E01", "Account=A1001"};
        for (String d : dims) {
            // Splits each pair at "=" into dimension and member.
            cell.put(d.split("=")[0], d.split("=")[1]);
        }
        // No template holds the cell yet, so there is no link parameter.
        assertNull(LinkQueryUtil.getLinkParam(DemoModel.MODEL, new HashMap<>(cell), null));

        // A one-cell spread: area A1:A1, with A1 marked as data domain and holding account A1001,
        // the cell's account.
        SpreadManager sm = new SpreadManager("Sheet1", null);
        PositionInfo area = new PositionInfo();
        area.setAreaRange("A1:A1");
        sm.getAreaManager().getPostionInfoSet().add(area);
        Cell a1 = sm.getBook().getSheet(0).getOrCreateCell(0, 0);
        a1.setMdDataDomain(true);
        a1.addDim2UserObject(new DimMember("A1001", "A1001", DemoModel.A1001, new Dimension("Account", "Account")));
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        tpl.set("id", 9557L);
        tpl.set("number", "TL9557");
        tpl.set("model", DemoModel.MODEL);
        tpl.set("group", 9557L);
        tpl.set("status", "1");
        tpl.set("versionnumber", 1);
        // The spread is stored as JSON in the template's data field.
        tpl.set("data", JSON.toJSONString(sm));
        // Viewpoint pairs of dimension and member; the first four members are the cell's MRpt,
        // FY2024, M01 and CNY.
        long[][] views = {{9103L, DemoModel.MRPT}, {9104L, DemoModel.FY2024}, {9105L, DemoModel.M01}, {9106L, DemoModel.CNY}, {9107L, 9321L},
                {9108L, 9341L}, {9109L, 9349L}};
        for (long[] v : views) {
            DynamicObject e = tpl.getDynamicObjectCollection("viewpointmembentry").addNew();
            e.set("viewdimension", v[0]);
            e.set("viewmembid", v[1]);
        }
        // The page dimension holds G01 with scope 50; the cell's entity E01 is reached through it.
        DynamicObject page = tpl.getDynamicObjectCollection("pagemembentry").addNew();
        page.set("pagedimension", 9101L);
        page.set("pagemembid", DemoModel.G01);
        page.set("pagemembscope", 50);
        // The assign dispenses template 9557 to E01 with range 10, not as an exception.
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
        assign.set("model", DemoModel.MODEL);
        assign.set("template", 9557L);
        assign.set("entity", DemoModel.E01);
        assign.set("range", 10);
        assign.set("isexcept", "0");
        SaveServiceHelper.save(new DynamicObject[]{tpl, assign});
        // Clears the cached dispense list so that the lookup sees the new assign.
        AppCacheServiceHelper.removeTemplateDispenseCache(DemoModel.MODEL_NUM);
        Map<String, Object> param = LinkQueryUtil.getLinkParam(DemoModel.MODEL, new HashMap<>(cell), null);
        // The parameters name the template, the entity E01 and the period id of M01.
        assertEquals((Object) 9557L, param.get("tem"));
        assertEquals((Object) DemoModel.E01, param.get("entity"));
        assertEquals((Object) DemoModel.M01, param.get("period"));
    }
}
