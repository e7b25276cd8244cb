package kd.fi.bcm.business.invest.extdim.model;

import kd.fi.bcm.business.extdata.sql.EDColumn;

/**
 * A save of investment extended data (bcm_extenddata_inv): the model and extended model, the
 * scenario, year and period, the invested organization (investOrg), its holder (sharehold), the
 * relation or change type with its category, and the field columns to write, one stored row
 * each; a column with an id updates that row.
 */
public class InvEDSaveComInfo {

    private final String modelNum;
    private final String datamodel;
    private final String scenario;
    private final String year;
    private final String period;
    private final String investOrg;
    private final String sharehold;
    private final String relationType;
    private final String categorized;
    /**
     * Never null: empty by default and setCols turns null into an empty array, so loops over
     * getCols need no null check.
     */
    private EDColumn[] cols = new EDColumn[0];

    /**
     * Every field but the columns is final, so one instance always describes the same model,
     * period and relation.
     */
    public InvEDSaveComInfo(String modelNum, String datamodel, String scenario, String year, String period,
            String investOrg, String sharehold, String relationType, String categorized) {
        this.modelNum = modelNum;
        this.datamodel = datamodel;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.investOrg = investOrg;
        this.sharehold = sharehold;
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getModelNum() {
        return modelNum;
    }

    public String getDatamodel() {
        return datamodel;
    }

    public String getScenario() {
        return scenario;
    }

    public String getYear() {
        return year;
    }

    public String getPeriod() {
        return period;
    }

    public String getInvestOrg() {
        return investOrg;
    }

    public String getSharehold() {
        return sharehold;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public EDColumn[] getCols() {
        return cols;
    }

    /**
     * The array is kept as given, not copied; later changes to it by the caller show here.
     */
    public void setCols(EDColumn[] cols) {
        this.cols = cols == null ? new EDColumn[0] : cols;
    }
}
