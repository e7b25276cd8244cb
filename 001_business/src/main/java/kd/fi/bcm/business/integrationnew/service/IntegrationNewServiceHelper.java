/*
 * Builds the service class the context names through its constructor that takes the context, then
 * runs execute once on it.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;

/**
 * Runs the integration service a context names.
 */
public class IntegrationNewServiceHelper {

    private IntegrationNewServiceHelper() {
    }

    public static void execute(IIntegrateContext ctx) {
        AbstractIntegrateService service;
        try {
            // A class without such a public constructor, or a constructor that throws, is reported
            // as a KDBizException carrying only the exception message.
            service = ctx.getIntegrateService().getConstructor(IIntegrateContext.class).newInstance(ctx);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        service.execute();
    }
}
