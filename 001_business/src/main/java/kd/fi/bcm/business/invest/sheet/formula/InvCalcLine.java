/*
 * Mutable holder of one calculation line's inputs and results. It carries the template entry and
 * holding relation it applies, the holder and investee ids and numbers, the computed value and
 * status, and flags set while formulas are parsed and walked. Most fields are public and read or
 * written directly; the rest go through getters and setters.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.common.Pair;

/**
 * One calculation line: a template entry applied to one holding relation.
 */
public class InvCalcLine {

    public long entryId;
    public RelaModel relaModel;
    public Pair<String, String> relaType;
    public String ruleExpr;
    public InvElimTemplateEntry entry;
    public boolean isCvtAlone;
    public long holderId;
    public long investId;
    public String holder;
    public String invest;
    public int seq;
    public ExpressStatus status;
    public BigDecimal value;
    public String debugFormula;
    public boolean notFoundCurr;
    /** period reached by the period trend for V and ESP, empty when not walking back */
    public String lastPeriod4V;
    /**
     * The ESP counterpart of lastPeriod4V.
     */
    public String laspPeriod4Esp;
    /**
     * hasInvParseErr, forceWalkPass and hasRelativeCell start false and change only through their
     * setters.
     */
    private boolean hasInvParseErr;
    /**
     * Starts true, so a line counts as converted until some step sets it false.
     */
    private boolean cvtSuccess = true;
    private String errorMsg;
    private boolean forceWalkPass;
    /**
     * Set to true by AreaFormulaHandler when a formula of the line holds a cell area.
     */
    private boolean hasRelativeCell;

    public InvElimTemplateEntry getEntry() {
        return entry;
    }

    public RelaModel getRelaModel() {
        return relaModel;
    }

    public String getHolder() {
        return holder;
    }

    public String getInvest() {
        return invest;
    }

    public long getInvestId() {
        return investId;
    }

    public boolean isHasInvParseErr() {
        return hasInvParseErr;
    }

    public void setHasInvParseErr(boolean hasInvParseErr) {
        this.hasInvParseErr = hasInvParseErr;
    }

    public boolean isCvtSuccess() {
        return cvtSuccess;
    }

    public void setCvtSuccess(boolean cvtSuccess) {
        this.cvtSuccess = cvtSuccess;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isForceWalkPass() {
        return forceWalkPass;
    }

    public void setForceWalkPass(boolean forceWalkPass) {
        this.forceWalkPass = forceWalkPass;
    }

    public boolean isHasRelativeCell() {
        return hasRelativeCell;
    }

    public void setHasRelativeCell(boolean hasRelativeCell) {
        this.hasRelativeCell = hasRelativeCell;
    }
}
