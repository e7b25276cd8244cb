package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * A part of a traced formula: its order (s), text (d) and value (v).
 */
public class DataTraceFromItem implements Serializable {

    /**
     * Changing this makes items serialized before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An int, so an order that was never set reads as 0.
     */
    private int s;
    private String d;
    private String v;

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }
}
