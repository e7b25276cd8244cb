package kd.fi.bcm.business.formula.model.value;

/**
 * Marks a name that no source knows; the engine reads it as an empty operand.
 */
public class NotExistValue extends Value {

    /**
     * Keeps the value it is given; only the type marks the name as unknown.
     */
    public NotExistValue(Object value) {
        super(value);
    }
}
