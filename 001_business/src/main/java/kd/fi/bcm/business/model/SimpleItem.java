/*
 * Reduces a member to its Long id and String number, held in public final fields, so an instance
 * cannot change after construction.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

/**
 * A member reduced to its id and number.
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Long id;
    public final String number;

    public SimpleItem(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public static SimpleItem newOne(Object id, String number) {
        // The id is parsed from its toString, so a Long, an Integer or a numeric String all work,
        // a null id stays null, and non-numeric text throws NumberFormatException.
        return new SimpleItem(id == null ? null : Long.valueOf(id.toString()), number);
    }

    public static Pair<Long, String> toPair(SimpleItem item) {
        return item == null ? null : Pair.onePair(item.id, item.number);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Prints only the number, which FixedItem.getInfo relies on for its messages.
        return number;
    }
}
