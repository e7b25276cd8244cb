package kd.fi.bcm.business.convert.factor;

/**
 * A conversion formula: the target cell and the expression its value is computed by (none to
 * clear the cell).
 */
public class CvtEquation {

    private final CvtFactor leftEquation;
    private final CvtFactorExpress rightEquation;

    /**
     * Neither side is copied or checked. A null right side means the target cell is cleared rather
     * than computed.
     */
    public CvtEquation(CvtFactor leftEquation, CvtFactorExpress rightEquation) {
        this.leftEquation = leftEquation;
        this.rightEquation = rightEquation;
    }

    public CvtFactor getLeftEquation() {
        return leftEquation;
    }

    public CvtFactorExpress getRightEquation() {
        return rightEquation;
    }
}
