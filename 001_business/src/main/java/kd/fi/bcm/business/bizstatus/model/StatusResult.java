package kd.fi.bcm.business.bizstatus.model;

import java.util.Map;

/**
 * A status a cell combination has: the status kind and the combination.
 */
public class StatusResult {

    private final int statusCode;
    private final Map<String, String> comb;

    public StatusResult(int statusCode, Map<String, String> comb) {
        this.statusCode = statusCode;
        this.comb = comb;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getComb() {
        return comb;
    }
}
