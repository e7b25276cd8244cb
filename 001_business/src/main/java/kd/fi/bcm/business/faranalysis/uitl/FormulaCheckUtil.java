package kd.fi.bcm.business.faranalysis.uitl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.common.Pair;

/**
 * Checks of dataset formulas such as V_DM("model", "A.x,B.y") or V_DM_EX("model", "ext", "A.x").
 */
public class FormulaCheckUtil {

    private static final String V_DM_EX = "V_DM_EX";

    /** Splits a formula call into its parameters (quotes removed), adding them to parts. */
    public static void getParamIndexExp(String expression, List<String> parts) {
        // Arguments run from the first '(' to the last ')'; any text after the last ')' is
        // dropped.
        int open = expression.indexOf('(');
        int close = expression.lastIndexOf(')');
        if (open < 0 || close < open) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式%s格式不正确。", "FormulaCheckUtil_0", "fi-bcm-business"), expression));
        }
        String args = expression.substring(open + 1, close);
        StringBuilder cur = new StringBuilder();
        // Commas inside double quotes do not split, and the quote marks are dropped: V_DM("m",
        // "A.x,B.y") gives [m, A.x,B.y].
        boolean quoted = false;
        for (char c : args.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                parts.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last argument is always added, so "f()" yields one empty string, not an empty list.
        parts.add(cur.toString().trim());
    }

    /** Index of the model parameter and of the dimension-member parameter. */
    public static Pair<Integer, Integer> getParamIndex(String expression) {
        // V_DM_EX takes an extra parameter before the members, so the members sit at index 2
        // instead of 1.
        return expression.trim().toUpperCase(Locale.ENGLISH).startsWith(V_DM_EX) ? Pair.onePair(0, 2) : Pair.onePair(0, 1);
    }

    /**
     * Fails when a dimension is given twice in a dimension combination ("A.x,B.y") or in the
     * dimension-member parameter of a formula call.
     */
    public static void checkDimRepeatExpression(String expression, List<String> ignoreDims) {
        String dims = expression;
        if (expression.indexOf('(') >= 0) {
            List<String> parts = new ArrayList<>();
            getParamIndexExp(expression, parts);
            int index = getParamIndex(expression).p2;
            // With too few arguments there is no member list to check, so the call passes.
            if (index >= parts.size()) {
                return;
            }
            dims = parts.get(index);
        }
        Set<String> seen = new HashSet<>();
        for (String item : dims.split(",")) {
            String dim = VFormula.splitDimAndMemb(item.trim())[0].toUpperCase(Locale.ENGLISH);
            // Empty items and ignored dimensions are skipped; ignoreDims must hold upper-case
            // names to match.
            if (dim.isEmpty() || ignoreDims != null && ignoreDims.contains(dim)) {
                continue;
            }
            if (!seen.add(dim)) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度%s重复。", "FormulaCheckUtil_1", "fi-bcm-business"), dim));
            }
        }
    }
}
