package kd.fi.bcm.business.invest.shareholder.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Pieces of a static shareholding calculation.
 */
public class HoldingCalcContext {

    private HoldingCalcContext() {
    }

    /** One holding path ("A->B->C") with the ratio (in percent) held along it. */
    public static class WalkPath implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String path;
        private final BigDecimal scale;

        /**
         * The path starts with the holder and ends with the investee. The scale is the product of
         * the ratios along it, e.g. 60 then 40 gives 24.
         */
        public WalkPath(String path, BigDecimal scale) {
            this.path = path;
            this.scale = scale;
        }

        public String getPath() {
            return path;
        }

        public BigDecimal getScale() {
            return scale;
        }
    }
}
