/*
 * Serializable bean for an investment template: its identifiers, display and spread settings,
 * field layout, sheet entries and relation type numbers. Every property is a plain field that
 * setters overwrite without checks. All fields start null except count, which starts at 0.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import kd.fi.bcm.common.Pair;

public class InvTemplate implements Serializable {

    /**
     * An explicit value, so the serialized form is tied to this number rather than to one computed
     * from the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so an unset count reads as 0, not null.
     */
    private int count;
    private String data;
    private String extmodelNumber;
    /**
     * Each entry is a pair of strings; this class gives no meaning to either side of the pair.
     */
    private List<Pair<String,String>> fieldLayout;
    /**
     * InvSheetEntry is not imported, so by Java's rules it is resolved from this package.
     */
    private List<InvSheetEntry> invSheetEntryList;
    /**
     * A Set, so a relation type number added twice is held once.
     */
    private Set<String> invrelationTypeNumbers;
    private String name;
    private String number;
    private String processNumber;
    private String showType;
    private String spreadJson;
    private String spreadType;
    private String versionNumber;
    /**
     * Set through setVersiondescriction only; no getter reads it back.
     */
    private String versiondescriction;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtmodelNumber() {
        return extmodelNumber;
    }

    public void setExtmodelNumber(String extmodelNumber) {
        this.extmodelNumber = extmodelNumber;
    }

    public List<Pair<String,String>> getFieldLayout() {
        return fieldLayout;
    }

    public void setFieldLayout(List<Pair<String,String>> fieldLayout) {
        this.fieldLayout = fieldLayout;
    }

    public List<InvSheetEntry> getInvSheetEntryList() {
        return invSheetEntryList;
    }

    public void setInvSheetEntryList(List<InvSheetEntry> invSheetEntryList) {
        this.invSheetEntryList = invSheetEntryList;
    }

    public Set<String> getInvrelationTypeNumbers() {
        return invrelationTypeNumbers;
    }

    public void setInvrelationTypeNumbers(Set<String> invrelationTypeNumbers) {
        this.invrelationTypeNumbers = invrelationTypeNumbers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getSpreadType() {
        return spreadType;
    }

    public void setSpreadType(String spreadType) {
        this.spreadType = spreadType;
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
    public String getLocalName() {
        // Returns the stored name as it is; no language lookup happens here, so the result is
        // whatever setName last stored.
        return name;
    }
}
