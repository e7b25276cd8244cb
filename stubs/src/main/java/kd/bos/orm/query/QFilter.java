// Stand-in for the host platform's kd.bos.orm.query.QFilter: a condition on property paths of an entity (`model.number`,
// `entryentity.fxxx`) chained with and/or in the order given; QFilter.of takes an expression with ? parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import kd.bos.algo.Expr;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private transient Expr expr;
    private final String exprText;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ENGLISH);
        this.value = value;
        this.exprText = null;
        this.params = null;
    }

    private QFilter(String exprText, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.exprText = exprText;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(expression, params);
        f.expression();
        return f;
    }

    private Expr expression() {
        if (expr == null) expr = Expr.parse(exprText, params);
        return expr;
    }

    public QFilter and(QFilter other) {
        if (other != null) nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The ids this filter allows when it is just "id = x" or "id in (...)", else null. */
    public java.util.Collection<?> onlyIds() {
        if (exprText != null || !nests.isEmpty() || !"id".equalsIgnoreCase(property) || value == null) return null;
        if ("=".equals(cp)) return Collections.singletonList(value);
        if (!"in".equals(cp)) return null;
        return value instanceof java.util.Collection ? (java.util.Collection<?>) value : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
    }

    /** The property paths this filter reads, nested ones included. */
    public void properties(List<String> out) {
        if (exprText != null) expression().names(out);
        else if (!literal()) out.add(property);
        for (Object[] n : nests) ((QFilter) n[1]).properties(out);
    }

    /** Whether a row passes, reading property paths through the given resolver. */
    public boolean test(Function<String, Object> row) {
        boolean r = exprText != null ? Expr.truth(expression().eval(row)) : leaf(literal() ? property : row.apply(property));
        for (Object[] n : nests) {
            boolean x = ((QFilter) n[1]).test(row);
            r = "and".equals(n[0]) ? r && x : r || x;
        }
        return r;
    }

    /** A number in place of the property, as in the always-true "1 = 1". */
    private boolean literal() {
        return property != null && property.trim().matches("\\d+");
    }

    private boolean leaf(Object v) {
        switch (cp) {
            case "=": return Expr.same(v, value);
            case "!=": case "<>": return !Expr.same(v, value);
            case ">": return v != null && Expr.compare(v, value) > 0;
            case "<": return v != null && Expr.compare(v, value) < 0;
            case ">=": return v != null && Expr.compare(v, value) >= 0;
            case "<=": return v != null && Expr.compare(v, value) <= 0;
            case "in": return Expr.in(v, value);
            case "not in": return !Expr.in(v, value);
            case "like": return Expr.like(v, value);
            case "not like": return !Expr.like(v, value);
            case "ftlike": return v != null && value != null && v.toString().contains(value.toString());
            case "is null": return v == null || "".equals(v.toString().trim());
            case "is not null": return v != null && !"".equals(v.toString().trim());
            default: throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(exprText != null ? "(" + exprText + " " + Arrays.toString(params) + ")"
                : "(" + property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value) + ")");
        for (Object[] n : nests) b.append(' ').append(n[0]).append(' ').append(n[1]);
        return b.toString();
    }
}
