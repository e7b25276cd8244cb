/*
 * A pair of two final references compared by value, so it can serve as a map key; it is
 * serializable when its values are.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    /** A pair typed as the caller needs it (callers also pass values of raw pairs). */
    @SuppressWarnings("unchecked")
    public static <A, B> Pair<A, B> onePair(Object p1, Object p2) {
        // The casts are unchecked, so a wrong type shows only when the caller reads p1 or p2.
        return new Pair<>((A) p1, (B) p2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A Pair with any type arguments can equal this one when both values are equal.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
