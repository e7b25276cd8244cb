/*
 * Holds one change type row as fields copied at construction, all final except seq, which setSeq
 * may reassign later. Accessors use record-style names without a get prefix.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An investment change type (bcm_invchangetype) as the stock calculations read it.
 */
public class ChangeTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String relatedChangeType;
    private final boolean isdefault;
    /** "1": the change alters the organisation structure */
    private final String change;
    /**
     * Not final because setSeq may override the value read from dseq, for example when callers
     * reorder change types.
     */
    private int seq;

    /** A missing row (null) gives an empty model with seq 0. */
    public ChangeTypeModel(DynamicObject dy) {
        // Each field tests dy on its own, so no property is read from a null row: id falls back to
        // 0, text fields to null and isdefault to false.
        this.id = dy == null ? 0L : dy.getLong("id");
        this.number = dy == null ? null : dy.getString("number");
        this.name = dy == null ? null : dy.getString("name");
        // Reads the number of the referenced related change type through the dotted property path,
        // not its id.
        this.relatedChangeType = dy == null ? null : dy.getString("relatedchangetype.number");
        this.isdefault = dy != null && dy.getBoolean("isdefault");
        this.change = dy == null ? null : dy.getString("change");
        this.seq = dy == null ? 0 : dy.getInt("dseq");
    }

    public long id() {
        return id;
    }

    public String number() {
        return number;
    }

    public String name() {
        return name;
    }

    public String relatedChangeType() {
        return relatedChangeType;
    }

    public boolean isdefault() {
        return isdefault;
    }

    public String change() {
        return change;
    }

    public int seq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
