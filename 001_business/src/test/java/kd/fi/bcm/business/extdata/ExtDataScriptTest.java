/*
 * Tests extended data on the demo model. A one-time setup writes an extension group with three
 * mapped fields and four extended models, and gives three of those models field and dimension
 * rows. Each test then saves its own data rows or templates. It checks the rule runner, the
 * existence checks, the intercompany merge context, the adjustment generator and scope subtraction
 * against them. Rule scripts go through run, which executes one rule over a fixed slice and
 * returns the failures keyed by rule id. The refused helper reads a single rule's entry from that
 * map.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.innertrade.adjust.AdjustICContext;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordService;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrCalculateFormulaHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/** Extended data models of the demo model: the xCopy rule, the checks before a model or field is removed, and the intercompany merge templates and eliminations built on them. */
class ExtDataScriptTest {
    /**
     * Fixed ids let the setup find its own rows on a later load. GROUP is the root of the
     * extension group, F1 to F3 are its fields, and EM1 to EM4 are the extended models that point
     * at GROUP.
     */
    private static final long GROUP = 9801L, F1 = 9802L, F2 = 9803L, F3 = 9804L, EM1 = 9811L, EM2 = 9812L, EM3 = 9813L, EM4 = 9814L;

    /**
     * Runs once per class. If the GROUP row already exists, the whole seed is skipped, so changes
     * to the seed below only take effect in a store without that row.
     */
    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        if (QueryServiceHelper.exists("bcm_structofextend", new QFilter("id", "=", GROUP).toArray())) {
            return;
        }
        // The group row has parent 0 and no data type. Each field hangs under GROUP with a
        // data-type code and the bcm_extenddata column it maps to: f1 to textext1, f2 to numext1
        // and f3 to dateext1.
        save(ext(GROUP, "EG1", 0L, null, null), ext(F1, "f1", GROUP, "3", "textext1"), ext(F2, "f2", GROUP, "1", "numext1"),
                ext(F3, "f3", GROUP, "4", "dateext1"));
        // EM3 is saved with enable "0" and is the model the refusal tests expect to be rejected as
        // target or source. EM4 is left out of the loop below, so it has no field rows, which the
        // merge-template test relies on.
        save(extModel(EM1, "EM1", "1"), extModel(EM2, "EM2", "1"), extModel(EM3, "EM3", "0"), extModel(EM4, "EM4", "1"));
        for (long em : new long[]{EM1, EM2, EM3}) {
            // In every model only f1 has the unique check. That is why a copy whose target fields
            // leave out f1 is refused in the refusal test.
            save(field(em, F1, true, 1), field(em, F2, false, 2), field(em, F3, false, 3));
            // Seven fixed dimension ids are attached to each of EM1 to EM3, none with the unique
            // check.
            for (long dim : new long[]{9101L, 9103L, 9104L, 9105L, 9106L, 9107L, 9108L}) {
                DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                d.set("extmodelid", em);
                d.set("dimension", dim);
                d.set("uniquecheck", false);
                save(d);
            }
        }
    }

    private static void save(DynamicObject... rows) {
        SaveServiceHelper.save(rows);
    }

    /**
     * Builds an unsaved row of the extension structure; name copies number and grouptype is always
     * "1".
     */
    private static DynamicObject ext(long id, String number, long parent, String dataType, String mapped) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        o.set("model", DemoModel.MODEL);
        o.set("parent", parent);
        o.set("grouptype", "1");
        o.set("datatype", dataType);
        o.set("fieldmapped", mapped);
        return o;
    }

    /**
     * The enable flag is a string code, "1" or "0" as used above.
     */
    private static DynamicObject extModel(long id, String number, String enable) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        o.set("model", DemoModel.MODEL);
        o.set("extendsgroup", GROUP);
        o.set("enable", enable);
        return o;
    }

    /**
     * Links one extension field to one extended model with its unique flag and its position in the
     * model.
     */
    private static DynamicObject field(long model, long field, boolean unique, int seq) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
        o.set("extmodelid", model);
        o.set("extfield", field);
        o.set("uniquecheck", unique);
        o.set("sequence", seq);
        return o;
    }

    /**
     * One data row on a fixed slice: MRpt, FY2024, M_M03, CNY, process IRpt and audit trail
     * EntityInput. The text goes into textext1 and the amount into numext1, and dateext1 stays
     * unset, so f3 never has data.
     */
    private static DynamicObject row(String dataModel, String entity, String text, Object num) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata");
        o.set("modelnumber", DemoModel.MODEL_NUM);
        o.set("extendsgroup", "EG1");
        o.set("datamodel", dataModel);
        o.set("org", entity);
        o.set("scenario", "MRpt");
        o.set("year", "FY2024");
        o.set("period", "M_M03");
        o.set("currency", "CNY");
        o.set("process", "IRpt");
        o.set("audittrail", "EntityInput");
        o.set("textext1", text);
        o.set("numext1", num);
        return o;
    }

    /**
     * Runs one script as rule id on the slice E01, MRpt, FY2024, M_M03, CNY, EIRpt. The tests read
     * the returned map as rule id to failure message, where an empty map means the rule succeeded.
     */
    private static Map<Long, String> run(long id, String script) {
        BizRuleExecParam p = new BizRuleExecParam(DemoModel.MODEL_NUM);
        p.setRuleId(id);
        p.setScript(script);
        p.addCommonParamPair("Entity", Pair.onePair(DemoModel.E01, "E01"));
        p.addCommonParamPair("Scenario", Pair.onePair(DemoModel.MRPT, "MRpt"));
        p.addCommonParamPair("Year", Pair.onePair(DemoModel.FY2024, "FY2024"));
        p.addCommonParamPair("Period", Pair.onePair(DemoModel.M03, "M_M03"));
        p.addCommonParamPair("Currency", Pair.onePair(DemoModel.CNY, "CNY"));
        // The process id is looked up in the member cache by its number at call time rather than
        // taken from a DemoModel constant.
        p.addCommonParamPair("Process", Pair.onePair(MemberReader.findProcessMemberByNum(DemoModel.MODEL_NUM, "EIRpt").getId(), "EIRpt"));
        return OlapServiceHelper.excuteScript4ReportParams(DemoModel.MODEL_NUM, Collections.singletonList(p), ApplicationTypeEnum.CM);
    }

    @Test
    void xCopyCopiesTheCompanysRowsIntoTheTargetModel() {
        // Two source rows in EM1, one for E01 and one for E02; because the rule runs for E01, only
        // E01's row is expected in EM2.
        save(row("EM1", "E01", "a", new BigDecimal("12.5")), row("EM1", "E02", "b", BigDecimal.ONE));
        // The arguments are 'EntityInput', the target model, the target fields, the source model
        // and the source fields. f1 is copied to f1 and f2 to f2.
        Map<Long, String> failures = run(31L, "xCopy('EntityInput', 'EM2', 'f1,f2', 'EM1', 'f1,f2')");
        assertTrue(failures.isEmpty(), failures.toString());
        DynamicObjectCollection copied = QueryServiceHelper.query("bcm_extenddata", "org,textext1,numext1",
                new QFilter("datamodel", "=", "EM2").toArray());
        assertEquals(1, copied.size(), copied.toString());
        assertEquals("E01", copied.get(0).getString("org"));
        assertEquals("a", copied.get(0).getString("textext1"));
        // compareTo ignores scale, so 12.5 and 12.50 count as equal where equals would not.
        assertEquals(0, new BigDecimal("12.5").compareTo(copied.get(0).getBigDecimal("numext1")));
        // the copied row keeps the rule's slice: a query of it finds the row, with its entity
        EdQueryComInfo q = new EdQueryComInfo(DemoModel.MODEL_NUM, "EG1", "EM2");
        q.setDimselects(new String[]{"Entity"});
        q.setExtselects(new String[]{"f1"});
        // The source row carried process IRpt, but the copy is looked up under EIRpt, the rule's
        // process. Finding it shows the copied row takes the rule's slice.
        String[][] slice = {{"Entity", "E01"}, {"Scenario", "MRpt"}, {"Year", "FY2024"}, {"Period", "M_M03"}, {"Currency", "CNY"},
                {"Process", "EIRpt"}, {"AuditTrail", "EntityInput"}};
        for (String[] dim : slice) {
            q.addDimFilter(dim[0], dim[1]);
        }
        List<String> found = new ArrayList<>();
        // Each row is recorded as "Entity:f1"; exactly one row, E01 with text a, is expected.
        ExtDataServiceHelper.queryData(q).iteratorRows(r -> found.add(r.getString("Entity") + ":" + r.getString("f1")));
        assertEquals("[E01:a]", found.toString());
    }

    /**
     * A missing entry means the rule did not fail, which makes the assertion fail with "null" as
     * its message. The expected text is only matched as a substring.
     */
    private static void refused(long id, String script, String message) {
        String failure = run(id, script).get(id);
        assertTrue(failure != null && failure.contains(message), failure);
    }

    /**
     * The cases in order are: an unknown target model, the disabled EM3 as target, targets without
     * the unique field f1, an unknown target field fx, and EM3 as source. The last two are two
     * target fields against one source field, and f2 against f3, which map to numext1 and
     * dateext1.
     */
    @Test
    void xCopyRefusesUnknownDisabledOrMismatchedModelsAndFields() {
        refused(41L, "xCopy('EntityInput', 'NOPE', 'f1', 'EM1', 'f1')", "拓展数据模型NOPE不存在");
        refused(42L, "xCopy('EntityInput', 'EM3', 'f1', 'EM1', 'f1')", "无效的目标拓展数据模型");
        refused(43L, "xCopy('EntityInput', 'EM2', 'f2', 'EM1', 'f2')", "唯一性字段");
        refused(44L, "xCopy('EntityInput', 'EM2', 'f1,fx', 'EM1', 'f1')", "无效的目标拓展字段");
        refused(45L, "xCopy('EntityInput', 'EM2', 'f1', 'EM3', 'f1')", "无效的来源拓展数据模型");
        refused(46L, "xCopy('EntityInput', 'EM2', 'f1,f2', 'EM1', 'f1')", "数量不一致");
        refused(47L, "xCopy('EntityInput', 'EM2', 'f1,f2', 'EM1', 'f1,f3')", "类型不一致");
    }

    @Test
    void aModelOrFieldInUseIsReported() {
        // One EM3 row for E02 with text z and amount 10 gives data to f1 and f2 but not to f3.
        save(row("EM3", "E02", "z", BigDecimal.TEN));
        // Models point at GROUP, so the group has models, while the field id F1 has none.
        assertTrue(ExtDataServiceHelper.isExistModelOfExtGroup(GROUP));
        assertFalse(ExtDataServiceHelper.isExistModelOfExtGroup(F1));
        // F2 is referenced by the model field rows; the list is true even though id 1 is not.
        // GROUP is no model field's extfield, so its list is false.
        assertTrue(ExtDataServiceHelper.isExistQuoteOfExtModel(Arrays.asList(F2, 1L)));
        assertFalse(ExtDataServiceHelper.isExistQuoteOfExtModel(Collections.singletonList(GROUP)));
        // Data is found by model number within a model number: the unknown model EMX and the
        // unknown model MOD99 both give false.
        assertTrue(ExtDataServiceHelper.isExtModelExistData(DemoModel.MODEL_NUM, Collections.singletonList("EM3")));
        assertFalse(ExtDataServiceHelper.isExtModelExistData(DemoModel.MODEL_NUM, Collections.singletonList("EMX")));
        assertFalse(ExtDataServiceHelper.isExtModelExistData("MOD99", Collections.singletonList("EM3")));
        assertTrue(ExtDataServiceHelper.isExistDataOfExtMem(DemoModel.MODEL_NUM, Collections.singletonList(F1)));
        // With the same code "1", F2 (numext1, set to 10) has data in EM3, and F3 (dateext1, never
        // set) does not.
        assertTrue(ExtDataServiceHelper.isExistDataOfExtMemSpecific(DemoModel.MODEL_NUM, "EM3", Collections.singletonList(F2), "1"));
        assertFalse(ExtDataServiceHelper.isExistDataOfExtMemSpecific(DemoModel.MODEL_NUM, "EM3", Collections.singletonList(F3), "1"));
    }

    /**
     * Builds the merge context for group G01 on MRpt, FY2024, M_M03 and CNY. The template's field
     * configuration is checked here, since the refusal test expects this constructor to throw.
     */
    private static IntrMergeContext context(long template) {
        return new IntrMergeContext(new IntrMergeParam(Pair.onePair(DemoModel.MODEL, DemoModel.MODEL_NUM), template,
                Tuple.create(DemoModel.G01, "G01", "G01"), Pair.onePair(DemoModel.MRPT, "MRpt"), Pair.onePair(DemoModel.FY2024, "FY2024"),
                Pair.onePair(DemoModel.M03, "M_M03"), Pair.onePair(DemoModel.CNY, "CNY")));
    }

    @Test
    void aMergeTemplateWithoutFieldsIsRefused() {
        // Template IT08 with usage "0", seller EM4, purchaser and merge node EM1, and no field
        // entries.
        DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tmpl.set("number", "IT08");
        tmpl.set("model", DemoModel.MODEL);
        tmpl.set("usage", "0");
        tmpl.set("seller", EM4);
        tmpl.set("purchaser", EM1);
        tmpl.set("mergenode", EM1);
        save(tmpl);
        // EM4 has no field rows, so with EM4 as seller the seller-side message is raised and names
        // model code EM4.
        KDBizException e = assertThrows(KDBizException.class, () -> context(tmpl.getLong("id")));
        assertTrue(e.getMessage().contains("找不到销售方的字段配置信息，模型编码：EM4"), e.getMessage());
        // With the sides swapped, the purchaser-side message is raised instead, again naming EM4.
        tmpl.set("seller", EM1);
        tmpl.set("purchaser", EM4);
        save(tmpl);
        e = assertThrows(KDBizException.class, () -> context(tmpl.getLong("id")));
        assertTrue(e.getMessage().contains("找不到采购方的字段配置信息，模型编码：EM4"), e.getMessage());
        // With usage "1" the message concerns the merge side and names the template IT08 rather
        // than a model, because the template has no papertemplatefield entries.
        tmpl.set("usage", "1");
        save(tmpl);
        e = assertThrows(KDBizException.class, () -> context(tmpl.getLong("id")));
        assertTrue(e.getMessage().contains("找不到合并方的字段配置信息，模板编码：IT08"), e.getMessage());
    }

    @Test
    void theMergeTemplatesFormulasGetTheRowKeyAndRunInTheirOrder() throws Exception {
        DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tmpl.set("number", "IT09");
        tmpl.set("model", DemoModel.MODEL);
        tmpl.set("usage", "1");
        tmpl.set("mergenode", EM1);
        // Each entry is field number, formula and execute sequence. f1 runs Gev at sequence 2, f2
        // runs ABS of Dvb plus 1 at sequence 1, and f3 has an empty formula at sequence 0.
        String[][] formulas = {{"f1", "Gev('A')", "2"}, {"f2", "ABS(Dvb('A','B'))+1", "1"}, {"f3", "", "0"}};
        for (String[] f : formulas) {
            DynamicObject entry = tmpl.getDynamicObjectCollection("papertemplatefield").addNew();
            // Each entry points at EM1's model-field row for that field number, found by query.
            entry.set("extmodelfield", QueryServiceHelper.queryOne("bcm_extmodelfield", "id",
                    new QFilter("extmodelid", "=", EM1).and("extfield.number", "=", f[0]).toArray()).getLong("id"));
            entry.set("formula", f[1]);
            entry.set("executeseq", Integer.parseInt(f[2]));
        }
        save(tmpl);
        // The expected key set [1, 2] means f3, with its empty formula and sequence 0, gets no
        // group.
        Map<Integer, List<IntrField>> bySeq = IntrCalculateFormulaHelper.handleFormula(context(tmpl.getLong("id")));
        assertEquals("[1, 2]", bySeq.keySet().toString());
        String dvb = bySeq.get(1).get(0).getFormula();
        String gev = bySeq.get(2).get(0).getFormula();
        // The rewritten formula keeps the outer ABS( and the trailing +1, and the row-key
        // placeholder appears inside.
        assertTrue(dvb.startsWith("ABS(") && dvb.contains("####ROW_KEY####") && dvb.endsWith("+1"), dvb);
        assertTrue(gev.contains("####ROW_KEY####"), gev);
    }

    @Test
    void eliminationsAreNotGeneratedOnceTheGroupsFlowIsSubmitted() {
        // A context for G01 at M02 with two empty id sets. With no status row saved yet,
        // generation returns code "0" and the zero-entries message.
        AdjustICContext ctx = new AdjustICContext(DemoModel.MODEL, Collections.<Long>emptySet(), DemoModel.MRPT, DemoModel.FY2024, DemoModel.M02,
                DemoModel.CNY, DemoModel.G01, Collections.<Long>emptySet());
        Map<String, String> none = new AdjustRecordService(ctx).generateAdjustInfo();
        assertEquals("0", none.get("code"), none.toString());
        assertEquals("成功生成0条分录。", none.get("message"));
        // A control-status row for G01 at M02 with currency number EC and flow status "B". With it
        // present, the same request returns code "-1" and a message naming G01.
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
        flow.set("model", DemoModel.MODEL);
        flow.set("scenario", DemoModel.MRPT);
        flow.set("year", DemoModel.FY2024);
        flow.set("period", DemoModel.M02);
        flow.set("orgnumber", "G01");
        flow.set("currencynumber", "EC");
        flow.set("flowstatus", "B");
        save(flow);
        // The status row is deleted even when an assertion fails, so it does not stay in the store
        // after this test.
        try {
            // A new service over the same context reads the status again.
            Map<String, String> refused = new AdjustRecordService(ctx).generateAdjustInfo();
            assertEquals("-1", refused.get("code"), refused.toString());
            assertEquals("生成分录失败：合并组织 G01 对应的智能合并默认币流程已提交，操作失败。", refused.get("message"));
        } finally {
            DeleteServiceHelper.delete("bcm_mergecontrolstatus", new QFilter("id", "=", flow.getLong("id")).toArray());
        }
    }

    @Test
    void aScopeOfSeveralConditionsIsNotSubtractedAsIfEachMustFail() {
        // scope is f2 > 0 and other is f1 in (a) with f2 < 5. Subtracting a scope of two
        // conditions is expected to throw instead of giving a result.
        XDMScopeInfo scope = new XDMScopeInfo(Collections.singletonList(new XDMDimensionFilterItem("f2", ">", Arrays.asList((Object) 0))));
        XDMScopeInfo other = new XDMScopeInfo(Arrays.asList(new XDMDimensionFilterItem("f1", "in", Arrays.asList((Object) "a")),
                new XDMDimensionFilterItem("f2", "<", Arrays.asList((Object) 5))));
        assertThrows(IllegalArgumentException.class, () -> scope.except(other));
    }
}
