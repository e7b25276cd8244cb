/*
 * A list of pairs with chainable adds; toList returns a plain ArrayList copy holding the same pair
 * objects.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.List;

public class PairList<A, B> extends ArrayList<Pair<A, B>> {
    private static final long serialVersionUID = 1L;

    public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
        return new PairList<A, B>().addPair(p1, p2);
    }

    public PairList<A, B> addPair(A p1, B p2) {
        // Returning this lets adds chain, as in newWithParam(a, b).addPair(c, d).
        add(Pair.onePair(p1, p2));
        return this;
    }

    public List<Pair<A, B>> toList() {
        return new ArrayList<>(this);
    }
}
