package kd.fi.bcm.business.convert.query;

/**
 * The base conversion formula of a model (scenario 0) or scenario: here, the audit trail member
 * converted data is written to.
 */
public class BaseConvertFormula {

    private final String convertAudittrial;

    /**
     * Null when no base conversion formula exists for the model and scenario.
     */
    public BaseConvertFormula(String convertAudittrial) {
        this.convertAudittrial = convertAudittrial;
    }

    public String getConvertAudittrial() {
        return convertAudittrial;
    }
}
