package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.VFormula;

/**
 * V_DM_EX(model, extended model, dimension members, measures, group by, order by, asc, top): the
 * sum of the measures over the detail rows of a disclosure model's extended data.
 */
public class VDmExFormula extends VSDmExFormula {

    public static String[] splitDimAndMemb(String param) {
        // The same split as V: at the first dot only.
        return VFormula.splitDimAndMemb(param);
    }
}
