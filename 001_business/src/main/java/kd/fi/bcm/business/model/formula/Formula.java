package kd.fi.bcm.business.model.formula;

import java.util.Map;

/**
 * A formula type as registered in the formula resource: its number and how its source data is
 * linked ("method" names the link call).
 */
public class Formula {

    private String number;
    private Map<String, String> linkMethod;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, String> getLinkMethod() {
        return linkMethod;
    }

    public void setLinkMethod(Map<String, String> linkMethod) {
        this.linkMethod = linkMethod;
    }
}
