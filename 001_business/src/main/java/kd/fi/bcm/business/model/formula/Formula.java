package kd.fi.bcm.business.model.formula;

import java.util.Map;

/**
 * A formula type as registered in the formula resource: its number and how its source data is
 * linked ("method" names the link call).
 */
public class Formula {

    private String number;
    private Map<String, String> linkMethod;
    /**
     * False until setBatch is called.
     */
    private boolean batch;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Whether cells of the formula can be fetched in one batch. */
    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    /**
     * Returns the map this formula holds, so changes made to it show in this formula.
     */
    public Map<String, String> getLinkMethod() {
        return linkMethod;
    }

    public void setLinkMethod(Map<String, String> linkMethod) {
        this.linkMethod = linkMethod;
    }
}
