package kd.fi.bcm.business.check.model.key;

import java.util.Objects;

/**
 * An organisation of a check, by number and the number of its parent in the structure.
 */
public class EntityKey {

    private final String number;
    private final String parentNumber;

    public EntityKey(String number, String parentNumber) {
        this.number = number;
        this.parentNumber = parentNumber;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Keys are equal only when both the number and the parent number match, so one organisation
     * under two parents gives two keys. Null numbers compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof EntityKey && Objects.equals(number, ((EntityKey) o).number) && Objects.equals(parentNumber, ((EntityKey) o).parentNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, parentNumber);
    }
}
