package kd.fi.bcm.business.formula.register;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * The service settings of external formulas, by lower-case formula name. No other application's
 * formula service is installed with this module, so none is known.
 */
public class ExternalFormulaLoader {

    private static final ExternalFormulaLoader INSTANCE = new ExternalFormulaLoader();

    private final Map<String, ExternalFormulaServiceConfig> configs = new HashMap<>(8);

    public static ExternalFormulaLoader getInstance() {
        return INSTANCE;
    }

    public ExternalFormulaServiceConfig getFormulaServiceConfig(String type) {
        // Locale.ENGLISH keeps lower-casing the same under every default locale. A null type
        // throws NullPointerException.
        ExternalFormulaServiceConfig config = configs.get(type.toLowerCase(Locale.ENGLISH));
        if (config == null) {
            // An unknown type fails the call instead of returning null.
            throw new KDBizException(String.format("service not available: no formula service for %s", type));
        }
        return config;
    }
}
