package kd.fi.bcm.business.formula.register;

/**
 * Where the service of an external formula is called: cloud, application, service, method and,
 * for a given class, its path.
 */
public class ExternalFormulaServiceConfig {

    /**
     * No field is checked here, so any getter may return null.
     */
    private String cloudId;
    private String appId;
    private String service;
    private String method;
    private String clazzPath;

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public String getClazzPath() {
        return clazzPath;
    }
}
