/*
 * Four process numbers, each flagged as adjustment or not; the two methods list the numbers in
 * declaration order.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/** Process members investment eliminations post to. */
public enum InvProcessEnum {
    EJE("EJE", false),
    ADJ("ADJ", true),
    CADJ("CADJ", true),
    CCADJ("CCADJ", true);

    private final String number;
    private final boolean adj;

    InvProcessEnum(String number, boolean adj) {
        this.number = number;
        this.adj = adj;
    }

    public static List<String> getAllNumber() {
        List<String> numbers = new ArrayList<>();
        for (InvProcessEnum e : values()) {
            numbers.add(e.number);
        }
        // Builds a new list on each call: EJE, ADJ, CADJ, CCADJ.
        return numbers;
    }

    /** The adjustment processes among them. */
    public static List<String> getAllADJNumber() {
        List<String> numbers = new ArrayList<>();
        for (InvProcessEnum e : values()) {
            // Skips EJE, the only non-adjustment constant, giving ADJ, CADJ, CCADJ.
            if (e.adj) {
                numbers.add(e.number);
            }
        }
        return numbers;
    }
}
