package kd.fi.bcm.business.formula.model.inv;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Inv(investee company, account, change type, currency, date type, start, end): the sum of the
 * investment change amounts in a date range.
 */
public class InvFormula extends AbstractFormula {

    private Date startDate;
    private Date endDate;
    private String currency;
    /**
     * Starts at zero, so a formula that gets no amounts fills back 0 rather than null.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    public String getInvesteeCompany() {
        return getParam(0);
    }

    public String getCurrency() {
        // Read lazily from the fourth parameter unless setCurrency ran first. A set value always
        // wins.
        if (currency == null) {
            currency = getParam(3);
        }
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void add(BigDecimal amount) {
        // Null amounts are skipped rather than treated as an error.
        if (amount != null) {
            sum = sum.add(amount);
        }
    }

    public void fillBack() {
        setValue(sum);
    }

    /** Investee company, account and change type, each followed by '#', e.g. "C01#1511#ADD#". */
    @Override
    public String getKey() {
        // Currency, date type and the date range are not part of the key.
        return getInvesteeCompany() + '#' + getParam(1) + '#' + getParam(2) + '#';
    }
}
