package kd.fi.bcm.business.bizstatus.model;

/**
 * A status a cell combination has: the status kind.
 */
public class StatusResult {

    /**
     * Only the kind is kept; the cell is its map key.
     */
    private final int statusCode;

    public StatusResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
