/*
 * Holds the mutable state of one calculation line. Setters fill in the organization, the template
 * entry and template, the spread, the organization's tree node and the rule expression; later
 * steps record the expression status, the computed value and a debug formula. clone gives a
 * shallow copy, so a caller can take one line per formula while every copy keeps the same entry,
 * template, spread and tree node objects.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * One calculation line: a template entry applied to one organization, with its formula, the
 * calculation state and the value found.
 */
public class CalcLine implements Cloneable {

    /**
     * Nothing in this class ties orgId to unitOrgTreeNode; the caller must set them to the same
     * organization.
     */
    private Long orgId;
    private CommonTemplateEntry entry;
    private CommonAdjustTemplateModel tmp;
    private SpreadManager spreadManager;
    private IDNumberTreeNode unitOrgTreeNode;
    /**
     * Set by the caller; this class never derives it from the entry's formulas.
     */
    private String ruleExpr;
    private ExpressStatus status;
    /**
     * Null until a result is set, and a clone keeps its source's value until the clone's own value
     * is overwritten.
     */
    private BigDecimal value;
    private String debugFormula;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public CommonTemplateEntry getEntry() {
        return entry;
    }

    public void setEntry(CommonTemplateEntry entry) {
        this.entry = entry;
    }

    public CommonAdjustTemplateModel getTmp() {
        return tmp;
    }

    public void setTmp(CommonAdjustTemplateModel tmp) {
        this.tmp = tmp;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public IDNumberTreeNode getUnitOrgTreeNode() {
        return unitOrgTreeNode;
    }

    public void setUnitOrgTreeNode(IDNumberTreeNode unitOrgTreeNode) {
        this.unitOrgTreeNode = unitOrgTreeNode;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public void setStatus(ExpressStatus status) {
        this.status = status;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setDebugFormula(String debugFormula) {
        this.debugFormula = debugFormula;
    }

    /** A copy sharing the entry and template, for one more formula of the same entry. */
    @Override
    public CalcLine clone() {
        try {
            // Object.clone copies the fields one by one, so the reference fields still point at
            // the same objects, and a change made through one copy's shared entry shows in all of
            // them.
            return (CalcLine) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable; wrapping it spares callers
            // the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
