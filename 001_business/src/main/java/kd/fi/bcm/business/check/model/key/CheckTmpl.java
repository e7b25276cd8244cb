package kd.fi.bcm.business.check.model.key;

/**
 * A rule of a reconciliation template: its id, number and formula.
 */
public class CheckTmpl {

    /**
     * All fields are final and set once by the constructor.
     */
    private final long id;
    private final String number;
    private final String formula;

    public CheckTmpl(long id, String number, String formula) {
        this.id = id;
        this.number = number;
        this.formula = formula;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getFormula() {
        return formula;
    }
}
