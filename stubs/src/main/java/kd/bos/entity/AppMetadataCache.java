// Stand-in for the host platform's kd.bos.entity.AppMetadataCache: application info; an application is known by its number, which is also its id here.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
