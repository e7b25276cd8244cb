/*
 * Serializable holder for one paper-template adjustment entry's six text values, passed between
 * the export and import steps. It has no logic beyond its getters and setters: values are stored
 * exactly as given, with no checks, and each field stays null until its setter is called.
 */
package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * An adjustment entry of a paper template as exported and imported: number, name, journal type,
 * how linked entries are created, remark and bill status.
 */
public class PaperTmplAdjEntry implements Serializable {

    /**
     * A fixed serial version keeps serialized entries readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String journalType;
    private String linkCreateType;
    private String remark;
    private String billStatus;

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

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
