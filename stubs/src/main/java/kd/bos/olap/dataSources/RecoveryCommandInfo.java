// Stand-in for the host platform's kd.bos.olap.dataSources.RecoveryCommandInfo: restores a cube from a backup file.
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class RecoveryCommandInfo extends CommandInfo {
    private final String cubeName;
    private final DirectFile source;

    public RecoveryCommandInfo(String cubeName, DirectFile source) {
        this.cubeName = cubeName;
        this.source = source;
    }

    public String getCubeName() {
        return cubeName;
    }

    public DirectFile getSource() {
        return source;
    }
}
