package kd.fi.bcm.business.faranalysis;

import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.strategy.FarModelStrategy;

/**
 * Default members of analysis dimensions.
 */
public class DimDefaultValueHelper {

    /** A dimension's default member. */
    public static class DefaultValue {
        private final String defaultValue;

        /**
         * Only built from within this package.
         */
        DefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    /** The default member of a dimension (short number) for the kind of model. */
    public static DefaultValue getDefaultValue(String shortNumber, long discModelId, DisModelTypeEnum type) {
        // discModelId is not used. The default depends only on the model type and the short
        // number.
        return new DefaultValue(FarModelStrategy.getStrategy(type).getDimDefaultValue(shortNumber));
    }
}
