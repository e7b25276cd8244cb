package kd.fi.bcm.business.disclosure.template;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A default dimension member of a disclosure template: the dimension and its member.
 */
public class DefaultDimensionEntry {

    private final DynamicObject dimension;
    private final Member member;

    public DefaultDimensionEntry(DynamicObject dimension, Member member) {
        this.dimension = dimension;
        this.member = member;
    }

    /** The dimension. */
    public Dim getDimension() {
        // A new Dim is built on every call from the dimension's id, so the dimension object must
        // not be null.
        return new Dim(dimension.getLong("id"));
    }

    public Member getMember() {
        return member;
    }

    /** A dimension by id. */
    public static class Dim {
        private final long id;

        Dim(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
