/*
 * Drives business-rule scripts through OlapServiceHelper as one batch for a company and period,
 * then reads back cube cells, ownership rows and validation messages. rule builds an execution
 * parameter fixed to MRpt, FY2024, M_M03, CNY and process EIRpt, defaulting to company E01. run
 * sends the batch and returns a map from rule id to failure text, which is empty when every rule
 * succeeds. ownership evaluates getOwnership directly in a computing engine for G01, so ratios
 * written by one rule can be checked without another rule run.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/** Business rules of a company's report run as the consolidation runs them: each script on the cube, failures by rule. */
class BizRuleScriptTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    /**
     * Shortcut for rules that run for company E01.
     */
    private static BizRuleExecParam rule(long id, String script) {
        return rule(id, script, DemoModel.E01, "E01");
    }

    private static BizRuleExecParam rule(long id, String script, long orgId, String org) {
        BizRuleExecParam p = new BizRuleExecParam(DemoModel.MODEL_NUM);
        p.setRuleId(id);
        p.setScript(script);
        p.addCommonParamPair("Entity", Pair.onePair(orgId, org));
        p.addCommonParamPair("Scenario", Pair.onePair(DemoModel.MRPT, "MRpt"));
        p.addCommonParamPair("Year", Pair.onePair(DemoModel.FY2024, "FY2024"));
        p.addCommonParamPair("Period", Pair.onePair(DemoModel.M03, "M_M03"));
        p.addCommonParamPair("Currency", Pair.onePair(DemoModel.CNY, "CNY"));
        // The process member id is looked up by the number EIRpt, so that member must exist in the
        // loaded model.
        p.addCommonParamPair("Process", Pair.onePair(MemberReader.findProcessMemberByNum(DemoModel.MODEL_NUM, "EIRpt").getId(), "EIRpt"));
        return p;
    }

    private static Map<Long, String> run(BizRuleExecParam... rules) {
        List<BizRuleExecParam> list = Arrays.asList(rules);
        return OlapServiceHelper.excuteScript4ReportParams(DemoModel.MODEL_NUM, list, ApplicationTypeEnum.CM);
    }

    @Test
    void aRuleWritesTheCellsOfTheCompany() {
        // Seeds A1001 of E01 with 40 in M_M03, on the same members the rule reads.
        DemoModel.put(40, "Entity=E01", "Account=A1001", "InternalCompany=ICNone", "Scenario=MRpt", "Year=FY2024",
                "Period=M_M03", "Currency=CNY", "Process=EIRpt", "AuditTrail=EntityInput");
        // Worked example: 40 × 2.5 = 100, ROUND(100, 0) = 100, and IF(1>2,1,0) adds 0, so A2001
        // must become 100.
        Map<Long, String> failures = run(rule(1L, "v('Account@A2001')=ROUND(v('Account@A1001')*2.5,0)+IF(1>2,1,0)"));
        assertTrue(failures.isEmpty(), failures.toString());
        assertEquals(0, new BigDecimal("100").compareTo(DemoModel.get("Entity=E01", "Account=A2001", "Period=M_M03", "Process=EIRpt",
                "AuditTrail=EntityInput", "InternalCompany=ICNone")));
        // Only the Entity given in the rule's common parameters is written, so E02 gets no cell.
        assertEquals(null, DemoModel.get("Entity=E02", "Account=A2001", "Period=M_M03", "Process=EIRpt"));
    }

    @Test
    void aFailingRuleIsReportedAndTheOthersStillRun() {
        // Nine rules go in one batch: a failure in one must not stop the rest, and the map holds
        // only the rules that failed, keyed by their ids.
        Map<Long, String> failures = run(rule(11L, "setOwnership(2, 'UD1', 'E01_E02')"), rule(12L, "getOwnership('XX')"),
                rule(13L, "setOwnership(0.5)"), rule(14L, "nosuchfunction(1)"), rule(15L, "1+1"),
                rule(16L, "xCopy('EntityInput', 'EM1', 'f1', 'EM2')"), rule(17L, "xCopy('NoTrail', 'EM1', 'f1', 'EM2', 'f1')"),
                rule(19L, "xCopy('EntityInput', 'EM1', 'f1', 'EM2', 'f1', when('s.a=1,s.b=2'))"), rule(20L, "getOwnership('D')"));
        // A ratio of 2 is refused; the message says the value must lie between 0 and 1.
        assertTrue(failures.get(11L).contains("0到1之间"), failures.get(11L));
        // The message says the ownership data-type parameter must be specified.
        assertTrue(failures.get(12L).contains("必须指定股权数据类型参数"), failures.get(12L));
        // For a call with only a ratio, only the presence of a failure is checked, not its text.
        assertTrue(failures.containsKey(13L), failures.toString());
        assertTrue(failures.get(14L).contains("nosuchfunction"), failures.get(14L));
        // xCopy with four arguments fails because the message requires no fewer than 5.
        assertTrue(failures.get(16L).contains("不能少于5个"), failures.get(16L));
        // The audit-trail argument NoTrail is refused as an invalid target audit trail.
        assertTrue(failures.get(17L).contains("无效的目标审计线索"), failures.get(17L));
        // A when() condition in this form is refused as an invalid condition parameter.
        assertTrue(failures.get(19L).contains("无效的条件参数"), failures.get(19L));
        // getOwnership runs here for E01, and the message says only consolidation organisations
        // can be read.
        assertTrue(failures.get(20L).contains("只能获取合并组织"), failures.get(20L));
        // There are eight failures: every rule above except 15 ("1+1"), which evaluates without
        // error.
        assertEquals(8, failures.size(), failures.toString());
    }

    /** getOwnership of the group G01 as a rule script reads it. */
    private static JSONArray ownership(String type) {
        // The connection is opened before the try and closed in finally, so it is released even
        // when the script throws.
        OlapConnection conn = RuleExecuteServiceHelper.getOlapConnection(DemoModel.MODEL_NUM);
        conn.Open();
        try {
            IOutline outline = new Outline(conn);
            Map<String, Object> params = new HashMap<>();
            params.put("outline", outline);
            // The context takes the common parameters of a scriptless rule for G01, so
            // getOwnership reads the group's ratios for M_M03.
            params.put("ctx", ComputingContext.create(conn, outline, rule(0L, null, DemoModel.G01, "G01").getCommonParam()));
            return (JSONArray) new ComputingEngine(conn, outline).execute("getOwnership('" + type + "')", params);
        } finally {
            conn.Close();
        }
    }

    @Test
    void ownershipRulesSetReadAndDeleteTheGroupsRatios() {
        Map<Long, String> set = run(rule(21L, "setOwnership(0.6, 'D', 'E01_E02')", DemoModel.G01, "G01"));
        assertTrue(set.isEmpty(), set.toString());
        DynamicObject row = QueryServiceHelper.queryOne("bcm_invrelation", "confirmscale,isdelete,orgunit.number,invrelatype",
                new QFilter("shareholder.number", "=", "E01").and("investeecompany.number", "=", "E02").toArray());
        // Worked example: the ratio 0.6 is stored as the percentage 60 in confirmscale under
        // organisation G01, while getOwnership below reads it back as FinPOWN 0.6.
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("confirmscale")));
        assertEquals("G01", row.getString("orgunit.number"));
        JSONArray read = ownership("D");
        assertEquals(1, read.size());
        JSONObject one = read.getJSONObject(0);
        assertEquals("E01", one.getString("Invest"));
        assertEquals("E02", one.getString("Invested"));
        assertEquals(0, new BigDecimal("0.6").compareTo(one.getBigDecimal("FinPOWN")));
        // Type 'A' finds nothing, since only type 'D' was set.
        assertEquals(0, ownership("A").size());
        assertTrue(run(rule(22L, "delOwnership('D', 'E01_E02')", DemoModel.G01, "G01")).isEmpty());
        assertEquals(0, ownership("D").size());
        // Deleting for the pair E01_G01 fails with a message about an invalid investing-unit
        // number.
        Map<Long, String> leaf = run(rule(23L, "delOwnership('D', 'E01_G01')", DemoModel.G01, "G01"));
        assertTrue(leaf.get(23L).contains("无效的投资单位编码"), leaf.toString());
    }

    @Test
    void savingARuleChecksItsNumberNameAndScript() {
        // A saved rule R001 "Rule one" gives validate an existing record to clash with; its
        // primary key, as text, marks the record being edited.
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentity");
        saved.set("model", DemoModel.MODEL);
        saved.set("number", "R001");
        saved.set("name", "Rule one");
        saved.set("deletestatus", false);
        SaveServiceHelper.save(new DynamicObject[]{saved});
        String id = saved.getPkValue().toString();
        // The argument order is name, number, script, id, model; passing the saved id matches the
        // record against itself, so no clash is reported and the result is empty text.
        assertEquals("", BizRuleUtil.validate("Rule one", "R001", "v('Account@A1')=1", id, DemoModel.MODEL));
        // With id "0" the rule counts as new, so each clash is reported: number only, name only,
        // then both in one message.
        assertEquals("编码重复。", BizRuleUtil.validate("Rule two", "R001", "", "0", DemoModel.MODEL));
        assertEquals("名称重复。", BizRuleUtil.validate("Rule one", "R002", "", "0", DemoModel.MODEL));
        assertEquals("编码和名称重复。", BizRuleUtil.validate("Rule one", "R001", "", "0", DemoModel.MODEL));
        // Duplicate checks are per model, so the same name and number pass under another model id.
        assertEquals("", BizRuleUtil.validate("Rule one", "R001", "", "0", DemoModel.MODEL + 1));
        // An empty name and a script with unbalanced brackets or quotes are both reported in one
        // text, the name message first.
        String bad = BizRuleUtil.validate("", "R003", "run(scope, \"v('Account@A1')=1\"", "0", DemoModel.MODEL);
        assertTrue(bad.startsWith("名称不能为空。") && bad.contains("括号或引号不匹配"), bad);
        // Dots, hyphens and underscores are allowed in a number; a doubled dot or a leading hyphen
        // yields a non-empty message.
        assertEquals("", BizRuleUtil.validBizRuleNumber("a.b-1_2"));
        assertTrue(BizRuleUtil.validBizRuleNumber("a..b").length() > 0);
        assertTrue(BizRuleUtil.validBizRuleNumber("-ab").length() > 0);
    }
}
