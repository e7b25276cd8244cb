package kd.fi.bcm.business.formula.model.fidm;

import java.util.List;
import java.util.Map;

/**
 * VS_DM_EX(model, extended model, dimension members, measures, group by, order by, asc, top): the
 * detail rows of a disclosure model's extended data.
 */
public class VSDmExFormula extends FidmExtCommonFormula {

    public void fillMResult(Map<String, List<Map<String, Object>>> result) {
        // Takes this formula's rows by getKey; with no entry, the value becomes null.
        setValue(result.get(getKey()));
    }
}
