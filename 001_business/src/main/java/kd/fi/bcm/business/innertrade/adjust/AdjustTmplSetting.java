/*
 * Models one elimination setting as plain mutable state. The header holds the template, scenario,
 * year, period, merge org, currency, process, journal and business types, linkage type, and
 * head-level audit trail, data sort and multi-GAAP ids. The set of lines sits alongside the
 * header. Each line names the members it books to, mostly as an id with its number, plus entity,
 * mycompany and opcompany strings, debit and credit strings and a set of field ids. Every value
 * comes in through setters: primitive fields read as 0 or false until set, and wrapper or
 * reference fields read as null.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.io.Serializable;
import java.util.Set;

/**
 * An elimination setting (bcm_adjsetting) of an inner-trade template, applied to one merge org and
 * period: the entry head it produces and its lines.
 */
public class AdjustTmplSetting implements Serializable {

    /**
     * A fixed version id keeps serialized copies readable after fields change; fields not in the
     * stream read back as their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive id, so an unset setting reports 0 rather than null.
     */
    private long id;
    private long modelId;
    private long templateId;
    /**
     * scenarioId, yearId, periodId, mergeOrgId and currencyId are wrappers, so their getters
     * return null until set, whereas the long ids return 0.
     */
    private Long scenarioId;
    private String status;
    private String number;
    private String name;
    private String businessType;
    private String journalType;
    /**
     * One process per setting, while AdjustICContext carries a set of process ids.
     */
    private long processId;
    private String description;
    private Long yearId;
    private Long periodId;
    private Long mergeOrgId;
    private Long currencyId;
    /**
     * A plain int that reads 0 until setLinkageType is called.
     */
    private int linkageType;
    /**
     * Entry does not override equals or hashCode, so the set holds lines by identity: two Entry
     * objects with equal fields are both kept. The field is null until setEntryCol is called.
     */
    private Set<Entry> entryCol;
    /**
     * Head-level member ids for audit trail, data sort and multi-GAAP, separate from the per-line
     * audittrail, datasort and multigaap pairs.
     */
    private long audittrailId;
    private long datasortId;
    private long multigaapId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    /**
     * Primitive, so a setting with no process set reports 0.
     */
    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the wrapper, so a caller that unboxes it into a long gets NullPointerException when
     * the year was never set.
     */
    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public int getLinkageType() {
        return linkageType;
    }

    public void setLinkageType(int linkageType) {
        this.linkageType = linkageType;
    }

    public Set<Entry> getEntryCol() {
        return entryCol;
    }

    /**
     * Stores the caller's set itself, not a copy.
     */
    public void setEntryCol(Set<Entry> entryCol) {
        this.entryCol = entryCol;
    }

    public long getAudittrailId() {
        return audittrailId;
    }

    public void setAudittrailId(long audittrailId) {
        this.audittrailId = audittrailId;
    }

    public long getDatasortId() {
        return datasortId;
    }

    public void setDatasortId(long datasortId) {
        this.datasortId = datasortId;
    }

    public void setMultigaapId(long multigaapId) {
        this.multigaapId = multigaapId;
    }

    /**
     * A primitive getter that returns 0 when setModelId was never called.
     */
    public long getModelId() {
        return modelId;
    }

    /** A line of the setting: the members it books to and the field its amount comes from. */
    public static class Entry implements Serializable {

        /**
         * The line class carries its own version id.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Line id; 0 until set.
         */
        private long id;
        /**
         * The position is stored on the line itself, because the containing set's iteration order
         * depends on the set implementation passed in.
         */
        private int seq;
        /**
         * Each member from account to changetype is a pair: a long id that reads 0 until set, and
         * a number string that reads null until set. The two halves are set by separate calls.
         */
        private long account;
        private String accountNum;
        private long audittrail;
        private String audittrailNum;
        private long dim1;
        private String dim1Num;
        private long dim2;
        private String dim2Num;
        private long dim3;
        private String dim3Num;
        private long dim4;
        private String dim4Num;
        private long dim5;
        private String dim5Num;
        private long dim6;
        private String dim6Num;
        private long datasort;
        private String datasortNum;
        private long multigaap;
        private String multigaapNum;
        private long changetype;
        private String changetypeNum;
        /**
         * entity, mycompany and opcompany are held only as strings, with no id field.
         */
        private String entity;
        private String mycompany;
        private String opcompany;
        /**
         * debit and credit are strings, not amounts; the BigDecimal amounts live in
         * AdjustReportData.Entry, which keeps a reference back to this line.
         */
        private String debit;
        private String credit;
        /**
         * False until setBn(true) is called.
         */
        private boolean bn;
        /**
         * Null until setFieldIds is called.
         */
        private Set<String> fieldIds;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public long getAccount() {
            return account;
        }

