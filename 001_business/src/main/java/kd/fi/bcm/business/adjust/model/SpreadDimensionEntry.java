package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;

/**
 * A dimension shown as a column of the entries (entry "spreadmembentry"); its number is the
 * column's sign.
 */
public class SpreadDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private final int seq;

    public SpreadDimensionEntry(Dimension dimension, int seq) {
        this.dimension = dimension;
        this.seq = seq;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public String getNumber() {
        // This number is the sign matched against row 0 of the template sheet. A null dimension
        // makes it throw NullPointerException.
        return dimension.getNumber();
    }

    public int getSeq() {
        return seq;
    }
}
