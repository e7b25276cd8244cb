package kd.fi.bcm.business.formula.dispatch;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;

/**
 * Sends external formulas to the service of the application that owns them.
 */
public class FormulaDispatchServiceHelper {

    /** The owning application's formula service is not part of this deployment. */
    public static Map<String, Object> dispatchCalculate2MService(String formulaName, String paramJson, boolean isBatch) {
        // Every call throws. The config is looked up first, so if that lookup fails, its error is
        // what the caller sees.
        ExternalFormulaLoader.getInstance().getFormulaServiceConfig(formulaName);
        throw new KDBizException(String.format("service not available: %s", formulaName));
    }
}
