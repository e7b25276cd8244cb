/*
 * A serializable triple of three final fields, p1 to p3, whose equality and hash come from all
 * three values, so it can serve as a composite map key; create only infers the type arguments.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

public class Tuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A p1;
    public final B p2;
    public final C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> other = (Tuple<?, ?, ?>) o;
        // Objects.equals lets a null part match a null part, and instanceof rather than getClass
        // lets a subclass equal a plain Tuple.
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2) && Objects.equals(p3, other.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ", " + p3 + ")";
    }
}
