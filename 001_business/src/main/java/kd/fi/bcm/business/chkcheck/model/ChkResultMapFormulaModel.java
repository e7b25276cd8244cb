package kd.fi.bcm.business.chkcheck.model;

import java.util.LinkedHashMap;
import java.util.List;

import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * A check formula laid out for its result: the expression with each sub-formula replaced by a
 * key, and the value of each key taken from the stored result ("key=value" items separated by
 * ";"); a key without a value failed.
 */
public class ChkResultMapFormulaModel extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private final String formulaExpression;

    public ChkResultMapFormulaModel(String formula, String result) {
        String expression = formula;
        try {
            Pair<String, List<IFormula>> parsed = new ExpressParser().parse(formula, new EncoderService());
            expression = parsed.p1;
            // The keys are the sub-formula UUIDs in parse order. Each starts empty, meaning
            // failed, until the result gives it a value.
            parsed.p2.forEach(f -> put(f.getUUID(), ""));
        } catch (Exception e) {
            // A formula that cannot be parsed becomes a single key, the whole formula text, and
            // the expression stays that text.
            put(formula, "");
        }
        this.formulaExpression = expression;
        if (result != null) {
            for (String item : result.split(";")) {
                int eq = item.indexOf('=');
                // Only items naming an existing key are kept. The value is everything after the
                // first "=", so "k=a=b" gives "a=b".
                if (eq > 0 && containsKey(item.substring(0, eq).trim())) {
                    put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
                }
            }
        }
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }
}
