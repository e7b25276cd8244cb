package kd.fi.bcm.business.formula.calculate;

/**
 * Reads computed formula values from the calculation service's results.
 */
public class NestDataProvider implements INestDataProvider {

    private final CalculateService service;

    public NestDataProvider(CalculateService service) {
        this.service = service;
    }

    @Override
    public Object get(String key) {
        // The stored result goes through transVal, so callers get the converted value.
        return service.transVal(service.getResultMap().get(key));
    }
}
