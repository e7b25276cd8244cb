package kd.fi.bcm.computing.model;

/** A condition that a source field equals a target field (s.a = t.b). */
public class SpecialFilterItem {

    /**
     * Both field names are fixed at construction, and the item carries no values.
     */
    private final String srcCol;
    private final String tarCol;

    public SpecialFilterItem(String srcCol, String tarCol) {
        this.srcCol = srcCol;
        this.tarCol = tarCol;
    }

    public String getSrcCol() {
        return srcCol;
    }

    public String getTarCol() {
        return tarCol;
    }
}
