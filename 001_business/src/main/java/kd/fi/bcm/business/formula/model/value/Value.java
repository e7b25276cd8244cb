package kd.fi.bcm.business.formula.model.value;

/**
 * A variable's value handed to the expression engine.
 */
public class Value {

    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null", not as empty text.
        return String.valueOf(value);
    }
}
