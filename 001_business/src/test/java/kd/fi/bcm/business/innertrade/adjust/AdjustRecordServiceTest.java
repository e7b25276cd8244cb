/*
 * Builds a saved intercompany worksheet and an enabled elimination setting in the demo model, then
 * runs elimination generation for merge unit G01. It checks both the stored entry lines and the
 * values posted to the cube. The setup order matters: accounts are created and linked to an offset
 * account part, the cached account members are dropped, and the worksheet is generated and saved
 * for template 9900. Only then is setting ADJ45 saved against that template, so generation reads
 * data that already exists.
 */
package kd.fi.bcm.business.innertrade.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/** The eliminations of an internal trade template's enabled settings for merge unit G01, from its saved worksheet (the worksheet's generate action). */
class AdjustRecordServiceTest {

    @BeforeAll
    static void aSavedWorksheetAndASettingOnOffsetAccounts() throws Exception {
        DemoModel.load("src/test/resources/intr-worksheet.json");
        // Adds accounts A6001 (id 9460) and A6401 (id 9461), which the setting lines below name by
        // id.
        DemoModel.addMember("bcm_accountmembertree", "Account", 9102L, 9305L, 9460L, "A6001");
        DemoModel.addMember("bcm_accountmembertree", "Account", 9102L, 9305L, 9461L, "A6401");
        // Both accounts point at one account part flagged as an offset part.
        DynamicObject part = BusinessDataServiceHelper.newDynamicObject("bcm_accountpart");
        part.set("isaccountoffset", true);
        SaveServiceHelper.save(new DynamicObject[]{part});
        for (long account : new long[]{9460L, 9461L}) {
            DynamicObject acc = BusinessDataServiceHelper.loadSingle(account, "bcm_accountmembertree", "id,accountpart");
            acc.set("accountpart", part.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{acc});
        }
        // Drops every cached key of the account tree so later member reads see the new accounts
        // and their accountpart links rather than entries cached earlier.
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(DemoModel.MODEL_NUM + "#bcm_accountmembertree");
        IntrMergeParam param = new IntrMergeParam(Pair.onePair(DemoModel.MODEL, DemoModel.MODEL_NUM), 9900L,
                Tuple.create(DemoModel.G01, "G01", MemberReader.findEntityMemberById(DemoModel.MODEL, DemoModel.G01).getLongNumber()),
                Pair.onePair(DemoModel.MRPT, "MRpt"), Pair.onePair(DemoModel.FY2024, "FY2024"), Pair.onePair(DemoModel.M03, "M_M03"),
                Pair.onePair(DemoModel.CNY, "CNY"));
        param.setModelNumber(DemoModel.MODEL_NUM);
        param.setSmartMerge(Boolean.TRUE);
        // Generates the worksheet table from the same parameters and saves it as report 1 of
        // template 9900, the template the setting names.
        IntrReportHelper.saveReport(new IntrReportData(1L, 9900L, param.getModel(), param.getEntity(), param.getScenario(), param.getYear(),
                param.getPeriod(), param.getCurrency(), " ", " ", IntrMergeHelper.generateData(param).getTable()));
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
        setting.set("number", "ADJ45");
        setting.set("name", "Sales");
        setting.set("model", DemoModel.MODEL);
        setting.set("templateid", 9900L);
        setting.set("status", "1");
        setting.set("process", 9327L);
        setting.set("businesstype", "B2");
        // Each row is entity, opcompany, account id, debit, credit. The first line puts account
        // 9460 on the debit side, and the second puts 9461 on the credit side with the two parties
        // swapped.
        String[][] lines = {{"2", "1", "9460", "9854", ""}, {"1", "2", "9461", "", "9855"}};
        for (String[] l : lines) {
            DynamicObject line = setting.getDynamicObjectCollection("entryentity").addNew();
            line.set("entity", l[0]);
            line.set("opcompany", l[1]);
            line.set("account", Long.valueOf(l[2]));
            line.set("audittrail", 9343L);
            line.set("debit", l[3]);
            line.set("credit", l[4]);
        }
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    @Test
    void theSellersAmountAndTheBuyersMakeOneBalancedEntryPostedToTheCube() {
        // The context covers only template 9900 and passes an empty set as its last argument.
        AdjustICContext ac = new AdjustICContext(DemoModel.MODEL, Collections.singleton(9900L), DemoModel.MRPT, DemoModel.FY2024,
                DemoModel.M03, DemoModel.CNY, DemoModel.G01, Collections.<Long>emptySet());
        Map<String, String> result = new AdjustRecordService(ac).generateAdjustInfo();
        // The message is compared verbatim, so any change to its wording breaks this check.
        assertEquals("成功生成1条分录。", result.get("message"));
        List<String> lines = new ArrayList<>();
        // Ordering by account number puts A6001 first, matching the expected string.
        for (DynamicObject l : QueryServiceHelper.query("bcm_rptadjustdata", "account.number,entity.number,debit,credit",
                new QFilter("account", "in", new Long[]{9460L, 9461L}).toArray(), "account.number")) {
            lines.add(l.getString("account.number") + " " + l.getString("entity.number") + " " + l.getBigDecimal("debit").stripTrailingZeros().toPlainString()
                    + "/" + l.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        // The 50 on each side equals the B2 row the worksheet test reads (50/50), B2 being the
        // business type the setting names. The debit lands on E01 and the credit on E02.
        assertEquals("[A6001 E01 50/0, A6401 E02 0/50]", lines.toString());
        // In the cube at Process=EJE the debit reads 50 and the credit reads -50, so the two lines
        // net to zero.
        assertEquals("50 -50", DemoModel.get("Account=A6001", "Process=EJE").stripTrailingZeros().toPlainString() + " "
                + DemoModel.get("Account=A6401", "Process=EJE").stripTrailingZeros().toPlainString());
    }
}
