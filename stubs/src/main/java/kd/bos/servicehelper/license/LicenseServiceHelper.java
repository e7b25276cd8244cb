// Stand-in for the host platform's kd.bos.servicehelper.license.LicenseServiceHelper: the licence service always refuses;
// it reports product version 6.0, so the version-gated checks run, and every check answers no licence.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static String getProductVersion() {
        return "6.0";
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, "no licence: user " + userId + " is in no licence group " + groupId);
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(false, "no licence for application " + appId);
    }
}
