/*
 * Pairs a template page dimension and its sequence, both fixed at construction, with an optional
 * member. The member stays null until setMember is called, which the template loader does only for
 * rows that carry a member id.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * A page dimension of a common adjustment template (entry "commembentry") and its member, if set.
 */
public class CommDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private final int seq;
    /**
     * Null when the template leaves this dimension's member unset.
     */
    private Member member;

    public CommDimensionEntry(Dimension dimension, int seq) {
        this.dimension = dimension;
        this.seq = seq;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public int getSeq() {
        return seq;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
}
