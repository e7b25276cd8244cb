package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLIntegrateService;

/**
 * The integration services a scheme runs, by its source: general ledger schemes (NGACC) run the
 * GL balance service.
 */
public class MappingContext {

    private static final String GL_SOURCE = "NGACC";

    private final DynamicObject scheme;

    public MappingContext(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public List<Class<? extends AbstractIntegrateService>> getIntegrateService() {
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>(2);
        // Constant-first equals, so a null source number gives an empty list.
        if (GL_SOURCE.equals(scheme.getString("issrc.number"))) {
            services.add(GLIntegrateService.class);
        }
        return services;
    }
}
