/*
 * Queries business-status type 1 for one cell at a time and decides from the returned keys whether
 * that cell is locked. locked fixes every other dimension (MRpt, FY2024, M_M03, CTEnd,
 * EntityInput) and crosses Process with Currency for the single pair asked. The model is loaded
 * once into a fresh store before the test runs.
 */
package kd.fi.bcm.business.bizstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.starter.Start;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;

/**
 * The conversion lock (business status PCControl) of the cells of an auto-converted model (src/test/resources/bizstatus-model.json,
 * with a change-type dimension): E02 keeps USD under the CNY group.
 */
class BizStatusServerTest {

    @BeforeAll
    static void model() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        Start.loadData("src/test/resources/bizstatus-model.json");
    }

    /**
     * A key matches when its "|"-separated parts contain the entity, process and currency in any
     * order; any matching key means the cell is locked.
     */
    private static boolean locked(String entity, String process, String currency) {
        QueryStatusCommandInfo q = new QueryStatusCommandInfo("MOD35");
        q.addFixDimension("Entity", entity);
        q.addFixDimension("Scenario", "MRpt");
        q.addFixDimension("Year", "FY2024");
        q.addFixDimension("Period", "M_M03");
        q.addFixDimension("ChangeType", "CTEnd");
        q.addFixDimension("AuditTrail", "EntityInput");
        q.setCrossDimensions(Arrays.asList("Process", "Currency"));
        q.addCrossMembers(Arrays.asList(process, currency));
        q.setBizStatusQueryTypes(Collections.singletonList(1));
        Map<String, ?> status = BizStatusServer.queryStatus(new BizStatusContext(q));
        return status.keySet().stream().anyMatch(k -> Arrays.asList(k.split("\\|")).containsAll(Arrays.asList(entity, process, currency)));
    }

    @Test
    void theInputOfTheCompanyIsLockedInBothCurrenciesItsAdjustmentsAreNot() {
        // E02's IRpt cell is locked in both its own USD and the group's CNY; its ADJ cell in USD
        // and E01's ADJ cell in CNY are not.
        assertEquals(true, locked("E02", "IRpt", "USD"));
        assertEquals(true, locked("E02", "IRpt", "CNY"));
        assertEquals(false, locked("E02", "ADJ", "USD"));
        assertEquals(false, locked("E01", "ADJ", "CNY"));
    }
}
