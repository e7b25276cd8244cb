// Stand-in for the host platform's kd.bos.olap.dataSources.OlapDataWriter: writes cells of a save command into the cube.
package kd.bos.olap.dataSources;

public class OlapDataWriter {
    private final String catalog;
    private final SaveCommandInfo info;

    OlapDataWriter(String catalog, SaveCommandInfo info) {
        this.catalog = catalog;
        this.info = info;
    }

    /**
     * Writes one cell: {@code members} of {@code dims} plus the command's fixed members. Each measure's value
     * overwrites (or, for an increment save, adds to) the stored one; null clears it. A measure read-only in the cell
     * (a locked cell) refuses the write.
     */
    public void write(String[] dims, String[] members, String[] measures, Object[] values) {
        OlapServer.INSTANCE.write(catalog, info, dims, members, measures, values);
    }
}