        public void setAccount(long account) {
            this.account = account;
        }

        public String getAccountNum() {
            return accountNum;
        }

        public void setAccountNum(String accountNum) {
            this.accountNum = accountNum;
        }

        public long getAudittrail() {
            return audittrail;
        }

        public void setAudittrail(long audittrail) {
            this.audittrail = audittrail;
        }

        public String getAudittrailNum() {
            return audittrailNum;
        }

        public void setAudittrailNum(String audittrailNum) {
            this.audittrailNum = audittrailNum;
        }

        public long getDim1() {
            return dim1;
        }

        public void setDim1(long dim1) {
            this.dim1 = dim1;
        }

        public String getDim1Num() {
            return dim1Num;
        }

        public void setDim1Num(String dim1Num) {
            this.dim1Num = dim1Num;
        }

        public long getDim2() {
            return dim2;
        }

        public void setDim2(long dim2) {
            this.dim2 = dim2;
        }

        public String getDim2Num() {
            return dim2Num;
        }

        public void setDim2Num(String dim2Num) {
            this.dim2Num = dim2Num;
        }

        public long getDim3() {
            return dim3;
        }

        public void setDim3(long dim3) {
            this.dim3 = dim3;
        }

        public String getDim3Num() {
            return dim3Num;
        }

        public void setDim3Num(String dim3Num) {
            this.dim3Num = dim3Num;
        }

        public long getDim4() {
            return dim4;
        }

        public void setDim4(long dim4) {
            this.dim4 = dim4;
        }

        public String getDim4Num() {
            return dim4Num;
        }

        public void setDim4Num(String dim4Num) {
            this.dim4Num = dim4Num;
        }

        public long getDim5() {
            return dim5;
        }

        public void setDim5(long dim5) {
            this.dim5 = dim5;
        }

        public String getDim5Num() {
            return dim5Num;
        }

        public void setDim5Num(String dim5Num) {
            this.dim5Num = dim5Num;
        }

        public long getDim6() {
            return dim6;
        }

        public void setDim6(long dim6) {
            this.dim6 = dim6;
        }

        public String getDim6Num() {
            return dim6Num;
        }

        public void setDim6Num(String dim6Num) {
            this.dim6Num = dim6Num;
        }

        public long getDatasort() {
            return datasort;
        }

        public void setDatasort(long datasort) {
            this.datasort = datasort;
        }

        public String getDatasortNum() {
            return datasortNum;
        }

        public void setDatasortNum(String datasortNum) {
            this.datasortNum = datasortNum;
        }

        public long getMultigaap() {
            return multigaap;
        }

        public void setMultigaap(long multigaap) {
            this.multigaap = multigaap;
        }

        public String getMultigaapNum() {
            return multigaapNum;
        }

        public void setMultigaapNum(String multigaapNum) {
            this.multigaapNum = multigaapNum;
        }

        /**
         * changetype uses the same id-and-number pair as the other members, while AdjustReportData
         * keeps only its number.
         */
        public long getChangetype() {
            return changetype;
        }

        public void setChangetype(long changetype) {
            this.changetype = changetype;
        }

        public String getChangetypeNum() {
            return changetypeNum;
        }

        public void setChangetypeNum(String changetypeNum) {
            this.changetypeNum = changetypeNum;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getMycompany() {
            return mycompany;
        }

        public void setMycompany(String mycompany) {
            this.mycompany = mycompany;
        }

        public String getOpcompany() {
            return opcompany;
        }

        public void setOpcompany(String opcompany) {
            this.opcompany = opcompany;
        }

        public String getDebit() {
            return debit;
        }

        public void setDebit(String debit) {
            this.debit = debit;
        }

        public String getCredit() {
            return credit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public boolean isBn() {
            return bn;
        }

        public void setBn(boolean bn) {
            this.bn = bn;
        }

        public Set<String> getFieldIds() {
            return fieldIds;
        }

        /**
         * Keeps the caller's set itself, so later changes to that set show through getFieldIds.
         */
        public void setFieldIds(Set<String> fieldIds) {
            this.fieldIds = fieldIds;
        }
    }
}
