/*
 * Carries one elimination entry waiting to be built. It holds the setting it came from, the seller
 * and buyer orgs, the report row id, a member number for each dimension, and a list of lines; each
 * line holds its setting line plus debit and credit amounts. Only the setting is fixed in the
 * constructor. Every other field starts null and is filled through setters, so readers must allow
 * for null in anything not yet set.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * An elimination entry to create from one row of an inner-trade report and one setting: the
 * seller and buyer, the row's members and the lines with their amounts.
 */
public class AdjustReportData implements Serializable {

    /**
     * A fixed version id keeps serialized objects readable after fields are added; fields missing
     * from the stream come back as their default values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only final field; it ties this entry to its setting for the life of the object.
     */
    private final AdjustTmplSetting tmplSetting;
    /**
     * Seller and buyer are each held as an id and a number, and each of the four is set by its own
     * call.
     */
    private Long salerOrgId;
    private String salerOrgNumber;
    private Long buyerOrgId;
    private String buyerOrgNumber;
    private String adjname;
    private Long reportRowId;
    /**
     * The members from account to changetype are stored only as number strings, whereas the
     * setting lines hold both an id and a number.
     */
    private String account;
    private String audittrail;
    private String dim1;
    private String dim2;
    private String dim3;
    private String dim4;
    private String dim5;
    private String dim6;
    private String datasort;
    private String multigaap;
    private String changetype;
    /**
     * Null until setEntries is called.
     */
    private List<Entry> entries;

    public AdjustReportData(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public AdjustTmplSetting getTmplSetting() {
        return tmplSetting;
    }

    public Long getSalerOrgId() {
        return salerOrgId;
    }

    public void setSalerOrgId(Long salerOrgId) {
        this.salerOrgId = salerOrgId;
    }

    public String getSalerOrgNumber() {
        return salerOrgNumber;
    }

    public void setSalerOrgNumber(String salerOrgNumber) {
        this.salerOrgNumber = salerOrgNumber;
    }

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgNumber() {
        return buyerOrgNumber;
    }

    public void setBuyerOrgNumber(String buyerOrgNumber) {
        this.buyerOrgNumber = buyerOrgNumber;
    }

    public String getAdjname() {
        return adjname;
    }

    public void setAdjname(String adjname) {
        this.adjname = adjname;
    }

    public Long getReportRowId() {
        return reportRowId;
    }

    public void setReportRowId(Long reportRowId) {
        this.reportRowId = reportRowId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public String getDim1() {
        return dim1;
    }

    public void setDim1(String dim1) {
        this.dim1 = dim1;
    }

    public String getDim2() {
        return dim2;
    }

    public void setDim2(String dim2) {
        this.dim2 = dim2;
    }

    public String getDim3() {
        return dim3;
    }

    public void setDim3(String dim3) {
        this.dim3 = dim3;
    }

    public String getDim4() {
        return dim4;
    }

    public void setDim4(String dim4) {
        this.dim4 = dim4;
    }

    public String getDim5() {
        return dim5;
    }

    public void setDim5(String dim5) {
        this.dim5 = dim5;
    }

    public String getDim6() {
        return dim6;
    }

    public void setDim6(String dim6) {
        this.dim6 = dim6;
    }

    public String getDatasort() {
        return datasort;
    }

    public void setDatasort(String datasort) {
        this.datasort = datasort;
    }

    public String getMultigaap() {
        return multigaap;
    }

    public void setMultigaap(String multigaap) {
        this.multigaap = multigaap;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getEntries.
     */
    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    /** A line with its debit and credit amounts (zero until read from the row). */
    public static class Entry implements Serializable {

        /**
         * The nested class carries its own version id, separate from the outer class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The setting line these amounts belong to, fixed at construction.
         */
        private final AdjustTmplSetting.Entry tmplSettingEntry;
        /**
         * Both amounts start at BigDecimal.ZERO, so a line given only a debit still has a non-null
         * credit of zero. A setter can still store null.
         */
        private BigDecimal debitAmount = BigDecimal.ZERO;
        private BigDecimal creditAmount = BigDecimal.ZERO;

        public Entry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }

        public AdjustTmplSetting.Entry getTmplSettingEntry() {
            return tmplSettingEntry;
        }

        public BigDecimal getDebitAmount() {
            return debitAmount;
        }

        public void setDebitAmount(BigDecimal debitAmount) {
            this.debitAmount = debitAmount;
        }

        public BigDecimal getCreditAmount() {
            return creditAmount;
        }

        public void setCreditAmount(BigDecimal creditAmount) {
            this.creditAmount = creditAmount;
        }
    }
}
