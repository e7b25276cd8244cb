package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * The source side of a mapping on one source dimension: the member number (several joined with
 * commas), its range type (MapScopeEnum) and its order.
 */
public class MappedSourceItem {

    private final Long membId;
    /**
     * The only mutable field; merges and setNumber change it in place.
     */
    private String number;
    private final MappedDimItem mappedDim;
    private final int seq;
    private final int scope;
    private final boolean defaultValue;
    private final boolean exclude;

    public MappedSourceItem(Long membId, String number, MappedDimItem mappedDim, int seq, int scope, boolean defaultValue, boolean exclude) {
        this.membId = membId;
        this.number = number;
        this.mappedDim = mappedDim;
        this.seq = seq;
        this.scope = scope;
        this.defaultValue = defaultValue;
        this.exclude = exclude;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    public int getScope() {
        return scope;
    }

    /** A further member of the same source dimension joins this item ("a,b"). */
    public void mergeSourceItem(MappedSourceItem other) {
        // "1001" merged with "1002" gives "1001,1002". Afterwards RANGE reads the parts as bounds,
        // INCLUDE reads each part, and EQUALS compares the whole joined string.
        number = number == null ? other.getNumber() : number + "," + other.getNumber();
    }
}
