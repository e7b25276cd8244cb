/*
 * Holds a member's id, number and range as one unit. None of these can change after construction.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;

/**
 * A member of a dimension scope with its range.
 */
public abstract class AbstractDimensionMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final int scope;

    protected AbstractDimensionMember(Long id, String number, int scope) {
        this.id = id;
        // May be null when the member could not be found.
        this.number = number;
        this.scope = scope;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }
}
