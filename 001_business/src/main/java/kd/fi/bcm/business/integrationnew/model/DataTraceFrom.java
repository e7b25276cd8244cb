package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.List;

/**
 * Where a cell value came from, as stored with the value: the source kind (f), the value (m), the
 * formula or trace (d) and its parts (df).
 */
public class DataTraceFrom implements Serializable {

    /**
     * Changing this makes traces serialized before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String f;
    private String m;
    private String d;
    /**
     * Null until set.
     */
    private List<DataTraceFromItem> df;

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}
