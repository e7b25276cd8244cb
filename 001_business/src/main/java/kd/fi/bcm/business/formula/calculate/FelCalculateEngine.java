/*
 * Parses an expression by recursive descent into a tree of Supplier nodes, then evaluates that
 * tree once. Precedence runs from lowest to highest: comparisons, &, + and -, * and /, ^, then a
 * prefix sign and postfix %, then literals, names, calls and brackets. Every binary level groups
 * from the left. The whole string is parsed before anything is evaluated, so a syntax error or an
 * unknown function is reported before any name is resolved.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.business.formula.model.value.NotExistValue;
import kd.fi.bcm.business.formula.model.value.Value;

/**
 * Evaluates the rewritten expressions: numbers, "text", TRUE/FALSE, names (looked up through the
 * resolver), + - * / ^ %, &amp;, comparisons and the functions IF, AND, OR, NOT, ABS, ROUND, MAX,
 * MIN, SUM. Empty operands count as 0 in arithmetic. An error, whether raised while evaluating or
 * carried by a variable, is returned as the result instead of being thrown.
 */
public class FelCalculateEngine {

    /**
     * May be null. Then every name evaluates to null, which counts as 0 in arithmetic and as "" in
     * text.
     */
    private final Function<String, Object> resolver;

    private FelCalculateEngine(Function<String, Object> resolver) {
        this.resolver = resolver;
    }

    public static FelCalculateEngine engine(Function<String, Object> resolver) {
        return new FelCalculateEngine(resolver);
    }

    /** The engine that parses expressions into trees (e.g. to list their variables). */
    public FelEngine getBigfel() {
        return new FelEngine();
    }

    /**
     * Parse errors and evaluation errors both end up here. A carried variable error is unwrapped
     * to the exception the resolver gave. Any other runtime exception, such as division by zero or
     * a non-numeric operand, is returned as it stands.
     */
    public Object calculate(String express) {
        try {
            Parser p = new Parser(express);
            Supplier<Object> node = p.parseExpr();
            // Text left over after a complete expression is rejected. For "1 2" the parser stops
            // after 1, and the remaining "2" gives an IllegalArgumentException result.
            p.skip();
            if (p.pos < p.src.length()) {
                throw new IllegalArgumentException("unexpected '" + p.src.charAt(p.pos) + "' in " + express);
            }
            return node.get();
        } catch (CarriedError e) {
            return e.error;
        } catch (RuntimeException e) {
            return e;
        }
    }

    /**
     * NotExistValue reads as null and a Value is unwrapped first, so a Value holding an exception
     * is still raised as CarriedError and stops the whole evaluation. Any non-null value removes
     * the "allnull" key from the thread cache.
     */
    private Object resolve(String name) {
        Object v = resolver == null ? null : resolver.apply(name);
        if (v instanceof NotExistValue) {
            return null;
        }
        if (v instanceof Value) {
            v = ((Value) v).getValue();
        }
        if (v instanceof Exception) {
            throw new CarriedError((Exception) v);
        }
        if (v != null) {
            ThreadCache.remove("allnull");
        }
        return v;
    }

    /**
     * Built without suppression and without a stack trace, since it only carries the resolver's
     * exception out of the nested suppliers to calculate.
     */
    private static final class CarriedError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final Exception error;

