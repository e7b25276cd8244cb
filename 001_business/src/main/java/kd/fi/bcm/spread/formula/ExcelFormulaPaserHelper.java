/*
 * Recursive-descent parser: parse builds a one-use instance over the text and calls comparison,
 * which descends through concat, additive, term, power and unary to primary. Each level loops
 * left-associatively over its own operators, so deeper levels bind tighter. Every method shares
 * the cursor pos, and accept, peek and expect skip whitespace before testing it. Names matching
 * the CELL pattern become references or ranges, other names become NameExpr, and any text left
 * after the top level is an error.
 */
package kd.fi.bcm.spread.formula;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;

import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.DecimalExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Parses a spreadsheet formula (a leading "=" is optional) into an expression tree: function calls,
 * + - * / ^ &amp; and comparisons with the usual priorities, signs, text in double quotes, numbers,
 * cell references and ranges, and bare names. A syntax error throws IllegalArgumentException.
 */
public class ExcelFormulaPaserHelper {

    /**
     * Groups 1 and 3 are the optional $ markers for column and row, group 2 is the one to three
     * column letters, and group 4 is a row that starts with 1-9 and has at most seven digits.
     * "$B10" matches as column-absolute, while "A0" and "ABCD1" don't match, so they parse as
     * names.
     */
    private static final Pattern CELL = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)([1-9]\\d{0,6})");

    private final String text;
    /**
     * Index of the next unread character, shared by every method. error() reports the character at
     * it, which is why number() moves it back before throwing.
     */
    private int pos;

    private ExcelFormulaPaserHelper(String text) {
        this.text = text;
    }

    /** Null for a blank formula. */
    public static Expression parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return null;
        }
        String f = formula.trim();
        // Only one leading "=" is removed: "==A1" leaves "=A1", and primary throws on the '='.
        ExcelFormulaPaserHelper p = new ExcelFormulaPaserHelper(f.startsWith("=") ? f.substring(1) : f);
        Expression expr = p.comparison();
        p.skipSpace();
        // E.g. "1 2" parses 1, finds no operator after it, and the leftover '2' throws "Unexpected
        // '2' at 3".
        if (p.pos < p.text.length()) {
            throw p.error();
        }
        return expr;
    }

    private Expression comparison() {
        Expression left = concat();
        int type;
        while ((type = compareOp()) > 0) {
            left = binary(type, left, concat());
        }
        return left;
    }

    private int compareOp() {
        // Two-character operators are tried first so "<=" is not read as "<" then "=". "!=" and
        // "==" map to NE and EQ and print back as "<>" and "=".
        String[] ops = {"<>", "!=", "<=", ">=", "==", "=", "<", ">"};
        int[] types = {OperationType.NE, OperationType.NE, OperationType.LE, OperationType.GE, OperationType.EQ,
                OperationType.EQ, OperationType.LT, OperationType.GT};
        for (int i = 0; i < ops.length; i++) {
            if (accept(ops[i])) {
                return types[i];
            }
        }
        return 0;
    }

    private Expression concat() {
        Expression left = additive();
        while (accept("&")) {
            left = binary(OperationType.CONCAT, left, additive());
        }
        return left;
    }

    private Expression additive() {
        Expression left = term();
        while (true) {
            if (accept("+")) {
                left = binary(OperationType.PLUS, left, term());
            } else if (accept("-")) {
                left = binary(OperationType.MINUS, left, term());
            } else {
                return left;
            }
        }
    }

    private Expression term() {
        Expression left = power();
        while (true) {
            if (accept("*")) {
                left = binary(OperationType.MULTIPLY, left, power());
            } else if (accept("/")) {
                left = binary(OperationType.DIVIDE, left, power());
            } else {
                return left;
            }
        }
    }

    /**
     * Left-associative: 2^3^2 builds (2^3)^2. Writing it back gives 2^3^2, which re-parses the
     * same way.
     */
    private Expression power() {
        Expression left = unary();
        while (accept("^")) {
            left = binary(OperationType.POWER, left, unary());
        }
        return left;
    }

    /**
     * Signs sit below power, so "-2^2" parses as (-2)^2. A run of signs such as "--1" nests one
     * node per sign.
     */
    private Expression unary() {
        if (accept("-")) {
            return new UnaryOperationExpr(OperationType.NEGATIVE, unary());
        }
        if (accept("+")) {
            return new UnaryOperationExpr(OperationType.POSITIVE, unary());
        }
        return primary();
    }

    private Expression primary() {
        skipSpace();
        if (pos >= text.length()) {
            throw error();
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Expression inner = comparison();
            expect(')');
            return inner;
        }
        if (c == '"') {
            return new StringExpr(quoted('"'));
        }
        if (c == '\'') {
            String s = quoted('\'');
            // 'Sheet name'!A1 names a sheet; any other single-quoted text is a literal.
            return peek('!') ? reference(s) : new StringExpr(s);
        }
        // A digit or '.' always starts a number, so a name can't begin with one: "1A" reads 1 and
        // the 'A' is left over.
        if (Character.isDigit(c) || c == '.') {
            return number();
        }
        if (!isNameChar(c)) {
            throw error();
        }
        int start = pos;
        while (pos < text.length() && isNameChar(text.charAt(pos))) {
            pos++;
        }
        String name = text.substring(start, pos);
        // peek skips spaces, so "SUM (A1)" is still a call.
        if (peek('(')) {
            return function(name);
        }
        if (peek('!')) {
            return reference(name);
        }
        // E.g. "TRUE" or "ABCD1" gives a NameExpr, "A1" gives a reference, and "A1:B2" gives an
        // area.
        ReferenceExpr ref = cell(null, name);
        return ref == null ? new NameExpr(name) : area(ref);
    }

    private Expression function(String name) {
        expect('(');
        FunctionExpr fun = new FunctionExpr(name);
        if (peek(')')) {
            pos++;
            return fun;
        }
        do {
            skipSpace();
            // A slot that is empty before ',' or ')' is stored as null: "IF(A1,,2)" gets three
            // parameters, the middle one null.
            fun.getParameters().add(peek(',') || peek(')') ? null : comparison());
        } while (accept(","));
        expect(')');
        return fun;
    }

    /** sheet!A1 or sheet!A1:B2, with pos on the "!". */
    private Expression reference(String sheet) {
        // Steps past the "!". Spaces after it are not skipped, so "Sheet1! A1" and "Sheet1!Total"
        // both throw.
        pos++;
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$')) {
            pos++;
        }
        ReferenceExpr ref = cell(sheet, text.substring(start, pos));
        if (ref == null) {
            throw error();
        }
        return area(ref);
    }

    private Expression area(ReferenceExpr start) {
        if (!peek(':')) {
            return start;
        }
        // The end part takes the start's sheet and must be a bare cell: "Sheet1!A1:B2" puts both
        // ends on Sheet1, while "A1:Sheet2!B2" throws.
        pos++;
        int from = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$')) {
            pos++;
        }
        ReferenceExpr end = cell(start.getSheetName(), text.substring(from, pos));
        if (end == null) {
            throw error();
        }
        return new AreaExpr(start, end);
    }

    private static ReferenceExpr cell(String sheet, String name) {
        Matcher m = CELL.matcher(name);
        if (!m.matches()) {
            return null;
        }
        // The text is 1-based and the node 0-based: "$B10" gives column 1 and row 9, with the
        // column absolute and the row relative.
        int col = CellReference.convertColStringToIndex(m.group(2));
        return new ReferenceExpr(sheet, Integer.parseInt(m.group(4)) - 1, col, !m.group(3).isEmpty(),
                !m.group(1).isEmpty());
    }

    private Expression number() {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        // An E counts only when digits follow, after an optional sign. Otherwise pos returns to
        // the E, so "2E" reads 2 and "E" is left over.
        if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
            int mark = pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = mark;
            }
        }
        String num = text.substring(start, pos);
        try {
            BigDecimal value = new BigDecimal(num);
            // Only an all-digit literal up to Integer.MAX_VALUE becomes IntExpr; "2147483648",
            // "1.0" and "1E3" become DecimalExpr.
            if (num.matches("\\d+") && value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                return new IntExpr(value.intValue());
            }
            return new DecimalExpr(value);
        } catch (NumberFormatException e) {
            // E.g. "1.2.3" or "." fails BigDecimal; pos goes back so the message points at the
            // literal's first character.
            pos = start;
            throw error();
        }
    }

    /** Text between quotes; a doubled quote stands for one. */
    private String quoted(char q) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("Unclosed text in formula: " + text);
            }
            char c = text.charAt(pos++);
            // A doubled quote is one literal quote: "a""b" gives a"b, and 'It''s' gives It's.
            if (c == q) {
                if (pos < text.length() && text.charAt(pos) == q) {
                    pos++;
                } else {
                    return sb.toString();
                }
            }
            sb.append(c);
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '@' || c == '#';
    }

    private static Expression binary(int type, Expression left, Expression right) {
        BinaryOperationExpr expr = new BinaryOperationExpr(type);
        expr.setLeft(left);
        expr.setRight(right);
        return expr;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean peek(char c) {
        skipSpace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private boolean accept(String op) {
        skipSpace();
        if (text.startsWith(op, pos)) {
            pos += op.length();
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) {
            throw error();
        }
        pos++;
    }

    /**
     * The position in the message is 1-based.
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException(pos >= text.length() ? "Unexpected end of formula: " + text
                : String.format("Unexpected '%s' at %d in formula: %s", text.charAt(pos), pos + 1, text));
    }
}
