/*
 * Holds one dimension row of a model as read from bcm_dimension. It is used as a map key by the
 * schemes, so equality and hashing depend on the id alone. The member entity and sequence can
 * change after construction. SchemeContext sets the sequence from "dseq" right after building each
 * instance.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension of a model as schemes see it: id, number, short number, the member entity and the
 * field that carries it on scheme and adjustment rows.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * equals and hashCode call methods on this value, so it must be non-null.
     */
    private final Long id;
    private final String number;
    private final String name;
    private final String shortnum;
    private final String fieldmapped;
    private final boolean issys;
    private String membermodel;
    /**
     * Stays 0 until setSeq is called.
     */
    private int seq;

    public Dimension(DynamicObject dim) {
        this.id = dim.getLong("id");
        this.number = dim.getString("number");
        this.name = dim.getString("name");
        this.shortnum = dim.getString("shortnumber");
        this.fieldmapped = dim.getString("fieldmapped");
        this.issys = dim.getBoolean("issysdimension");
        this.membermodel = dim.getString("membermodel");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortnum() {
        return shortnum;
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    public boolean isIssys() {
        return issys;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    /** The member entity of the dimension. */
    public String getEntity() {
        // Returns the same field as getMembermodel, so setMembermodel changes this result too.
        return membermodel;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two instances that differ in number or name but share an id
        // are equal.
        return o instanceof Dimension && id.equals(((Dimension) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
