package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Query of general ledger balances by numbers: org, org view, book type, account table, period,
 * currency, account reclass level and assist items.
 */
public class BalanceReClassNumberParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgNumber;
    private String orgViewNumber;
    private String bookTypeNumber;
    private String accountTableNumber;
    private String periodNumber;
    private String currencyNumber;
    private int acctReClass;
    private Map<String, List<String>> comassist;

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public void setAcctReClass(int acctReClass) {
        this.acctReClass = acctReClass;
    }

    public void setComassist(Map<String, List<String>> comassist) {
        this.comassist = comassist;
    }

    @Override
    public String toString() {
        return orgNumber + "|" + orgViewNumber + "|" + bookTypeNumber + "|" + accountTableNumber + "|" + periodNumber
                + "|" + currencyNumber + "|" + acctReClass + "|" + comassist;
    }
}
