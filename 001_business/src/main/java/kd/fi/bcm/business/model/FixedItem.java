/*
 * Holds a fixed point of model, scenario, year and period, with an optional org, and can only be
 * created through the two newOne factories. orgList is the only field that can change after
 * construction. The id and number getters read through to the SimpleItem parts. The org getters
 * return null when no org was given, while the others throw NullPointerException if their part was
 * passed as null. getInfo builds a message prefix from the parts' numbers through
 * SimpleItem.toString.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.List;

/**
 * The fixed point of a job: model, scenario, year, period and, when given, an org.
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    private final SimpleItem org;
    /**
     * Not set by any factory, so it is null until setOrgList stores the list it is given.
     */
    private List<SimpleItem> orgList;

    /**
     * Private, so every instance comes from newOne.
     */
    private FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
        this.org = org;
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        // The four-argument factory leaves org null, which makes getOrgId, getEntityId and
        // getEntityNum return null.
        return new FixedItem(model, scenario, fy, period, null);
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        return new FixedItem(model, scenario, fy, period, org);
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public Long getModelId() {
        return model.getId();
    }

    public String getModelNum() {
        return model.getNumber();
    }

    public Long getScenarioId() {
        return scenario.getId();
    }

    public String getScenarioNum() {
        return scenario.getNumber();
    }

    public Long getFyId() {
        return fy.getId();
    }

    public Long getPeriodId() {
        return period.getId();
    }

    public String getPeriodNum() {
        return period.getNumber();
    }

    public Long getOrgId() {
        return org == null ? null : org.getId();
    }

    public String getFyNum() {
        return fy.getNumber();
    }

    public String getEntityNum() {
        return org == null ? null : org.getNumber();
    }

    /** The orgs a job on this point runs for. */
    public List<SimpleItem> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<SimpleItem> orgList) {
        this.orgList = orgList;
    }

    /**
     * Same value as getOrgId.
     */
    public Long getEntityId() {
        return getOrgId();
    }

    /** The numbers of the fixed point, for messages. */
    public String getInfo() {
        // With model "M", scenario "S", year "FY", period "P" and no org the result is "M|S|FY|P:
        // ", and with org "O" it is "M|S|FY|P|O: ". A null part prints as "null".
        return model + "|" + scenario + "|" + fy + "|" + period + (org == null ? "" : "|" + org) + ": ";
    }
}
