/*
 * Holds one inner-trade paper template as a serializable bean: header values, the sheet JSON,
 * field entries (IntrTmplFiled), dimension scopes (IntrDimScope) and adjustment entries
 * (IntrAdjEntry). Most members are plain get/set pairs. Two getters add logic: getLocalName turns
 * the name into a string, reading a map name for the current language, and getTemplatetype returns
 * a fixed code rather than a stored value.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class IntrTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each adjustment entry carries its own rows. The list is held by reference exactly as set.
     */
    private List<IntrAdjEntry> adjEntrys;
    private String areapoint;
    private String data;
    private String description;
    /**
     * Dimension scopes, stored as set, with no check for duplicate dimension numbers.
     */
    private List<IntrDimScope> dimScopeList;
    /**
     * Field entries in whatever order the caller supplies. Their execution order lives in each
     * entry's executeseq, not in list position.
     */
    private List<IntrTmplFiled> filedList;
    private String mergenode;
    private String mfformula;
    /**
     * Typed as Object so it can hold either a map or a plain value; getLocalName handles both
     * cases.
     */
    private Object name;
    private String number;
    /**
     * Purchaser and seller are independent strings, and nothing here relates one to the other.
     */
    private String purchaser;
    private String seller;
    /**
     * A primitive int, so an unset sequence reads as 0.
     */
    private int sequence;
    private String spreadJson;
    private String usage;
    private String versionNumber;
    private String versiondescriction;

    public List<IntrAdjEntry> getAdjEntrys() {
        return adjEntrys;
    }

    public void setAdjEntrys(List<IntrAdjEntry> adjEntrys) {
        this.adjEntrys = adjEntrys;
    }

    public String getAreapoint() {
        return areapoint;
    }

    public void setAreapoint(String areapoint) {
        this.areapoint = areapoint;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<IntrDimScope> getDimScopeList() {
        return dimScopeList;
    }

    public void setDimScopeList(List<IntrDimScope> dimScopeList) {
        this.dimScopeList = dimScopeList;
    }

    public List<IntrTmplFiled> getFiledList() {
        return filedList;
    }

    public void setFiledList(List<IntrTmplFiled> filedList) {
        this.filedList = filedList;
    }

    public String getMergenode() {
        return mergenode;
    }

    public void setMergenode(String mergenode) {
        this.mergenode = mergenode;
    }

    public String getMfformula() {
        return mfformula;
    }

    public void setMfformula(String mfformula) {
        this.mfformula = mfformula;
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

    public String getPurchaser() {
        return purchaser;
    }

    public void setPurchaser(String purchaser) {
        this.purchaser = purchaser;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setVersiondescriction(String versiondescriction) {
        this.versiondescriction = versiondescriction;
    }

    /** The name in the current language. */
    @SuppressWarnings("unchecked")
    public String getLocalName() {
        // A map name is passed to LocaleString.fromMap and its locale value is returned. The
        // unchecked cast assumes both keys and values are strings; any other entry types would
        // fail when read.
        if (name instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) name).getLocaleValue();
        }
        // Any other non-null name falls back to its toString, and a null name gives null, so
        // callers must handle a null result.
        return name == null ? null : name.toString();
    }

    /** Inner-trade paper templates are of the INNERTRADE type. */
    public String getTemplatetype() {
        // Not backed by a field. Every instance reports the INNERTRADE code, whatever data was
        // loaded into it.
        return PaperTemplateTypeEnum.INNERTRADE.getCode();
    }
}
