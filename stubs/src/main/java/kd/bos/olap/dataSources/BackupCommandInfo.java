// Stand-in for the host platform's kd.bos.olap.dataSources.BackupCommandInfo: backs the connection's cube up into a folder.
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class BackupCommandInfo extends CommandInfo {
    private final DirectFile target;

    public BackupCommandInfo(DirectFile target) {
        this.target = target;
    }

    public DirectFile getTarget() {
        return target;
    }
}
