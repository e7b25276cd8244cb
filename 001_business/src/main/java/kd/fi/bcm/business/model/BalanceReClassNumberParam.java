package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    /**
     * Zero until set.
     */
    private int acctReClass;
    private Map<String, List<String>> comassist;
    /**
     * Linked sets keep insertion order and drop repeats, so toString lists each item once, in the
     * order first added.
     */
    private final Set<String> fetchTypes = new LinkedHashSet<>(4);
    private final Set<String> groupBys = new LinkedHashSet<>(8);
    /**
     * Adding an account again replaces its assist map but keeps its first position.
     */
    private final Map<String, Map<String, String>> accountAssgrp = new LinkedHashMap<>(16);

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

    /**
     * The map given is stored itself, so later changes by the caller show in this param.
     */
    public void setComassist(Map<String, List<String>> comassist) {
        this.comassist = comassist;
    }

    /** An amount column to fetch (debit, credit, ending balance ...). */
    public void addFetchType(String fetchType) {
        fetchTypes.add(fetchType);
    }

    /** An assist item to group balances by. */
    public void addGroupBy(String assist) {
        groupBys.add(assist);
    }

    /** An account to query, with the assist items it is grouped by. */
    public void addAccountAssgrp(String account, Map<String, String> assgrp) {
        accountAssgrp.put(account, assgrp);
    }

    @Override
    public String toString() {
        // Fields are joined by "|". Unset ones print "null", and only the account keys of
        // accountAssgrp appear. This is the text GlServiceHelper puts in its message.
        return orgNumber + "|" + orgViewNumber + "|" + bookTypeNumber + "|" + accountTableNumber + "|" + periodNumber
                + "|" + currencyNumber + "|" + acctReClass + "|" + comassist + "|" + fetchTypes + "|" + groupBys + "|" + accountAssgrp.keySet();
    }
}
