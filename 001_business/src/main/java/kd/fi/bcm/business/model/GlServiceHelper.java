package kd.fi.bcm.business.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;

/**
 * Balances come from the general ledger application, which is not part of this module.
 */
public class GlServiceHelper {

    private GlServiceHelper() {
    }

    public static String getBalance(BalanceReClassNumberParam param, IIntegrateContext ctx) {
        // Always throws, so no balance is returned. The message carries the param's toString.
        throw new KDBizException(String.format(ResManager.loadKDString("总账服务不可用：%s", "GlServiceHelper_0", "fi-bcm-business", new Object[0]), param));
    }
}
