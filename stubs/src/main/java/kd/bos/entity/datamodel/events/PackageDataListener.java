// Stand-in for the host platform's kd.bos.entity.datamodel.events.PackageDataListener: told of each list cell formatted.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
