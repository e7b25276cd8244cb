/*
 * Serializable holder of a dimension's number and unique code, the two values IDimension exposes;
 * both are set through the constructor or the setters, with no checks.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

public class Dimension implements IDimension, Serializable {

    private String number;
    private String uqCode;

    public Dimension() {
    }

    public Dimension(String number, String uqCode) {
        this.number = number;
        this.uqCode = uqCode;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getUqCode() {
        return uqCode;
    }

    public void setUqCode(String uqCode) {
        this.uqCode = uqCode;
    }
}
