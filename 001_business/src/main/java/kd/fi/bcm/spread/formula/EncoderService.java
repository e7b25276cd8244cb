package kd.fi.bcm.spread.formula;

/**
 * Hands out the codes that stand for parsed sub-formulas in a rewritten expression: kind_n, unique
 * until reset. A code reads as a bare name to the formula parser and the calculation engine (the
 * underscore keeps it from reading as a cell reference).
 */
public class EncoderService {

    private int next;

    public synchronized String encode(String kind) {
        // One counter for all kinds: encode("A") then encode("B") gives A_0, B_1; null or empty
        // kind gives F.
        return (kind == null || kind.isEmpty() ? "F" : kind) + "_" + next++;
    }

    public synchronized void reset() {
        next = 0;
    }
}
