/*
 * Drives the push registry through static calls under one request context. Pages registered by
 * identifier are checked as alive and then removed, and a command sent to several users is
 * addressed per receiver.
 */
package kd.fi.bcm.business.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/**
 * The registry of the pages that take pushes: with the page handler listening, only a registered page is alive; a push to
 * several users goes to each user's page of the command's form.
 */
class BcmWebSocketMangerTest {

    @Test
    void registeredPagesAreAliveUntilUnregisteredAndAPushReachesEachReceiver() {
        RequestContext rc = RequestContext.create(true);
        rc.setUserId("1");
        rc.setAccountId("demo");
        rc.setTenantId("t1");
        // Identifiers are built from form, account, tenant, user and page key; pages 1 and 2
        // belong to users 1 and 2.
        String page1 = BcmWebSocketManger.buildWSIdentifytype("bcm_adjustoffset_bottom", "demo", "t1", "1", "PAGE1");
        String page2 = BcmWebSocketManger.buildWSIdentifytype("bcm_adjustoffset_bottom", "demo", "t1", "2", "PAGE2");
        BcmWebSocketManger.registerWebSocket(page1);
        BcmWebSocketManger.registerWebSocket(page2);
        // The listener property is set only after both pages are registered, and it is cleared in
        // finally so that later tests run without the page handler.
        System.setProperty("websocket.listener.config", "kd.fi.bcm.business.websocket.BcmWebSocketPageHandler");
        try {
            assertTrue(BcmWebSocketManger.isWSAlive(page1));
            // Built by hand in the same shape, form_account_tenant_user_page, for a page of user 3
            // that was never registered.
            assertFalse(BcmWebSocketManger.isWSAlive("bcm_adjustoffset_bottom_demo_t1_3_PAGE3"));
            BcmWebSocketManger.unRegisterWebSocket(page1);
            assertFalse(BcmWebSocketManger.isWSAlive(page1));
            assertTrue(Arrays.asList(BcmWebSocketManger.getRefisterList()).contains(page2));
        } finally {
            System.clearProperty("websocket.listener.config");
            BcmWebSocketManger.unRegisterWebSocket(page2);
        }
        BcmWebSocketCommand command = new BcmWebSocketCommand("bcm_adjustoffset_bottom");
        command.addCommandTag("refresh");
        // After sending to users 1 and 2, the command keeps the identifier of the last receiver,
        // user 2, with bcm as the page key.
        BcmWebSocketManger.sendMsg(Arrays.asList("1", "2"), command);
        assertEquals("bcm_adjustoffset_bottom_demo_t1_2_bcm", command.getIdentifyType());
    }

    @Test
    void aGlobalParamReadsBackWhatWasSet() {
        // The third argument is not checked; only the value stored under g1 is read back.
        BcmWebSocketManger.setGlobalParam("g1", "gv", 60);
        assertEquals("gv", BcmWebSocketManger.getGlobalParam("g1"));
    }
}
