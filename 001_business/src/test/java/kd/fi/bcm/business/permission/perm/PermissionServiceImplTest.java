/*
 * Checks the member permissions that PermissionServiceImpl reports for user 56, who is not an
 * admin of the demo model. Three permission records narrow one account to read-only, and one
 * account and one org to none. Members without a record stay read-write. The user id is switched
 * inside a try block and set back to "1" in finally, so later tests run as before.
 */
package kd.fi.bcm.business.permission.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.enums.PermEnum;

/** The member permissions of a user who manages no model: read-write unless the user's records say read-only or none. */
class PermissionServiceImplTest {

    /**
     * Dimension ids of the org and account dimensions, and an account member id that DemoModel
     * does not hold.
     */
    private static final long ENTITY = 9101L, ACCOUNT = 9102L, A2001 = 9307L;

    /**
     * Saves one bcm_permrecord row for user 56, storing the enum's value rather than the enum.
     */
    private static void record(long dimId, long memberId, PermEnum perm) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bcm_permrecord");
        r.set("model", DemoModel.MODEL);
        r.set("dimension", dimId);
        r.set("user", 56L);
        r.set("memberid", memberId);
        r.set("perm", perm.getValue());
        SaveServiceHelper.save(new DynamicObject[]{r});
    }

    @Test
    void theUsersRecordsNarrowTheDefaultReadWrite() throws Exception {
        DemoModel.load();
        record(ACCOUNT, DemoModel.A1001, PermEnum.READONLY);
        record(ACCOUNT, A2001, PermEnum.NOPERM);
        record(ENTITY, DemoModel.E02, PermEnum.NOPERM);
        // Must come before getInstance, so that the instance is fetched while user 56 is current.
        RequestContext.get().setUserId("56");
        try {
            PermissionServiceImpl perm = PermissionServiceImpl.getInstance(DemoModel.MODEL);
            assertFalse(perm.isAdmin());
            assertTrue(perm.hasReadPerm(ACCOUNT, DemoModel.A1001));
            assertFalse(perm.hasWritePerm(ACCOUNT, DemoModel.A1001));
            assertTrue(perm.hasNoPerm(ACCOUNT, A2001));
            // E01 has no record, so it keeps the default read-write.
            assertTrue(perm.hasWritePerm(ENTITY, DemoModel.E01));
            assertFalse(perm.hasWritePerm(ENTITY, DemoModel.E02));
            // Of A1001 and A2001 only the read-only member passes; the no-permission one is
            // dropped.
            assertEquals(Collections.singleton(DemoModel.A1001),
                    perm.matchReadOrWritePermMembers(ACCOUNT, "bcm_accountmembertree", Arrays.asList(DemoModel.A1001, A2001)));
        } finally {
            RequestContext.get().setUserId("1");
        }
    }
}
