package kd.fi.bcm.business.convert.factor;

import java.util.HashMap;
import java.util.Map;

/**
 * A factor of a conversion formula: a cube cell given by the members it fixes; the members of the
 * other dimensions come from the row being converted. Its params are the members in the query's
 * column order.
 */
public class CvtFactor {

    private final String name;
    private final Map<String, String> members;
    /**
     * Empty until CvtFactorParser.parseParamsByFactor sets one entry per query column.
     */
    private String[] params = new String[0];

    public CvtFactor(String name, Map<String, String> members) {
        this.name = name;
        // A null map becomes an empty one, so getMembers never returns null.
        this.members = members == null ? new HashMap<>() : members;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }
}
