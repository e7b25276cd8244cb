// Stand-in for the host platform's kd.bos.olap.dataSources.AggFactorMetadataItem: a child member and the sign it adds to its parent with.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {
    private final int aggOprt;

    public AggFactorMetadataItem(String name, int aggOprt) {
        setName(name);
        this.aggOprt = aggOprt;
    }

    /** The weight of the child in the parent's sum: 1 adds, -1 subtracts, 0 leaves it out. */
    public int getAggOprt() {
        return aggOprt;
    }
}
