// Stand-in for the host platform's kd.bos.olap.dataSources.OlapCommand: runs a command on the connection's cube in the in-memory store.
package kd.bos.olap.dataSources;

import java.io.File;
import java.io.IOException;

import kd.bos.olap.common.PropertyBag;

public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo info;

    public OlapCommand(OlapConnection connection, CommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    private <T extends CommandInfo> T info(Class<T> type) {
        if (!type.isInstance(info)) {
            throw new IllegalStateException("command is not a " + type.getSimpleName() + ": " + info);
        }
        return type.cast(info);
    }

    public void executeNonQuery() {
        OlapServer.INSTANCE.execute(info(MetadataCommandInfo.class), connection.getCatalog());
    }

    public void updateMetadata() {
        executeNonQuery();
    }

    public PropertyBag executeFunction() {
        return OlapServer.INSTANCE.function(info(FunctionCommandInfo.class), connection.getCatalog());
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo q = info(SelectCommandInfo.class);
        return new OlapDataReader(q.getDimensions(), q.getMeasures(), OlapServer.INSTANCE.select(connection.getCatalog(), q));
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(connection.getCatalog(), info(SaveCommandInfo.class));
    }

    /** Writes "cube.backup" into the command's folder. */
    public void executeBackup() throws IOException {
        OlapServer.INSTANCE.backup(connection.getCatalog(), new File(info(BackupCommandInfo.class).getTarget().getPath()));
    }

    public void executeRecovery() throws IOException {
        RecoveryCommandInfo r = info(RecoveryCommandInfo.class);
        OlapServer.INSTANCE.recover(r.getCubeName(), new File(r.getSource().getPath()));
    }
}
