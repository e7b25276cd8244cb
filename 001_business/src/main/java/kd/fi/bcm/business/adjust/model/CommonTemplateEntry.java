package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * One entry row of a common adjustment template: the row's values by column sign (dimension
 * members by dimension number, "groupnum", "description", "calculatecontent"), the side it posts
 * to, and either an entered amount or the formula(s) computing it. A balance line takes the
 * difference of its group.
 */
public class CommonTemplateEntry implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> rowData = new LinkedHashMap<>(16);
    private DrCRDirectEnum dc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS;
    private BigDecimal value;
    /**
     * Immutable default. The constructor replaces it rather than adding to it.
     */
    private List<String> floatFormulas = Collections.emptyList();
    private boolean balanceLine;

    /**
     * The row posting to the given side: a formula cell (several formulas separated by ";" float
     * the row into one line each), a balance mark, or an entered amount.
     */
    public CommonTemplateEntry(Map<String, Object> rowData, DrCRDirectEnum dc, Object amount, String formula, boolean balanceLine) {
        // Copied, so later changes to the caller's map don't reach the entry.
        this.rowData.putAll(rowData);
        this.dc = dc;
        this.balanceLine = balanceLine;
        // A formula takes precedence: any typed amount is then ignored and the value stays null.
        if (formula != null && !formula.trim().isEmpty()) {
            List<String> formulas = new ArrayList<>(2);
            // "A; ;B" gives ["A","B"]. A formula of only ";" leaves the list empty, so without a
            // balance mark isHasFormula is false.
            for (String f : formula.split(";")) {
                if (!f.trim().isEmpty()) {
                    formulas.add(f.trim());
                }
            }
            this.floatFormulas = formulas;
        } else if (amount != null && !amount.toString().trim().isEmpty()) {
            // Text that is not a number throws NumberFormatException. A row with neither formula
            // nor amount leaves value null.
            this.value = new BigDecimal(amount.toString().trim());
        }
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public DrCRDirectEnum getDc() {
        return dc;
    }

    public BigDecimal getValue() {
        return value;
    }

    public List<String> getFloatFormulas() {
        return floatFormulas;
    }

    public boolean isBalanceLine() {
        return balanceLine;
    }

    public boolean isHasFormula() {
        return balanceLine || !floatFormulas.isEmpty();
    }

    /** A copy with its own row values. */
    @Override
    public CommonTemplateEntry clone() {
        try {
            CommonTemplateEntry copy = (CommonTemplateEntry) super.clone();
            // Only the row values are copied; the formula list stays shared with the original.
            copy.rowData = new LinkedHashMap<>(rowData);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
