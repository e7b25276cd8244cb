/*
 * Checks the member order map of a dimension: positions follow the member tree starting at 1, and
 * names not in the tree get no entry. The map stays the same after a member is added until the
 * dimension's change time is updated, and only then shows the new member. The steps must run in
 * the order shown, since each read depends on the change before it. Bad ids make the util throw
 * KDBizException.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.BCMConstant;

/** The member order cache of a dimension: members in tree order, rebuilt only after the dimension changed. */
class DimMemberSortUtilTest {
    /**
     * Eight names, but "IC9511" is not in the tree until the test adds it, so the first map has
     * only 7 entries.
     */
    private static final List<String> IC = Arrays.asList("InternalCompany", "ICEntity", "G01", "E01", "E02", "ICNone", "ICOEntity", "IC9511");

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    @Test
    void theOrderFollowsTheTreeAndRefreshesAfterAChange() throws Exception {
        Map<String, Integer> order = DimMemberSortUtil.getMemberNumber2SequenceMap(DemoModel.MODEL, "InternalCompany", 0L, IC);
        assertEquals(Integer.valueOf(1), order.get("InternalCompany"));
        assertEquals(Integer.valueOf(3), order.get("G01"));
        assertEquals(Integer.valueOf(5), order.get("E02"));
        assertEquals(Integer.valueOf(7), order.get("ICOEntity"));
        assertEquals(7, order.size());
        Map<String, Integer> accounts = DimMemberSortUtil.getMemberNumber2SequenceMap(DemoModel.MODEL, "Account", 0L, Arrays.asList("Account", "A1001", "A2001"));
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(accounts.get("Account"), accounts.get("A1001"), accounts.get("A2001")));

        // Adds the member with id 9511 to the internal company tree of dimension 9109.
        DemoModel.addMember("bcm_icmembertree", "InternalCompany", 9109L, 9344L, 9511L, "IC9511");
        // Gives the new row its status and sequence 8 directly in the table, so it has a place
        // once the order is rebuilt.
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_icmembertree set fstatus = 'C', fdseq = 8 where fid = ?", new Object[]{9511L});
        // The short pause keeps the following steps from sharing the same millisecond.
        Thread.sleep(5);
        // Still 7 entries: the dimension has not been marked changed, so the order read before the
        // change is returned again.
        assertEquals(7, DimMemberSortUtil.getMemberNumber2SequenceMap(DemoModel.MODEL, "InternalCompany", 0L, IC).size());
        // Updates the change time of dimension 9109, so the next read rebuilds the order and
        // includes IC9511.
        DimMemberSortUtil.upadteDimChangeTime(DemoModel.MODEL, 0L, 9109L, "changetime");
        Thread.sleep(5);
        order = DimMemberSortUtil.getMemberNumber2SequenceMap(DemoModel.MODEL, "InternalCompany", 0L, IC);
        assertEquals(Integer.valueOf(8), order.get("IC9511"));

        // Zero ids are rejected, and the message must say so.
        KDBizException e = assertThrows(KDBizException.class, () -> DimMemberSortUtil.compareTimeOfChangeAndRefresh(DemoModel.MODEL, 0L, 0L));
        assertTrue(e.getMessage().contains("入参不正确"), e.getMessage());
        // Updating sequences fails for dimension 9101 with the entity member tree.
        assertThrows(KDBizException.class, () -> DimMemberSortUtil.updateMemberSeqByDim(DemoModel.MODEL, 0L, 9101L, "bcm_entitymembertree"));
    }
}
