/*
 * A serializable carrier of one ratio change driven by a rule, read by InvRelationScaleHelper. It
 * holds ids for model, scenario, year and period, member numbers for the node, holder and
 * investee, a relation type code and the map of ratios.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class InvRelationScaleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * "1" selects dynamic change-type rows; any other value, null included, selects static
     * relations.
     */
    private String categorized;
    /**
     * FinPOWN is read for static rows and FinBegPOWN, FinEndPOWN and FinMovPOWN for dynamic rows;
     * other keys are ignored, and a missing key leaves the stored ratio unchanged.
     */
    private Map<String,BigDecimal> confirmScaleMap;
    private String investCompany;
    private Long model;
    /**
     * The entity member number, resolved to its base tree node id when used.
     */
    private String orgUnit;
    private Long period;
    /**
     * For static rows this is a preset code or a stored type value; for dynamic rows it is a
     * change type number.
     */
    private String relationType;
    private Long scenario;
    /**
     * An InternalCompany member number; on delete, null means any shareholder, just as a null
     * investCompany means any investee.
     */
    private String shareholder;
    private Long year;

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public void setConfirmScaleMap(Map<String,BigDecimal> confirmScaleMap) {
        this.confirmScaleMap = confirmScaleMap;
    }

    public void setInvestCompany(String investCompany) {
        this.investCompany = investCompany;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public void setScenario(Long scenario) {
        this.scenario = scenario;
    }

    public void setShareholder(String shareholder) {
        this.shareholder = shareholder;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public String getCategorized() {
        return categorized;
    }

    public Map<String, BigDecimal> getConfirmScaleMap() {
        return confirmScaleMap;
    }

    public String getInvestCompany() {
        return investCompany;
    }

    public Long getModel() {
        return model;
    }

    public String getOrgUnit() {
        return orgUnit;
    }

    public Long getPeriod() {
        return period;
    }

    public String getRelationType() {
        return relationType;
    }

    public Long getScenario() {
        return scenario;
    }

    public String getShareholder() {
        return shareholder;
    }

    public Long getYear() {
        return year;
    }
}
