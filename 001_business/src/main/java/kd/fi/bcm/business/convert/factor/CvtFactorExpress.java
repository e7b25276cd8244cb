package kd.fi.bcm.business.convert.factor;

import java.util.Map;

/**
 * The right side of a conversion formula: the expression text and its factors by name.
 */
public class CvtFactorExpress {

    private final String formula;
    private final Map<String, CvtFactor> factors;

    public CvtFactorExpress(String formula, Map<String, CvtFactor> factors) {
        this.formula = formula;
        // Factors are keyed by the names the formula text uses. The map is kept as passed.
        this.factors = factors;
    }

    public String getFormula() {
        return formula;
    }

    public Map<String, CvtFactor> getFactors() {
        return factors;
    }
}
