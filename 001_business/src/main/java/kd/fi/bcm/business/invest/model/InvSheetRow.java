/*
 * Extends the dimension-number row with a description and two rule expression numbers, all plain
 * mutable properties with no checks.
 */
package kd.fi.bcm.business.invest.model;

import kd.fi.bcm.business.model.DimNumberRow;

public class InvSheetRow extends DimNumberRow {

    private static final long serialVersionUID = 1L;

    /**
     * The spelling descriction is part of the getter and setter names, so renaming the field also
     * changes this class's property names.
     */
    private String descriction;
    private String ruleExprDeptNumber;
    private String ruleExprNumber;

    public String getDescriction() {
        return descriction;
    }

    public void setDescriction(String descriction) {
        this.descriction = descriction;
    }

    public String getRuleExprDeptNumber() {
        return ruleExprDeptNumber;
    }

    public void setRuleExprDeptNumber(String ruleExprDeptNumber) {
        this.ruleExprDeptNumber = ruleExprDeptNumber;
    }

    public String getRuleExprNumber() {
        return ruleExprNumber;
    }

    public void setRuleExprNumber(String ruleExprNumber) {
        this.ruleExprNumber = ruleExprNumber;
    }
}
