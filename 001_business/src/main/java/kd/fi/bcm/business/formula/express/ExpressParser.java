/*
 * Scans an expression left to right, copying quoted text as is. Each registered function call
 * becomes a formula object and each bare cell name a REF formula, with the formula's code written
 * in its place. Arguments are rewritten recursively through toParam into the same shared list, so
 * inner formulas are added before their parent. Helper scanners find closing quotes and brackets
 * and split top-level arguments.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.model.AbstractFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;

/**
 * Takes every call of a registered formula out of an expression: each call becomes a formula
 * object known by a code from the encoder, and the expression is rewritten with the codes in place
 * of the calls. Formulas nested in a parameter come before the formula that uses them. A bare cell
 * name (e.g. B12) becomes a REF formula of that cell.
 */
public class ExpressParser {

    private static final String REF = "REF";

    /**
     * One to three letters, then a number with no leading zero: B12 and AB3 match, B0 and B012 do
     * not.
     */
    private static final Pattern CELL = Pattern.compile("[A-Za-z]{1,3}[1-9][0-9]*");

    public Pair<String, List<IFormula>> parse(String express, EncoderService coder) throws Exception {
        List<IFormula> formulas = new ArrayList<>();
        // A null expression is treated as empty, giving empty text and no formulas.
        String rewritten = rewrite(express == null ? "" : express, coder, formulas, null);
        return Pair.onePair(rewritten, formulas);
    }

    /**
     * single is non-null only when called from toParam. It receives the formula when the whole
     * text is one call or one cell name.
     */
    private String rewrite(String text, EncoderService coder, List<IFormula> formulas, Object[] single) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"') {
                // Quoted text is copied whole, so names inside strings never become calls or
                // cells.
                int end = closeQuote(text, i);
                out.append(text, i, end + 1);
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                // Names may contain letters, digits, underscores and dots, so a dotted name is
                // read as one name.
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                String name = text.substring(start, i);
                int open = i;
                while (open < text.length() && text.charAt(open) == ' ') {
                    open++;
                }
                // Only registered names count as calls; spaces before the bracket are allowed. Any
                // other name is copied as text, and the scan goes on inside its brackets, so
                // registered calls nested there are still found.
                if (open < text.length() && text.charAt(open) == '(' && FormulaConfig.getInstance().isFormula(name)) {
                    int close = closeBracket(text, open);
                    AbstractFormula f = FormulaConfig.getInstance().newFormula(name);
                    ParamList params = new ParamList();
                    // Every argument is converted before this formula is added, which is why
                    // nested formulas come before their parent in the list.
                    for (String arg : splitArgs(text.substring(open + 1, close))) {
                        params.add(new ParamItem(toParam(arg, coder, formulas)));
                    }
                    // The encoder's code becomes the formula's UUID, and the UUID replaces the
                    // call in the text.
                    f.init(FormulaConfig.getInstance().getName(name), coder.encode(name), params);
                    formulas.add(f);
                    out.append(f.getUUID());
                    // The call is the whole text only when it starts at 0 and its bracket is the
                    // last character: "V(x)" counts, "V(x)+1" does not.
                    if (single != null && start == 0 && close == text.length() - 1) {
                        single[0] = f;
                    }
                    i = close + 1;
                } else if (CELL.matcher(name).matches()) {
                    // a cell of the book (e.g. B12) is read through REF, so its expression is computed first
                    AbstractFormula ref = FormulaConfig.getInstance().newFormula(REF);
                    ParamList params = new ParamList();
                    params.add(new ParamItem(name));
                    ref.init(FormulaConfig.getInstance().getName(REF), coder.encode(REF), params);
                    formulas.add(ref);
                    out.append(ref.getUUID());
                    // A cell name is the whole text only when nothing follows it, e.g. "B12".
                    if (single != null && start == 0 && i == text.length()) {
                        single[0] = ref;
                    }
                } else {
                    out.append(name);
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** A parameter that is exactly one nested formula is that formula; any other one is parsed. */
    private Object toParam(String arg, EncoderService coder, List<IFormula> formulas) {
        String trimmed = arg.trim();
        Object[] single = new Object[1];
        // The argument is rewritten even when it is not a single formula, so formulas inside it
        // are still collected.
        String rewritten = rewrite(trimmed, coder, formulas, single);
        if (single[0] != null) {
            return single[0];
        }
        // An empty argument, as in F(a,,b), stays an empty string.
        if (trimmed.isEmpty()) {
            return "";
        }
        try {
            // Otherwise the rewritten text is parsed as a spreadsheet expression; text the helper
            // cannot parse is kept as the rewritten string.
            return ExcelFormulaPaserHelper.parse(rewritten);
        } catch (Exception e) {
            return rewritten;
        }
    }

    private static int closeQuote(String text, int open) {
        int i = open + 1;
        while (i < text.length()) {
            if (text.charAt(i) == '"') {
                // A doubled quote inside quotes is an escaped quote, so "a""b" is one string
                // ending at its last quote.
                if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    i += 2;
                    continue;
                }
                return i;
            }
            i++;
        }
        throw new IllegalArgumentException("unclosed text in " + text);
    }

    private static int closeBracket(String text, int open) {
        // Depth becomes 1 at the opening bracket, and the match is the bracket that brings it back
        // to 0. Brackets inside quotes are skipped.
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                i = closeQuote(text, i);
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unclosed bracket in " + text);
    }

    private static List<String> splitArgs(String args) {
        List<String> list = new ArrayList<>();
        // A blank argument list gives no parameters, so F() has none while F(,) has two empty
        // ones.
        if (args.trim().isEmpty()) {
            return list;
        }
        int depth = 0, start = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '"') {
                i = closeQuote(args, i);
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                list.add(args.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last comma is always the final argument.
        list.add(args.substring(start));
        return list;
    }
}
