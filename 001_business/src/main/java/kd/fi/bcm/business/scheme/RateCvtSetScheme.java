package kd.fi.bcm.business.scheme;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A conversion setting of adjustments (type 0 conversion, 1 rate difference) and the dimension
 * scopes it applies to.
 */
public class RateCvtSetScheme extends AbstractScheme {

    /**
     * Stored as passed, without checking that it is 0 or 1.
     */
    private final int type;

    public RateCvtSetScheme(DynamicObject config, Map<Long, Dimension> dimensionMap, int type) {
        super(config, dimensionMap);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
