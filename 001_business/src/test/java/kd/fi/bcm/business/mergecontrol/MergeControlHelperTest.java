package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/** The consolidation run of a group: the reports of its two companies are summed into the group in the cube. */
class MergeControlHelperTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    @Test
    void mergeSumsTheChildrenIntoTheGroup() throws Exception {
        DemoModel.put(100, "Entity=E01", "Account=A1001", "Scenario=MRpt", "Year=FY2024", "Period=M_M01", "Currency=CNY", "Process=IRpt", "AuditTrail=EntityInput");
        DemoModel.put(50, "Entity=E02", "Account=A1001", "Scenario=MRpt", "Year=FY2024", "Period=M_M01", "Currency=CNY", "Process=IRpt", "AuditTrail=EntityInput");
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(DemoModel.MODEL, DemoModel.MODEL_NUM), SimpleItem.newOne(DemoModel.MRPT, "MRpt"),
                SimpleItem.newOne(DemoModel.FY2024, "FY2024"), SimpleItem.newOne(DemoModel.M01, "M_M01"));
        item.setOrgList(Collections.singletonList(SimpleItem.newOne(DemoModel.G01, "G01")));
        ResultBox box = MergeControlHelper.execMerge(item, new MergeCondition());
        System.err.println("RESULT " + box.isSuccess() + " " + box.getData() + " " + box.getErrorList().stream().map(m -> m.toString()).collect(java.util.stream.Collectors.joining(";")));
        Thread.sleep(3000);
        for (DynamicObject s : QueryServiceHelper.query("bcm_mergecontrolstatus", "orgnumber,currencynumber,calculatestatus", new QFilter[0])) {
            System.err.println("STATUS " + s);
        }
        System.err.println("E01 Rpt " + DemoModel.get("Entity=E01", "Process=Rpt") + " " + kd.fi.bcm.business.serviceHelper.OlapServiceHelper.isExistMetadataNames(kd.fi.bcm.business.serviceHelper.OlapServiceHelper.getOlapConnection("MOD01"), "Process.Rpt", true));
        System.err.println("G01 SRPT " + DemoModel.get("Entity=G01", "Process=SRPT", "Period=M_M01"));
        System.err.println("G01 IRpt " + DemoModel.get("Entity=G01", "Process=IRpt", "Period=M_M01"));
        kd.bos.olap.dataSources.SelectCommandInfo q = new kd.bos.olap.dataSources.SelectCommandInfo();
        q.addDims("Entity", "Process", "AuditTrail", "Currency", "Account", "Period");
        q.addMeasures("FMONEY");
        q.setExcludeDynamicCalcResult(true);
        System.err.println("ALL " + kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(q, DemoModel.MODEL_NUM));
    }
}
