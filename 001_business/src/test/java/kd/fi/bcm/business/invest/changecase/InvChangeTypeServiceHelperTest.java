/*
 * Writes the preset investment change types of model 0 three times plus a set for a model of its
 * own, adds a custom type C01 and alters the model's BD002. It then checks what the model's
 * selector filters, its change-type lists and the stock-calculation settings return.
 * presetsAndAModelType must run first, because both tests read the rows it writes, and the second
 * test clears the settings cache before reading.
 */
package kd.fi.bcm.business.invest.changecase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * The preset investment change types an upgrade writes (model 0, twice here, and once for a model of its own) and how the
 * model's selectors and stock calculations read them: presets once per number (the earliest), the model's own types, its
 * own row of a number before the preset, and a type related to another taking over that one's change.
 */
class InvChangeTypeServiceHelperTest {

    /**
     * A fresh global id per run, so rows of this model never meet those of an earlier run in the
     * same store.
     */
    private static final long MODEL = GlobalIdUtil.genGlobalLongId();
    /**
     * The rows each preset run returns; column 0 of a row is its id.
     */
    private static List<Object[]> firstPresets;
    private static List<Object[]> secondPresets;
    private static long custom;

    @BeforeAll
    static void presetsAndAModelType() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        firstPresets = InvChangeTypeServiceHelper.setDefaultChangeType(Collections.singletonList(0L), InvChangeTypeServiceHelper.DEFAULT_DATA_MAPPER);
        // The pause gives the second preset run a later time than the first, so the earliest rows
        // can be told apart.
        Thread.sleep(20);
        secondPresets = InvChangeTypeServiceHelper.setDefaultChangeType(Collections.singletonList(0L), InvChangeTypeServiceHelper.DEFAULT_DATA_MAPPER);
        // A third run for model 0 adds only BD999.
        InvChangeTypeServiceHelper.setDefaultChangeType(Collections.singletonList(0L), Collections.singletonList(
                Tuple.create("BD999", new MultiLangEnumBridge("其他", "InvChangeTypeServiceHelperTest_0", "fi-bcm-business"), "0")));
        InvChangeTypeServiceHelper.setDefaultChangeType(MODEL);
        custom = GlobalIdUtil.genGlobalLongId();
        // Takes the id of the fifth row of the first preset run as the type C01 relates to.
        long disposal = (Long) firstPresets.get(4)[0];
        // C01 is written straight to the table with fchange '0' and fisdefault '0', related to
        // that preset.
        DB.execute(DBRoute.of("bcm"), "INSERT INTO t_bcm_invchangetype (fid, fnumber, fname, fmodelid, fchange, fisdefault, frelatedchangetypeid)"
                + " VALUES (?, 'C01', 'C01', ?, '0', '0', ?)", new Object[]{custom, MODEL, disposal});
        // Sets the change of the model's own BD002 to '0', so a read that prefers the model's row
        // shows '0'.
        DB.execute(DBRoute.of("bcm"), "UPDATE t_bcm_invchangetype SET fchange = '0' WHERE fmodelid = ? AND fnumber = 'BD002'", new Object[]{MODEL});
    }

    private static Set<Object> ids(List<Object[]> rows) {
        Set<Object> ids = new HashSet<>();
        rows.forEach(r -> ids.add(r[0]));
        return ids;
    }

    /**
     * Collects the numbers the filter selects, ordered by number, and adds each row's id to the
     * given set.
     */
    private static List<String> numbers(QFilter filter, Set<Object> ids) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_invchangetype", "id,number", filter.toArray(), "number")) {
            numbers.add(row.getString("number"));
            ids.add(row.getLong("id"));
        }
        return numbers;
    }

    @Test
    void theSelectorsOfAModelTakeEachPresetOnceAndItsOwnTypes() {
        Set<Object> ids = new HashSet<>();
        List<String> all = numbers(InvChangeTypeServiceHelper.modelChangeTypeFilter(MODEL), ids);
        // Sixteen types are selected, C01 and BD999 among them, although model 0 holds two runs of
        // presets.
        assertEquals(16, all.size(), all.toString());
        assertTrue(all.contains("C01") && all.contains("BD999") && all.contains("BD014"));
        ids.remove(custom);
        // With C01 removed, no selected id comes from the second preset run, so each preset number
        // is taken from the first.
        assertFalse(ids.removeAll(ids(secondPresets)));

        List<String> f7 = numbers(InvChangeTypeServiceHelper.invShareRelaF7ChangeTypeFilter(MODEL), new HashSet<>());
        // The F7 filter keeps 15 of the 16, leaving out BD999.
        assertEquals(15, f7.size());
        assertFalse(f7.contains("BD999"));
        // findChangeType returns 30 rows against the selector's 16, so it does not hold to one row
        // per number.
        assertEquals(2 * 14 + 1 + 1, InvChangeTypeServiceHelper.findChangeType(MODEL).size());

        DataSet langs = DB.queryDataSet("test", DBRoute.of("bcm"), "SELECT COUNT(*) n FROM t_bcm_invchangetype_l WHERE fid = ?",
                new Object[]{firstPresets.get(0)[0]});
        // A preset has one row in the language table per Lang value.
        assertEquals(Lang.values().length, langs.next().getInteger("n").intValue());
        assertTrue(InvChangeTypeServiceHelper.isDefaultNumber("BD998") && InvChangeTypeServiceHelper.isDefaultNumber("BD014"));
        assertFalse(InvChangeTypeServiceHelper.isDefaultNumber("BD015"));
    }

    @Test
    void theStockCalculationsReadTheModelsOwnRowAndTheRelatedChange() {
        InvestServiceHelper.clearInvChangetypeSettingCache(MODEL);
        Map<String, String> setting = InvestServiceHelper.getInvChangetypeSetting(MODEL);
        assertEquals(16, setting.size());
        // BD002 reads '0', the model's own row winning over the preset's change.
        assertEquals("0", setting.get("BD002"));
        assertEquals("1", setting.get("BD003"));
        // C01 was written with '0' but reads "2", the change of the type it is related to.
        assertEquals("2", setting.get("C01"));
        Map<String, ChangeTypeModel> models = InvestServiceHelper.getInvChangetypeModel(MODEL);
        // C01 is sixteenth in sequence.
        assertEquals(16, models.get("C01").seq());
        // BD002's id resolves to a row of MODEL, so the model's own row is the one used.
        assertEquals(MODEL, QueryServiceHelper.queryOne("bcm_invchangetype", "model", new QFilter("id", "=", models.get("BD002").id()).toArray()).getLong("model"));
    }
}
