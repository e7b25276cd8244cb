package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * The target member of a mapping on one dimension of the model.
 */
public class MappedTargetItem {

    /**
     * Set once at construction.
     */
    private final String number;

    public MappedTargetItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