        CarriedError(Exception error) {
            super(error.getMessage(), null, false, false);
            this.error = error;
        }
    }

    /**
     * Numeric coercion: null and "" give 0, true gives 1 and false gives 0. Anything else goes
     * through its trimmed text, so " 12 " gives 12 while "abc" throws NumberFormatException.
     */
    static BigDecimal num(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    /**
     * Text that is not a number goes through Boolean.parseBoolean, so "TRUE" is true and "yes" is
     * false. Numbers and numeric text are true when non-zero, so "0.00" is false and "-1" is true.
     */
    static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        if (v instanceof String && !isNumber(v)) {
            return Boolean.parseBoolean(v.toString().trim());
        }
        return num(v).signum() != 0;
    }

    private static boolean isNumber(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return true;
        }
        try {
            new BigDecimal(v.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Both sides are compared as numbers when both are numeric, with null and booleans counting as
     * numbers. So "10" > "9" holds, and null = 0 is true. Otherwise the text is compared ignoring
     * case with null as "", so "abc" = "ABC" is true.
     */
    private static int compare(Object a, Object b) {
        if (isNumber(a) && isNumber(b)) {
            return num(a).compareTo(num(b));
        }
        return String.valueOf(a == null ? "" : a).compareToIgnoreCase(String.valueOf(b == null ? "" : b));
    }

    /**
     * Not static, so that name nodes can call the engine's resolve. pos is the cursor into src,
     * and each parse method advances it.
     */
    private final class Parser {
        final String src;
        int pos;

        Parser(String src) {
            this.src = src == null ? "" : src;
        }

        void skip() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Skips whitespace even when op does not match, so after a failed eat pos stands on the
         * next non-blank character.
         */
        boolean eat(String op) {
            skip();
            if (src.startsWith(op, pos)) {
                pos += op.length();
                return true;
            }
            return false;
        }

        Supplier<Object> parseExpr() {
            Supplier<Object> left = parseConcat();
            while (true) {
                String op = null;
                // Two-character operators are tried first. Otherwise "<=" would be read as "<"
                // followed by a stray "=", and "<>" as "<" then ">".
                for (String o : new String[]{"<>", "!=", ">=", "<=", "==", "=", ">", "<"}) {
                    if (eat(o)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    return left;
                }
                // Comparisons chain from the left, so 1 < 2 = TRUE compares the Boolean result of
                // 1 < 2 with TRUE, which holds.
                Supplier<Object> l = left, r = parseConcat();
                String o = op;
                left = () -> {
                    int c = compare(l.get(), r.get());
                    switch (o) {
                        case "<>":
                        case "!=":
                            return c != 0;
                        case ">=":
                            return c >= 0;
                        case "<=":
                            return c <= 0;
                        case ">":
                            return c > 0;
                        case "<":
                            return c < 0;
                        default:
                            return c == 0;
                    }
                };
            }
        }

        /**
         * & binds looser than + and -, so 1 + 2 & 3 gives "33". Numbers are written plain without
         * trailing zeros, so 1.50 becomes "1.5" and 1E+2 becomes "100".
         */
        Supplier<Object> parseConcat() {
            Supplier<Object> left = parseSum();
            while (eat("&")) {
                Supplier<Object> l = left, r = parseSum();
                left = () -> String.valueOf(nvl(l.get())) + nvl(r.get());
            }
            return left;
        }

        private Object nvl(Object v) {
            return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
        }

        Supplier<Object> parseSum() {
            Supplier<Object> left = parseProduct();
            while (true) {
                Supplier<Object> l = left;
                if (eat("+")) {
                    Supplier<Object> r = parseProduct();
                    left = () -> num(l.get()).add(num(r.get()));
                } else if (eat("-")) {
                    Supplier<Object> r = parseProduct();
                    left = () -> num(l.get()).subtract(num(r.get()));
                } else {
                    return left;
                }
            }
        }

        /**
         * Division is rounded to 34 significant digits (DECIMAL128), so 1 / 3 returns 0.333…
         * instead of throwing. Dividing by 0 still throws ArithmeticException, which calculate
         * returns.
         */
        Supplier<Object> parseProduct() {
            Supplier<Object> left = parsePower();
            while (true) {
                Supplier<Object> l = left;
                if (eat("*")) {
                    Supplier<Object> r = parsePower();
                    left = () -> num(l.get()).multiply(num(r.get()));
                } else if (eat("/")) {
                    Supplier<Object> r = parsePower();
                    left = () -> num(l.get()).divide(num(r.get()), MathContext.DECIMAL128);
                } else {
                    return left;
                }
            }
        }

        /**
         * ^ also groups from the left, so 2 ^ 3 ^ 2 is 64. A sign binds tighter, so -2 ^ 2 is 4.
         * The power is computed in double, so an infinite result such as 0 ^ -1 throws
         * NumberFormatException in BigDecimal.valueOf.
         */
        Supplier<Object> parsePower() {
            Supplier<Object> left = parseUnary();
            while (eat("^")) {
                Supplier<Object> l = left, r = parseUnary();
                left = () -> BigDecimal.valueOf(Math.pow(num(l.get()).doubleValue(), num(r.get()).doubleValue()));
            }
            return left;
        }

        /**
         * % divides by 100 and may repeat: 50% gives 0.50 and 50%% gives 0.0050. A leading minus
         * applies after it, so -50% is -0.50.
         */
        Supplier<Object> parseUnary() {
            if (eat("-")) {
                Supplier<Object> r = parseUnary();
                return () -> num(r.get()).negate();
            }
            if (eat("+")) {
                return parseUnary();
            }
            Supplier<Object> p = parsePrimary();
            while (eat("%")) {
                Supplier<Object> q = p;
                p = () -> num(q.get()).movePointLeft(2);
            }
            return p;
        }

        Supplier<Object> parsePrimary() {
            skip();
            if (pos >= src.length()) {
                throw new IllegalArgumentException("unexpected end of " + src);
            }
            char c = src.charAt(pos);
            if (c == '(') {
                pos++;
                Supplier<Object> e = parseExpr();
                expect(")");
                return e;
            }
            // Inside quotes a doubled quote stands for one quote, so "a""b" yields a"b. Text
            // without a closing quote fails while parsing.
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < src.length()) {
                    char ch = src.charAt(pos++);
                    if (ch == '"') {
                        if (pos < src.length() && src.charAt(pos) == '"') {
                            sb.append('"');
                            pos++;
                            continue;
                        }
                        String s = sb.toString();
                        return () -> s;
                    }
                    sb.append(ch);
                }
                throw new IllegalArgumentException("unclosed text in " + src);
            }
            // Digits and dots are scanned together and then parsed. So .5 is accepted, while 1.2.3
            // fails while parsing with NumberFormatException. An exponent such as 2E-3 is read as
            // part of the number.
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < src.length() && (src.charAt(pos) == 'E' || src.charAt(pos) == 'e')) {
                    pos++;
                    if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                        pos++;
                    }
                    while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                        pos++;
                    }
                }
                BigDecimal n = new BigDecimal(src.substring(start, pos));
                return () -> n;
            }
            // Names may contain dots, so a reference like A.b1 is resolved as one name. TRUE and
            // FALSE in any case are constants and never reach the resolver.
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '$' || src.charAt(pos) == '.')) {
                    pos++;
                }
                String name = src.substring(start, pos);
                if (eat("(")) {
                    List<Supplier<Object>> args = new ArrayList<>();
                    if (!eat(")")) {
                        do {
                            args.add(parseExpr());
                        } while (eat(","));
                        expect(")");
                    }
                    // Function names are matched in upper case, so sum(1,2) works. An empty
                    // argument list is allowed, for example SUM() gives 0.
                    return function(name.toUpperCase(Locale.ENGLISH), args);
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    Boolean b = Boolean.valueOf(name.toLowerCase(Locale.ENGLISH));
                    return () -> b;
                }
                return () -> resolve(name);
            }
            throw new IllegalArgumentException("unexpected '" + c + "' in " + src);
        }

        void expect(String s) {
            if (!eat(s)) {
                throw new IllegalArgumentException("'" + s + "' expected at " + pos + " in " + src);
            }
        }

        /**
         * Arguments are suppliers, so IF evaluates only the branch it picks and gives FALSE when
         * the condition fails and there is no third argument. AND and OR stop at the first
         * argument that decides the result. ROUND defaults to 0 places and rounds halves away from
         * zero: ROUND(2.345, 2) is 2.35 and ROUND(-2.5) is -3. MAX and MIN of no arguments give 0.
         */
        Supplier<Object> function(String name, List<Supplier<Object>> args) {
            switch (name) {
                case "IF":
                    return () -> bool(args.get(0).get()) ? args.get(1).get() : (args.size() > 2 ? args.get(2).get() : Boolean.FALSE);
                case "AND":
                    return () -> args.stream().allMatch(a -> bool(a.get()));
                case "OR":
                    return () -> args.stream().anyMatch(a -> bool(a.get()));
                case "NOT":
                    return () -> !bool(args.get(0).get());
                case "ABS":
                    return () -> num(args.get(0).get()).abs();
                case "ROUND":
                    return () -> num(args.get(0).get()).setScale(args.size() > 1 ? num(args.get(1).get()).intValue() : 0, RoundingMode.HALF_UP);
                case "MAX":
                    return () -> args.stream().map(a -> num(a.get())).reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
                case "MIN":
                    return () -> args.stream().map(a -> num(a.get())).reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
                case "SUM":
                    return () -> args.stream().map(a -> num(a.get())).reduce(BigDecimal.ZERO, BigDecimal::add);
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        }
    }
}
