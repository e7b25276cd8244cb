/*
 * Immutable id and number of an entity tree node. toString gives the bare number, so the node
 * prints as that number.
 */
package kd.fi.bcm.business.invest.model;

/**
 * A merge node of the entity tree.
 */
public class MergeOrgNode {

    private final long id;
    private final String number;

    public MergeOrgNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
