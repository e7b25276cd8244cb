package kd.fi.bcm.business.invest.elimination.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One line of an investment elimination template (entry "entryentity" of bcm_invelimtemplate):
 * its account and dimension members, debit/credit side and the rule that computes its amount.
 */
public class InvElimTemplateEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private long entryId;
    private String ruleExpression;
    /** 0 debit, 1 credit */
    private int dc;
    private String acct;
    private long accountId;
    private long changeTypeId;
    private long auditTrailId;
    private long multiGaapId;
    private long dataSortId;
    private String description;
    private boolean balanceLine;
    private boolean section;
    private boolean fillInvestCompany;

    /**
     * The row must carry both the referenced account number and the raw id columns.
     */
    public static InvElimTemplateEntry load(DynamicObject row) {
        InvElimTemplateEntry e = new InvElimTemplateEntry();
        e.entryId = row.getLong("id");
        e.ruleExpression = row.getString("ruleexpression");
        // Stored as read, so codes other than 0 and 1 are kept and book to credit.
        e.dc = row.getInt("dc");
        e.acct = row.getString("account.number");
        // The "_id" columns give 0 when the member is not set.
        e.accountId = row.getLong("account_id");
        e.changeTypeId = row.getLong("changetype_id");
        e.auditTrailId = row.getLong("audittrail_id");
        e.multiGaapId = row.getLong("multigaap_id");
        e.dataSortId = row.getLong("datasort_id");
        e.description = row.getString("description");
        // The flags read false when their columns are unset.
        e.balanceLine = row.getBoolean("isbalance");
        e.section = row.getBoolean("issection");
        e.fillInvestCompany = row.getBoolean("isfillinvestcompany");
        return e;
    }

    public long getEntryId() {
        return entryId;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public int getDc() {
        return dc;
    }

    public String getAcct() {
        return acct;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public long getAuditTrailId() {
        return auditTrailId;
    }

    public long getMultiGaapId() {
        return multiGaapId;
    }

    public long getDataSortId() {
        return dataSortId;
    }

    public String getDescription() {
        return description;
    }

    /** the line that takes the group's debit/credit difference */
    public boolean isBalanceLine() {
        return balanceLine;
    }

    /** amounts accumulate over the periods from the first one */
    public boolean isSection() {
        return section;
    }

    /** the entry's entity is the holder (investing company) rather than the investee */
    public boolean isFillInvestCompany() {
        return fillInvestCompany;
    }
}
