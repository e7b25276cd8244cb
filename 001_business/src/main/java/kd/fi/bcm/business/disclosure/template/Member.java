/*
 * Immutable value holding the id, number and name of a member as read from one row of a template's
 * dimentry entry.
 */
package kd.fi.bcm.business.disclosure.template;

/**
 * A dimension member a disclosure template fixes.
 */
public class Member {

    private final long id;
    private final String number;
    private final String name;

    public Member(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
