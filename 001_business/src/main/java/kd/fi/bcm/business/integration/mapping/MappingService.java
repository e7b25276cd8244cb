package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Mapping facts of a scheme.
 */
public class MappingService {

    private final DynamicObject scheme;

    public MappingService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /** Whether the scheme maps a source currency field, so data comes in several currencies. */
    public boolean isMultiCurrency() {
        // True when any dimension map of the scheme targets the dimension numbered Currency.
        QFilter qf = new QFilter("scheme", "=", scheme.getLong("id")).and("isdimmaptargentry.tagdimension.number", "=", "Currency");
        return QueryServiceHelper.exists("bcm_isdimmap", qf.toArray());
    }
}
