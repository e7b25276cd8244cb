/*
 * Extends the dimension numbers inherited from DimNumberRow with a debit number and a credit
 * number, both plain strings, to form one row of an IntrAdjEntry.
 */
package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.business.model.DimNumberRow;

public class IntrAdjRow extends DimNumberRow {

    private static final long serialVersionUID = 1L;

    private String creditNum;
    private String debitNum;

    public String getCreditNum() {
        return creditNum;
    }

    public void setCreditNum(String creditNum) {
        this.creditNum = creditNum;
    }

    public String getDebitNum() {
        return debitNum;
    }

    public void setDebitNum(String debitNum) {
        this.debitNum = debitNum;
    }
}
