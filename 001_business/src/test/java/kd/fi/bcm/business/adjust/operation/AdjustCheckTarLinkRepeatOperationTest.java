/*
 * Builds a separate model, LNK01, from generated ids, with entity, account and change type
 * dimensions and their members. It saves linkage mappings whose one target row names an account
 * and the opening change type, then checks which hand-made vouchers the operation warns about. The
 * first test expects a warning only where a voucher line matches the target row of an enabled
 * mapping that covers its entity and period. Warnings do not drop a voucher from the success ids.
 * A second test, on the sample model, expects refusal when the scenario's only mapping is
 * disabled.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.util.GlobalIdUtil;

/** The check of adjustments against the target side of the linkage mappings. */
class AdjustCheckTarLinkRepeatOperationTest {

    /**
     * These ids are generated when the class loads, rather than fixed like the sample model's ids.
     */
    private static final long MODEL = GlobalIdUtil.genGlobalLongId(), SCENARIO = GlobalIdUtil.genGlobalLongId(),
            YEAR = GlobalIdUtil.genGlobalLongId(), PERIOD = GlobalIdUtil.genGlobalLongId(), E01 = GlobalIdUtil.genGlobalLongId(),
            E02 = GlobalIdUtil.genGlobalLongId(), CASH = GlobalIdUtil.genGlobalLongId(), LOAN = GlobalIdUtil.genGlobalLongId(),
            OPENING = GlobalIdUtil.genGlobalLongId();

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // DemoModel.load sets up the store and the request context before these rows are saved.
        DynamicObject model = row("bcm_model", MODEL, "LNK01");
        model.set("shownumber", "LNK01");
        SaveServiceHelper.save(new DynamicObject[]{model, dimension("Entity", "entity", "bcm_entitymembertree"),
                dimension("Account", "account", "bcm_accountmembertree"), dimension("ChangeType", "changetype", "bcm_changetypemembertree"),
                row("bcm_entitymembertree", E01, "E01"), row("bcm_entitymembertree", E02, "E02"), row("bcm_accountmembertree", CASH, "A1001"),
                row("bcm_accountmembertree", LOAN, "A2001"), row("bcm_changetypemembertree", OPENING, "CT01"),
                row("bcm_scenemembertree", SCENARIO, "MRpt"), row("bcm_fymembertree", YEAR, "FY2024"), row("bcm_periodmembertree", PERIOD, "M_M01")});
    }

    /**
     * A row with an id, a number and that number as its name; every entity except the model itself
     * also points at MODEL.
     */
    private static DynamicObject row(String entity, long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        if (!"bcm_model".equals(entity)) {
            o.set("model", MODEL);
        }
        return o;
    }

    /**
     * A system dimension of MODEL. Its fieldmapped names the field that adjustment lines use, and
     * its membermodel names the entity its members live in, e.g. Account, account,
     * bcm_accountmembertree.
     */
    private static DynamicObject dimension(String number, String field, String members) {
        DynamicObject dim = row("bcm_dimension", GlobalIdUtil.genGlobalLongId(), number);
        dim.set("fieldmapped", field);
        dim.set("membermodel", members);
        dim.set("issysdimension", true);
        return dim;
    }

    /** An enabled mapping with one target row (account, opening change type), for one entity (0: all) or apply type. */
    private static void mapping(String number, long account, long entity, String applyType) {
        DynamicObject m = row("bcm_linkagemapping", GlobalIdUtil.genGlobalLongId(), number);
        m.set("scenario", SCENARIO);
        // Status 1 and linkage type 2 make this the enabled target row that the helper's comment
        // describes; the refusal test saves status 0 and type 1 instead.
        m.set("status", "1");
        DynamicObject target = m.getDynamicObjectCollection("entryentity").addNew();
        target.set("groupnum", "1");
        target.set("linkagetype", "2");
        target.set("account", account);
        target.set("changetype", OPENING);
        if (entity != 0L) {
            DynamicObject scope = m.getDynamicObjectCollection("applyentity").addNew();
            scope.set("entitymeb", entity);
            // With an entity, the mapping gets one scope row of range 10 on it; without one, it
            // gets no scope row.
            scope.set("entityrange", 10);
        }
        if (applyType != null) {
            // A null apply type saves no effective row. Otherwise one row for YEAR and PERIOD
            // carries it: 2 for LM-CASH and 1 for LM-OPEN in the test.
            DynamicObject effective = m.getDynamicObjectCollection("effective").addNew();
            effective.set("effectiveyear", YEAR);
            effective.set("effectiveperiod", PERIOD);
            effective.set("applytype", applyType);
        }
        SaveServiceHelper.save(new DynamicObject[]{m});
    }

    /** A hand-made voucher of the entity with one default-currency line on the account. */
    private static long voucher(String number, long entity, long account) {
        DynamicObject v = row("bcm_rptadjust", GlobalIdUtil.genGlobalLongId(), number);
        v.set("scenario", SCENARIO);
        v.set("year", YEAR);
        v.set("period", PERIOD);
        v.set("entity", entity);
        v.set("process", "ADJ");
        v.set("sourcetype", "0");
        // The single line is group 1, sequence 1, the pair that the warning text quotes.
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        line.set("adjust", v.getLong("id"));
        line.set("groupnum", "1");
        line.set("dseq", 1);
        line.set("entity", entity);
        line.set("account", account);
        line.set("changetype", OPENING);
        line.set("isdefaultcurrency", true);
        SaveServiceHelper.save(new DynamicObject[]{v, line});
        return v.getLong("id");
    }

    @Test
    void warnsTheVouchersOnATargetRowOfAMappingThatAppliesToTheirEntityAndPeriod() {
        mapping("LM-CASH", CASH, 0L, "2");
        mapping("LM-LOAN", LOAN, E02, null);
        mapping("LM-OPEN", CASH, E01, "1");
        // Three vouchers, each in PERIOD with one line on the opening change type, cover CASH on
        // E02 and LOAN on both entities.
        List<Long> vouchers = Arrays.asList(voucher("V-CASH-E02", E02, CASH), voucher("V-LOAN-E01", E01, LOAN), voucher("V-LOAN-E02", E02, LOAN));
        AdjustCheckTarLinkRepeatOperation op = new AdjustCheckTarLinkRepeatOperation(MODEL, SCENARIO, YEAR, PERIOD, vouchers);
        op.excute();
        TreeSet<String> warned = new TreeSet<>();
        // Messages go into a sorted set, so their order does not matter and a repeated warning
        // shows once.
        op.getOperationResult().getAllErrorInfo().forEach(i -> warned.add(i.getMessage()));
        // LM-CASH is an exception in the period; LM-LOAN applies to E02 only; LM-OPEN to E01 only
        assertEquals("[V-LOAN-E02 : 分组号为1序号为1的分录在主附联动设置[LM-LOAN组1序号1]的目标联动类型中。]", warned.toString());
        // A warning leaves the voucher among the success ids: all three vouchers are expected
        // there.
        assertEquals(new TreeSet<>(vouchers), new TreeSet<>(op.getOperationResult().getSuccessPkIds()));
    }

    @Test
    void refusesWhenNoEnabledMappingOfTheScenarioHasATargetRow() {
        // A mapping on the sample model's scenario, saved with fixed id 9971, status 0 and one
        // linkage type 1 row, so the operation finds no mapping it can use.
        DynamicObject disabled = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        disabled.set("id", 9971L);
        disabled.set("number", "LM-OFF");
        disabled.set("model", DemoModel.MODEL);
        disabled.set("scenario", DemoModel.MRPT);
        disabled.set("status", "0");
        DynamicObject row = disabled.getDynamicObjectCollection("entryentity").addNew();
        row.set("groupnum", "1");
        row.set("linkagetype", "1");
        row.set("account", DemoModel.A1001);
        SaveServiceHelper.save(new DynamicObject[]{disabled});
        KDBizException e = assertThrows(KDBizException.class, () -> new AdjustCheckTarLinkRepeatOperation(DemoModel.MODEL, DemoModel.MRPT,
                DemoModel.FY2024, DemoModel.M01, Collections.singletonList(9601L)).excute());
        assertEquals("无可用联动配置信息。", e.getMessage());
    }
}
