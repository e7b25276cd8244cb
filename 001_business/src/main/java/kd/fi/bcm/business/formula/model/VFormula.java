package kd.fi.bcm.business.formula.model;

/**
 * V("dim.member", ...): a cube value addressed by dimension members.
 */
public class VFormula extends AbstractFormula {

    /** "A.R3011" gives {"A", "R3011"}; text without a dot gives one item. */
    public static String[] splitDimAndMemb(String param) {
        int index = param.indexOf('.');
        return index < 0 ? new String[]{param} : new String[]{param.substring(0, index), param.substring(index + 1)};
    }
}
