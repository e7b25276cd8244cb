// Stand-in for the host platform's kd.bos.olap.backup.DirectFile: a local path used by backup and recovery.
package kd.bos.olap.backup;

public class DirectFile {
    private final String path;

    public DirectFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
