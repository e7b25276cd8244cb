/*
 * Runs the cube services against the demo model, which gets two extra accounts and a local data
 * source once for all tests. Two of the tests write into one cell of the cube through put and then
 * read back through the helper. They check which listed members hold data, what a dropped member
 * leaves behind, and whether a restored backup stays apart from its source cube. The other two
 * check which measures a new cube gets and which source a save carries.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/** The cube of a model: its creation with the lock measure, which members hold data, dropping a member, and backing the cube up into a file and recovering it as another cube. */
class OlapServiceHelperTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // Two account members numbered A9481 and A9482, which the tests write to, drop and check;
        // A9482 is never given a value, so it serves as the member without data.
        DemoModel.addMember("bcm_accountmembertree", "Account", 9102L, 9305L, 9481L, "A9481");
        DemoModel.addMember("bcm_accountmembertree", "Account", 9102L, 9305L, 9482L, "A9482");
        // Data source 9483 on the local connection is saved and then set on the demo model; the
        // lock-measure and restore tests refer to the same id.
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("bcm_datasourceedit");
        ds.set("id", 9483L);
        ds.set("number", "DS01");
        ds.set("dataconnect", "local");
        SaveServiceHelper.save(new DynamicObject[]{ds});
        DynamicObject model = BusinessDataServiceHelper.loadSingle(DemoModel.MODEL, "bcm_model");
        model.set("datasource", 9483L);
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * Every dimension but Account is fixed, so each call writes into the same cell of the chosen
     * account; e.g. put("A9481", 40) writes 40 at E01, FY2024, M_M03, CNY for A9481.
     */
    private static void put(String account, int value) {
        DemoModel.put(value, "Entity=E01", "Account=" + account, "InternalCompany=ICNone", "Scenario=MRpt", "Year=FY2024",
                "Period=M_M03", "Currency=CNY", "Process=IRpt", "AuditTrail=EntityInput");
    }

    @Test
    void membersWithDataAreFoundAndADroppedMemberLeavesTheCube() {
        put("A9481", 40);
        for (String account : new String[]{"A9481", "A9482"}) {
            // Both accounts get a scale record on the demo model; after the drop, only A9481's
            // record is expected to be read back.
            DynamicObject scale = BusinessDataServiceHelper.newDynamicObject("bcm_accountscale");
            scale.set("model", DemoModel.MODEL);
            scale.set("accountnumber", account);
            SaveServiceHelper.save(new DynamicObject[]{scale});
        }
        // The list must be mutable: the call below takes out members the cube does not know, so
        // afterwards it holds A9481 and A9482 without NoSuchMember.
        List<String> members = new ArrayList<>(Arrays.asList("A9481", "A9482", "NoSuchMember"));
        // Of the three, only A9481 holds a value, so it alone is returned; A9482 exists but is
        // empty, and NoSuchMember is unknown.
        assertEquals(Collections.singletonList("A9481"), OlapServiceHelper.getHasOlapDataMembers(DemoModel.MODEL_NUM, members, "Account"));
        assertEquals(Arrays.asList("A9481", "A9482"), members);
        assertFalse(OlapServiceHelper.hasOlapData(DemoModel.MODEL_NUM, new ArrayList<>(Collections.singletonList("A9482")), "Account"));

        OlapServiceHelper.dropDimensionMember(DemoModel.MODEL_NUM, "Account", "A9482");
        assertFalse(OlapServiceHelper.getMembersOfDimFromOlap("Account", DemoModel.MODEL_NUM).contains("A9482"));
        assertTrue(OlapServiceHelper.getMembersOfDimFromOlap("Account", DemoModel.MODEL_NUM).contains("A9481"));
        assertEquals("A9481", QueryServiceHelper.queryOne("bcm_accountscale", "accountnumber",
                new QFilter("model", "=", DemoModel.MODEL).toArray()).getString("accountnumber"));
        // A query for the dropped member returns an empty result rather than failing.
        assertTrue(OlapServiceHelper.queryData(DemoModel.MODEL_NUM, new ArrayList<>(Collections.singletonList("A9482")), "Account").isEmpty());
    }

    @Test
    void aModelWithLockedDataGetsTheLockMeasureOnlyFromARecentServer() {
        // The unsaved model MOD12 asks for the lock measure; with no data source set, creating its
        // cube is refused with the message checked below.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "MOD12");
        model.set("name", "Locked");
        model.set("islockmeasure", true);
        KDBizException e = assertThrows(KDBizException.class, () -> OlapServiceHelper.createCubeSchemes(model));
        assertTrue(e.getMessage().contains("当前多维库版本不支持开启"), e.getMessage());

        // Once data source 9483 is set, the same model gets a cube whose measures are exactly
        // FMONEY and FLOCK.
        model.set("datasource", 9483L);
        OlapServiceHelper.createCubeSchemes(model);
        assertEquals(new HashSet<>(Arrays.asList("FMONEY", "FLOCK")), OlapServiceHelper.getCubeMeasures("MOD12"));
    }

    @Test
    void aBackupIsRecoveredAsAnotherCube() throws Exception {
        put("A9481", 70);
        File file = OlapServiceHelper.backupCube(DemoModel.MODEL_NUM);
        // Nothing in these tests saves a model numbered MOD01BK, so it exists only as the cube
        // restored here on data source 9483.
        OlapServiceHelper.restoreCubeFromFile("MOD01BK", 9483L, file);

        // Selects FMONEY by entity for account A9481 in period M_M03 from the restored cube; the
        // first value of the result map is taken as the cell.
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        q.addFilter("Account", "A9481");
        q.addFilter("Period", "M_M03");
        q.addMeasures("FMONEY");
        Map<String, Object> rows = OlapServiceHelper.queryData(q, "MOD01BK");
        assertEquals(new BigDecimal("70"), new BigDecimal(rows.values().iterator().next().toString()));
        // Writing 5 to the demo model afterwards must leave the restored cube at 70, so the
        // restore is a separate copy and not a view of the source cube.
        put("A9481", 5);
        assertEquals(new BigDecimal("70"), new BigDecimal(OlapServiceHelper.queryData(q, "MOD01BK").values().iterator().next().toString()));

        // A lookup by model fails for MOD01BK, and the message contains 数据源校验失败.
        KDBizException noModel = assertThrows(KDBizException.class,
                () -> OlapServiceHelper.hasOlapData("MOD01BK", new ArrayList<>(Collections.singletonList("A9481")), "Account"));
        assertTrue(noModel.getMessage().contains("数据源校验失败"), noModel.getMessage());
        // A backup path with no file behind it is rejected, and the message contains 不存在.
        KDBizException e = assertThrows(KDBizException.class,
                () -> OlapServiceHelper.restoreCubeFromFile("MOD01BK", 9483L, new File(file.getParentFile(), "none.backup")));
        assertTrue(e.getMessage().contains("不存在"), e.getMessage());
    }

    @Test
    void aSaveToAModelKeepingSourcesCarriesItsSourceOrTypedIn() {
        // MOD14 is saved with the source measure switched on, so saves to it must carry a
        // sourceType property.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "MOD14");
        model.set("issourcemeasure", true);
        SaveServiceHelper.save(new DynamicObject[]{model});
        // One command is tagged with source S3 before the check and keeps it; the other has no
        // source, and the check fills in M1.
        SaveCommandInfo converted = new SaveCommandInfo();
        OlapCommandUtil.addSourceMeasure("MOD14", converted, OlapSourceEnum.S3);
        OlapCommandUtil.checkIsSetSource("MOD14", converted);
        SaveCommandInfo typed = new SaveCommandInfo();
        OlapCommandUtil.checkIsSetSource("MOD14", typed);
        assertEquals("S3", converted.getProperties().get("sourceType"));
        assertEquals("M1", typed.getProperties().get("sourceType"));
    }
}
