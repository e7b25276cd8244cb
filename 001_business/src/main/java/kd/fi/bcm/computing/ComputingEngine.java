/*
 * Interprets rule scripts against an OLAP cube. execute splits the script into statements, parses
 * each one and sends it to equation or to the recursive evaluator value. equation works out which
 * dimensions stay open and reads every distinct source cell once through read. It evaluates the
 * right side at each member combination found, giving it a Cells view of the preloaded data, and
 * writes the results through an OlapDataWriter. Members of the outline's current ComputingContext
 * fix the dimensions that no scope or cell names. Functions that are not built in are found by
 * reflection in the helper classes.
 */
package kd.fi.bcm.computing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.DecimalExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Runs rule and aggregation scripts on a cube. A script is statements split by ';' or line breaks:
 * <ul>
 * <li>{@code run(SCOPE, "v('Dim@M,...')=expr")}: the equation for every member combination of the
 * scope (a ScopeInfo parameter) that has source data;</li>
 * <li>{@code v('Dim@M,...')=expr}: the same over the context members;</li>
 * <li>any other expression: its value (the last one is the script's result).</li>
 * </ul>
 * {@code v('Dim@M,...')} is a cube cell: the given members, the current combination for the other
 * scope dimensions, the context members (ComputingContext), and for the model's other dimensions the
 * members of the source cells (an equation keeps their breakdown). Expressions know
 * numbers, text, parameters by name, + - * / ^, comparisons, IF, ABS, ROUND, MAX, MIN, SUM and
 * the builtins of the rule helpers (getOwnership, setOwnership, when, xCopy ...); an empty cell counts as 0.
 */
public class ComputingEngine {

    /**
     * This is the one measure used by every read and write.
     */
    private static final String MEASURE = "FMONEY";
    /**
     * These classes are searched in this order for builtin functions, and the first method that
     * fits is the one called.
     */
    private static final String[] BUILTIN_OWNERS = {"kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper",
            "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper"};

    private final OlapConnection connection;
    private final IOutline outline;

    public ComputingEngine(OlapConnection connection, IOutline outline) {
        this.connection = connection;
        this.outline = outline;
    }

    public Object execute(String script, Map<String, Object> params) {
        // The params go into the outline's builtin args before any statement runs, so builtins can
        // read them. The same params also resolve names inside expressions.
        outline.getBuiltin().getArgs().putAll(params);
        Object result = null;
        for (String statement : split(script)) {
            Expression expr = ExcelFormulaPaserHelper.parse(statement);
            // In run(scope, eq1, eq2, ...) the first argument must evaluate to a ScopeInfo. Each
            // further argument is evaluated to text and parsed again as an equation, so equations
            // are passed as strings or as parameters that hold them.
            if (expr instanceof FunctionExpr && "run".equalsIgnoreCase(((FunctionExpr) expr).getFuncionName())) {
                List<Object> args = ((FunctionExpr) expr).getParameters();
                Object scope = value(args.get(0), params, null);
                if (!(scope instanceof ScopeInfo)) {
                    throw new IllegalArgumentException("run needs a scope as its first argument: " + statement);
                }
                for (int i = 1; i < args.size(); i++) {
                    equation(ExcelFormulaPaserHelper.parse(String.valueOf(value(args.get(i), params, null))),
                            (ScopeInfo) scope, params);
                }
                // A writing statement resets the result, so only a plain expression that comes
                // after every write is returned.
                result = null;
            } else if (isEquation(expr)) {
                // Outside run the scope is empty, so the open dimensions are only the model
                // dimensions that neither the context nor the target fixes.
                equation(expr, new ScopeInfo(null), params);
                result = null;
            } else {
                result = value(expr, params, null);
            }
        }
        return result;
    }

    private static boolean isEquation(Expression expr) {
        // An = is an equation only at the top level with v(...) on its left. Any other = is a
        // comparison that yields a Boolean.
        return expr instanceof BinaryOperationExpr && ((BinaryOperationExpr) expr).getOperationType() == OperationType.EQ
                && isCell(((BinaryOperationExpr) expr).getLeft());
    }

    private static boolean isCell(Object expr) {
        return expr instanceof FunctionExpr && "v".equalsIgnoreCase(((FunctionExpr) expr).getFuncionName());
    }

    /** Writes left = right for each combination of the scope dimensions the left cell leaves open. */
    private void equation(Expression expr, ScopeInfo scope, Map<String, Object> params) {
        if (!isEquation(expr)) {
            throw new IllegalArgumentException("not an equation v(...)=...: " + expr);
        }
        // Scope dimensions come first in the open list. The model's other dimensions follow,
        // except those the context fixes.
        Map<String, List<String>> scopeMembers = new LinkedHashMap<>();
        for (DimensionFilterItem f : scope.getFilters()) {
            scopeMembers.put(f.getName(), f.getValues());
        }
        Map<String, String> target = cellSpec(((BinaryOperationExpr) expr).getLeft(), params);
        List<String> free = new ArrayList<>(scopeMembers.keySet());
        for (String d : MemberReader.getDimensionNumber2nameMap(outline.getModelNum()).keySet()) {
            if (!free.contains(d) && !ctxMembers().containsKey(d)) {
                free.add(d);
            }
        }
        // A dimension named in the target cell is not open, because each written cell takes the
        // target's member there. Example: scope Entity, model Entity, Account and Period, context
        // Period, target Account@A1 leaves free = [Entity].
        free.removeAll(target.keySet());
        // Each distinct v(...) on the right is read once, keyed by its member map. The union of
        // their combinations is where cells are written, so a combination with no source data gets
        // no write.
        Map<Map<String, String>, Map<List<String>, BigDecimal>> sources = new HashMap<>();
        Set<List<String>> points = new LinkedHashSet<>();
        collectCells(((BinaryOperationExpr) expr).getRight(), params, spec -> {
            Map<List<String>, BigDecimal> data = sources.computeIfAbsent(spec, s -> read(s, free, scopeMembers));
            data.keySet().forEach(points::add);
        });
        SaveCommandInfo save = new SaveCommandInfo();
        // The written dimensions are the open ones, then the target's, then any context dimension
        // not already listed.
        List<String> dims = new ArrayList<>(free);
        target.forEach((d, m) -> dims.add(d));
        ctxMembers().forEach((d, m) -> {
            if (!dims.contains(d)) {
                dims.add(d);
            }
        });
        save.setDimensions(dims.toArray(new String[0]));
        save.setMeasures(new String[]{MEASURE});
        OlapDataWriter writer = new OlapCommand(connection, save).CreateWriter();
        for (List<String> point : points) {
            Map<String, String> at = new HashMap<>();
            for (int i = 0; i < free.size(); i++) {
                at.put(free.get(i), point.get(i));
            }
            // The right side is evaluated at this combination. Each v(...) inside it reads from
            // the preloaded sources, and a missing value counts as 0.
            Object v = value(((BinaryOperationExpr) expr).getRight(), params, new Cells(at, free, sources));
            List<String> cellDims = new ArrayList<>(dims.size());
            List<String> members = new ArrayList<>(dims.size());
            for (String d : dims) {
                // The member comes from the combination first, then the target, then the context.
                // A dimension with none of these is left out of the written cell.
                String m = at.containsKey(d) ? at.get(d) : target.containsKey(d) ? target.get(d) : ctxMembers().get(d);
                if (m != null) {
                    cellDims.add(d);
                    members.add(m);
                }
            }
            writer.write(cellDims.toArray(new String[0]), members.toArray(new String[0]), new String[]{MEASURE}, new Object[]{v});
        }
    }

    /** Source cells of one v(...): values by the members of the open dimensions. */
    private Map<List<String>, BigDecimal> read(Map<String, String> spec, List<String> free, Map<String, List<String>> scopeMembers) {
        SelectCommandInfo select = new SelectCommandInfo();
        // Rows are broken down by the open dimensions the spec does not fix. Each of these is
        // narrowed to the scope's members where the scope lists that dimension.
        List<String> rowDims = new ArrayList<>();
        for (String d : free) {
            if (!spec.containsKey(d)) {
                rowDims.add(d);
                if (scopeMembers.containsKey(d)) {
                    select.addFilter(d, scopeMembers.get(d).toArray(new String[0]));
                }
            }
        }
        select.setDimensions(rowDims);
        select.addMeasures(MEASURE);
        // Context members filter only the dimensions that are not open, and the spec's own members
        // override them.
        Map<String, String> fixed = new LinkedHashMap<>(ctxMembers());
        fixed.keySet().removeAll(free);
        fixed.putAll(spec);
        fixed.forEach((d, m) -> select.addFilter(d, m));
        Map<List<String>, BigDecimal> data = new LinkedHashMap<>();
        try (OlapDataReader reader = new OlapCommand(connection, select).ExecuteReader()) {
            while (reader.next()) {
                Object v = reader.getValue(0);
                // A row with no value is skipped, so it adds no combination.
                if (v == null) {
                    continue;
                }
                // The key holds one member per open dimension in free's order, taking the spec's
                // member where the spec fixes one, so it matches the keys Cells.get builds.
                // Example: free [Entity, Account], spec Account@A1 and a row with Entity E1 give
                // [E1, A1].
                List<String> key = new ArrayList<>();
                for (String d : free) {
                    key.add(spec.containsKey(d) ? spec.get(d) : reader.getMember(d));
                }
                // Rows that land on the same key are summed. With no open dimensions, every row
                // sums into the empty key.
                data.merge(key, new BigDecimal(v.toString()), BigDecimal::add);
            }
        }
        return data;
    }

    private Map<String, String> ctxMembers() {
        // Maps each dimension number to the second part of its pair, the member number. The map is
        // empty while the outline has no current context.
        Map<String, String> members = new LinkedHashMap<>();
        ComputingContext ctx = outline.getComputingContext();
        if (ctx != null) {
            for (Map.Entry<String, Pair<Long, String>> e : ctx.getScopeItems().entrySet()) {
                members.put(e.getKey(), e.getValue().p2);
            }
        }
        return members;
    }

    /** v('Dim@M,Dim2@M2'): the members the cell names. */
    private Map<String, String> cellSpec(Expression cell, Map<String, Object> params) {
        Map<String, String> spec = new LinkedHashMap<>();
        for (Object arg : ((FunctionExpr) cell).getParameters()) {
            // Each argument is evaluated and may hold several comma-separated Dim@Member parts. A
            // part is split at its first @ only, and a later part for the same dimension replaces
            // an earlier one. Example: v('Entity@E1, Account@A1') gives {Entity=E1, Account=A1}.
            for (String part : String.valueOf(value(arg, params, null)).split(",")) {
                String[] dm = part.trim().split("@", 2);
                if (dm.length != 2 || dm[0].isEmpty()) {
                    throw new IllegalArgumentException("a cell member must read Dimension@Member: " + part);
                }
                spec.put(dm[0].trim(), dm[1].trim());
            }
        }
        return spec;
    }

    private void collectCells(Object expr, Map<String, Object> params, java.util.function.Consumer<Map<String, String>> found) {
        // Reports every v(...) in the tree, including those in function arguments and in both IF
        // branches. The arguments of a v(...) are not walked.
        if (isCell(expr)) {
            found.accept(cellSpec((Expression) expr, params));
        } else if (expr instanceof BinaryOperationExpr) {
            collectCells(((BinaryOperationExpr) expr).getLeft(), params, found);
            collectCells(((BinaryOperationExpr) expr).getRight(), params, found);
        } else if (expr instanceof UnaryOperationExpr) {
            collectCells(((UnaryOperationExpr) expr).getOperand(), params, found);
        } else if (expr instanceof FunctionExpr) {
            ((FunctionExpr) expr).getParameters().forEach(p -> collectCells(p, params, found));
        }
    }

    /** The source values at one member combination of an equation. */
    private static final class Cells {
        /**
         * These are the members of the current combination, keyed by open dimension.
         */
        final Map<String, String> at;
        final List<String> free;
        /**
         * Preloaded values, keyed first by the v(...) member map and then by a member key in
         * free's order.
         */
        final Map<Map<String, String>, Map<List<String>, BigDecimal>> sources;

        Cells(Map<String, String> at, List<String> free, Map<Map<String, String>, Map<List<String>, BigDecimal>> sources) {
            this.at = at;
            this.free = free;
            this.sources = sources;
        }

        BigDecimal get(Map<String, String> spec) {
            // Builds the key the same way read does. A combination with no data gives null, which
            // num turns into 0.
            List<String> key = new ArrayList<>();
            for (String d : free) {
                key.add(spec.containsKey(d) ? spec.get(d) : at.get(d));
            }
            return sources.get(spec).get(key);
        }
    }

    /**
     * When cells is null, as outside an equation, each v(...) reads the cube directly.
     */
    private Object value(Object expr, Map<String, Object> params, Cells cells) {
        if (expr == null) {
            return null;
        }
        if (expr instanceof StringExpr) {
            return ((StringExpr) expr).getValue();
        }
        if (expr instanceof IntExpr) {
            // Whole numbers become BigDecimal, so all arithmetic runs in BigDecimal.
            return new BigDecimal(((IntExpr) expr).getValue());
        }
        if (expr instanceof DecimalExpr) {
            return ((DecimalExpr) expr).getValue();
        }
        if (expr instanceof NameExpr) {
            String name = ((NameExpr) expr).getName();
            // TRUE and FALSE, in any case, are read as Booleans before params are checked. A
            // parameter that holds null yields null.
            if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                return Boolean.valueOf(name);
            }
            if (!params.containsKey(name)) {
                throw new IllegalArgumentException("unknown name in script: " + name);
            }
            return params.get(name);
        }
        if (expr instanceof UnaryOperationExpr) {
            BigDecimal v = num(value(((UnaryOperationExpr) expr).getOperand(), params, cells));
            // Only NEGATIVE changes the value; any other unary operator passes the number through.
            return ((UnaryOperationExpr) expr).getOperationType() == OperationType.NEGATIVE ? v.negate() : v;
        }
        if (expr instanceof BinaryOperationExpr) {
            BinaryOperationExpr b = (BinaryOperationExpr) expr;
            // Both sides are evaluated before the operator is applied. Only IF skips an argument.
            return binary(b.getOperationType(), value(b.getLeft(), params, cells), value(b.getRight(), params, cells));
        }
        if (expr instanceof FunctionExpr) {
            return function((FunctionExpr) expr, params, cells);
        }
        throw new IllegalArgumentException("not supported in a script: " + expr);
    }

    private Object function(FunctionExpr f, Map<String, Object> params, Cells cells) {
        String name = f.getFuncionName().toUpperCase(Locale.ENGLISH);
        List<Object> args = f.getParameters();
        if ("V".equals(name)) {
            Map<String, String> spec = cellSpec(f, params);
            if (cells != null) {
                return cells.get(spec);
            }
            // Outside an equation the cell is read on its own. With no open dimensions all
            // matching rows sum into the empty key, and no data gives null.
            Map<List<String>, BigDecimal> one = read(spec, new ArrayList<>(), new HashMap<>());
            return one.get(new ArrayList<String>());
        }
        if ("IF".equals(name)) {
            Object c = value(args.get(0), params, cells);
            // A Boolean decides directly. Anything else is true only when its number is non-zero,
            // so null and empty text count as false.
            boolean yes = c instanceof Boolean ? (Boolean) c : num(c).signum() != 0;
            // Only the chosen branch is evaluated, and a missing else gives null. Example: IF(0,
            // 1) gives null.
            return value(args.size() > (yes ? 1 : 2) ? args.get(yes ? 1 : 2) : null, params, cells);
        }
        if (!Arrays.asList("ABS", "ROUND", "MAX", "MIN", "SUM").contains(name)) {
            // The name keeps its script case here because the helper search ignores case anyway.
            return builtin(f.getFuncionName(), args, params, cells);
        }
        List<BigDecimal> nums = new ArrayList<>();
        for (Object a : args) {
            nums.add(num(value(a, params, cells)));
        }
        switch (name) {
            case "ABS":
                return nums.get(0).abs();
            case "ROUND":
                // Rounds HALF_UP to the given number of places, 0 by default. ROUND(2.345, 2)
                // gives 2.35 and ROUND(2.5) gives 3.
                return nums.get(0).setScale(nums.size() > 1 ? nums.get(1).intValue() : 0, RoundingMode.HALF_UP);
            case "MAX":
                // MAX or MIN with no arguments gives 0.
                return nums.stream().reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
            case "MIN":
                return nums.stream().reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
            default:
                // Only SUM reaches here; it adds every argument and counts empty ones as 0.
                return nums.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    /**
     * A builtin function of the rule helpers: a public static method of that name taking the outline
     * and the argument values (and, where it asks, their count).
     */
    private Object builtin(String name, List<Object> args, Map<String, Object> params, Cells cells) {
        // All arguments are evaluated before any method is chosen.
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(args.get(i), params, cells);
        }
        for (String owner : BUILTIN_OWNERS) {
            try {
                for (Method m : Class.forName(owner).getMethods()) {
                    // getMethods lists only public methods. The name may match in any case, but
                    // the method must be static.
                    if (!m.getName().equalsIgnoreCase(name) || !Modifier.isStatic(m.getModifiers())) {
                        continue;
                    }
                    Class<?>[] types = m.getParameterTypes();
                    Object[] call = new Object[types.length];
                    boolean fits = true;
                    // Each parameter must take the outline, the Object[] of values or the int
                    // count, and any other type rules the method out. A method with no parameters
                    // therefore always fits.
                    for (int i = 0; i < types.length && fits; i++) {
                        if (types[i].isInstance(outline)) {
                            call[i] = outline;
                        } else if (types[i] == Object[].class) {
                            call[i] = values;
                        } else if (types[i] == int.class) {
                            call[i] = values.length;
                        } else {
                            fits = false;
                        }
                    }
                    if (fits) {
                        return m.invoke(null, call);
                    }
                }
            } catch (InvocationTargetException e) {
                // A runtime exception from the builtin passes through unchanged, while a checked
                // one is wrapped in an IllegalStateException.
                Throwable c = e.getCause();
                throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
            } catch (ReflectiveOperationException e) {
                // A reflection failure, including an owner class that cannot be loaded, ends the
                // call rather than moving on to the next owner.
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown function in script: " + name);
    }

    private static Object binary(int type, Object l, Object r) {
        switch (type) {
            case OperationType.PLUS:
                return num(l).add(num(r));
            case OperationType.MINUS:
                return num(l).subtract(num(r));
            case OperationType.MULTIPLY:
                return num(l).multiply(num(r));
            case OperationType.DIVIDE:
                // Division by zero gives 0. Any other quotient keeps 34 significant digits, so 1/3
                // gives 0. followed by 34 threes.
                return num(r).signum() == 0 ? BigDecimal.ZERO : num(l).divide(num(r), MathContext.DECIMAL128);
            case OperationType.POWER:
                // The power is computed in double, so it carries double precision, not BigDecimal
                // precision.
                return BigDecimal.valueOf(Math.pow(num(l).doubleValue(), num(r).doubleValue()));
            case OperationType.CONCAT:
                // A null side joins as empty text.
                return String.valueOf(l == null ? "" : l) + (r == null ? "" : r);
            default:
                // If either side is text, the two are compared as strings; otherwise as numbers,
                // with empty values as 0. The result is chosen by the operator's offset from EQ
                // among equal, not equal, less, less or equal, greater, and greater or equal.
                int c = l instanceof String || r instanceof String ? String.valueOf(l).compareTo(String.valueOf(r))
                        : num(l).compareTo(num(r));
                return Arrays.asList(c == 0, c != 0, c < 0, c <= 0, c > 0, c >= 0).get(type - OperationType.EQ);
        }
    }

    private static BigDecimal num(Object v) {
        // null and empty text count as 0, the same as an empty cell, and a Boolean counts as 1 or
        // 0. Anything else is parsed from its text, so non-numeric text throws
        // NumberFormatException.
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** Statements: split at ';' and line breaks outside quotes and brackets. */
    private static List<String> split(String script) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // depth counts open brackets, and quote holds the open quote character, 0 when there is
        // none. A separator splits the script only when neither is open, so a=1;IF(x;y) gives a=1
        // and IF(x;y).
        int depth = 0;
        char quote = 0;
        for (char c : (script == null ? "" : script).toCharArray()) {
            if (quote != 0) {
                // Inside quotes every character is kept, and only the same quote character closes
                // them.
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if ((c == ';' || c == '\n' || c == '\r') && depth == 0) {
                add(list, sb);
                // The separator itself is dropped.
                continue;
            }
            sb.append(c);
        }
        // The text after the last separator is a statement too.
        add(list, sb);
        return list;
    }

    private static void add(List<String> list, StringBuilder sb) {
        // A blank statement is dropped and a kept one is trimmed. The buffer is reset in both
        // cases.
        if (sb.toString().trim().length() > 0) {
            list.add(sb.toString().trim());
        }
        sb.setLength(0);
    }
}
