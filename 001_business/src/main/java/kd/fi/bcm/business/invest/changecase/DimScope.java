package kd.fi.bcm.business.invest.changecase;

/**
 * A member of a case's dimension range with the scope it covers (its range code).
 */
public class DimScope {

    private long memId;
    /**
     * Range code handed to the member range query along with memId.
     */
    private int scope;

    public long getMemId() {
        return memId;
    }

    public void setMemId(long memId) {
        this.memId = memId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
