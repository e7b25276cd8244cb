package kd.fi.bcm.spread.formula.expr;

/**
 * Operator codes. Within one priority, the operator whose right operand needs brackets has the lower
 * code (minus before plus, divide after multiply), e.g. a-(b+c).
 */
public class OperationType {

    public static final int MINUS = 1;
    public static final int PLUS = 2;
    public static final int MULTIPLY = 3;
    public static final int DIVIDE = 4;
    public static final int POWER = 5;
    public static final int CONCAT = 6;
    public static final int EQ = 7;
    public static final int NE = 8;
    public static final int LT = 9;
    public static final int LE = 10;
    public static final int GT = 11;
    public static final int GE = 12;
    public static final int NEGATIVE = 13;
    public static final int POSITIVE = 14;

    /**
     * Indexed by code, so the order must follow the constants; a code outside 0 to 14 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] OPERATIONS = {"", "-", "+", "*", "/", "^", "&", "=", "<>", "<", "<=", ">", ">=",
            "-", "+"};

    public static String getOperation(int type) {
        return OPERATIONS[type];
    }

    /** Binding strength: comparisons loosest, then &amp;, + -, * /, ^, sign. */
    private static int getPRI(int type) {
        // EQ to GE are consecutive codes, so this range covers all six comparisons.
        if (type >= EQ && type <= GE) {
            return 1;
        }
        switch (type) {
            case CONCAT:
                return 2;
            case MINUS:
            case PLUS:
                return 3;
            case MULTIPLY:
            case DIVIDE:
                return 4;
            case POWER:
                return 5;
            // NEGATIVE, POSITIVE and any unlisted code bind tightest.
            default:
                return 6;
        }
    }

    /**
     * Positive when type1 binds tighter: MULTIPLY against PLUS gives 1, MINUS against PLUS gives
     * 0.
     */
    public static int comparePRI(int type1, int type2) {
        return Integer.compare(getPRI(type1), getPRI(type2));
    }
}
