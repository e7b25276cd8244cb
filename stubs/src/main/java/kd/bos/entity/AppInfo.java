// Stand-in for the host platform's kd.bos.entity.AppInfo: an application (its id).
package kd.bos.entity;

public class AppInfo {
    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    public String getId() { return number; }
}
