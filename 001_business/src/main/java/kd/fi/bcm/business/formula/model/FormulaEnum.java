package kd.fi.bcm.business.formula.model;

/**
 * Formula functions the intercompany and investment code looks for, by function name.
 */
public enum FormulaEnum {
    /**
     * Each code is spelled as its constant, case included.
     */
    Inv("Inv"),
    Esp("Esp"),
    Bn("Bn"),
    Gev("Gev"),
    Lyv("Lyv"),
    Dvb("Dvb"),
    Pn("Pn"),
    Mf("Mf");

    private final String code;

    FormulaEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
