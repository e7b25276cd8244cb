/*
 * Holds one adjustment entry as a serializable bean with get/set pairs over its header values and
 * a list of IntrAdjRow rows. Nothing is checked or derived, so every field stays null until its
 * setter is called.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.List;

public class IntrAdjEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bussinesstype;
    /**
     * Typed as Object, not String, so any value can be stored here, and getDescription returns it
     * unchanged.
     */
    private Object description;
    private String journaltype;
    private String linkage;
    /**
     * Also typed as Object and returned as stored. Unlike IntrTemplate, this class has no helper
     * that turns a map name into text for the current language.
     */
    private Object name;
    private String number;
    private String processNum;
    /**
     * The list reference is stored as given, so any change a caller later makes to that list shows
     * through getRowList.
     */
    private List<IntrAdjRow> rowList;
    private String status;

    public String getBussinesstype() {
        return bussinesstype;
    }

    public void setBussinesstype(String bussinesstype) {
        this.bussinesstype = bussinesstype;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public String getJournaltype() {
        return journaltype;
    }

    public void setJournaltype(String journaltype) {
        this.journaltype = journaltype;
    }

    public String getLinkage() {
        return linkage;
    }

    public void setLinkage(String linkage) {
        this.linkage = linkage;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProcessNum() {
        return processNum;
    }

    public void setProcessNum(String processNum) {
        this.processNum = processNum;
    }

    public List<IntrAdjRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<IntrAdjRow> rowList) {
        this.rowList = rowList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
