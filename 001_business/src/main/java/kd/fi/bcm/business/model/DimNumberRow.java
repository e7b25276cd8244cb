/*
 * Holds the member numbers of one imported sheet row as plain fields: one String for each of eight
 * dimension fields, and a Pair of two strings for each of the six userdefined fields. It is
 * abstract, so rows are created through subclasses. The accessors only read and write fields, with
 * no checks, so every value stays null until it is set.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import kd.fi.bcm.common.Pair;

/** Member numbers of one row of an imported adjustment / investment sheet. */
public abstract class DimNumberRow implements Serializable {

    /**
     * Fixing the serialVersionUID keeps serialized rows readable while the field layout stays the
     * same. Serializing a row also serializes any non-null Pair field, so such a Pair must itself
     * be serializable or writing fails with NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every String field takes null or empty text without complaint; any check on the numbers has
     * to happen where the row is read.
     */
    private String accountNumber;
    private String audittrailNumber;
    private String changTpyeNumber;
    private String datasortNumber;
    private String entity;
    private String intercompany;
    private String multigaapNumber;
    private String mycompany;
    /**
     * Each userdefined field keeps the Pair object it was given, and its getter returns that same
     * instance rather than a copy.
     */
    private Pair<String,String> userdefined1Number;
    private Pair<String,String> userdefined2Number;
    private Pair<String,String> userdefined3Number;
    private Pair<String,String> userdefined4Number;
    private Pair<String,String> userdefined5Number;
    private Pair<String,String> userdefined6Number;

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Setters store the value as passed, with no trimming or validation.
     */
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAudittrailNumber() {
        return audittrailNumber;
    }

    public void setAudittrailNumber(String audittrailNumber) {
        this.audittrailNumber = audittrailNumber;
    }

    public String getChangTpyeNumber() {
        return changTpyeNumber;
    }

    public void setChangTpyeNumber(String changTpyeNumber) {
        this.changTpyeNumber = changTpyeNumber;
    }

    public String getDatasortNumber() {
        return datasortNumber;
    }

    public void setDatasortNumber(String datasortNumber) {
        this.datasortNumber = datasortNumber;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getIntercompany() {
        return intercompany;
    }

    public void setIntercompany(String intercompany) {
        this.intercompany = intercompany;
    }

    public String getMultigaapNumber() {
        return multigaapNumber;
    }

    public void setMultigaapNumber(String multigaapNumber) {
        this.multigaapNumber = multigaapNumber;
    }

    public String getMycompany() {
        return mycompany;
    }

    public void setMycompany(String mycompany) {
        this.mycompany = mycompany;
    }

    public Pair<String,String> getUserdefined1Number() {
        return userdefined1Number;
    }

    /**
     * The six userdefined setter and getter pairs behave alike and differ only in the field they
     * touch; a new userdefined field follows the same pattern.
     */
    public void setUserdefined1Number(Pair<String,String> userdefined1Number) {
        this.userdefined1Number = userdefined1Number;
    }

    public Pair<String,String> getUserdefined2Number() {
        return userdefined2Number;
    }

    public void setUserdefined2Number(Pair<String,String> userdefined2Number) {
        this.userdefined2Number = userdefined2Number;
    }

    public Pair<String,String> getUserdefined3Number() {
        return userdefined3Number;
    }

    public void setUserdefined3Number(Pair<String,String> userdefined3Number) {
        this.userdefined3Number = userdefined3Number;
    }

    public Pair<String,String> getUserdefined4Number() {
        return userdefined4Number;
    }

    public void setUserdefined4Number(Pair<String,String> userdefined4Number) {
        this.userdefined4Number = userdefined4Number;
    }

    public Pair<String,String> getUserdefined5Number() {
        return userdefined5Number;
    }

    public void setUserdefined5Number(Pair<String,String> userdefined5Number) {
        this.userdefined5Number = userdefined5Number;
    }

    public Pair<String,String> getUserdefined6Number() {
        return userdefined6Number;
    }

    public void setUserdefined6Number(Pair<String,String> userdefined6Number) {
        this.userdefined6Number = userdefined6Number;
    }
}
