package kd.fi.bcm.business.integration;

/**
 * Integration of scheme data; its name marks integration messages.
 */
public class IntegrationServiceHelper {

    /**
     * Static holder only; never instantiated.
     */
    private IntegrationServiceHelper() {
    }
}
