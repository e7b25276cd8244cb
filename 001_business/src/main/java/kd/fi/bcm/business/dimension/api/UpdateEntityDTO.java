/*
 * Carries one change to an organisation member as a plain serializable bean: which member is
 * changed (scheme, number, parent), its new name and simple name, and the business change type
 * with its effective date. It has no checks or defaults, so any field may be null.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Date;

/**
 * A change to an organisation member through the API: which member (scheme, number, parent), its
 * new names, and the business change with its effective date.
 */
public class UpdateEntityDTO implements Serializable {

    /**
     * Kept fixed so that an instance serialized earlier still reads back after fields are added.
     */
    private static final long serialVersionUID = 1L;

    private String schemeNum;
    private String number;
    private String name;
    private String simpleName;
    private String parentNum;
    private String changeType;
    private Date effectDate;

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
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

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it also changes this bean.
     */
    public Date getEffectDate() {
        return effectDate;
    }

    /**
     * Keeps the caller's Date object rather than a copy.
     */
    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }
}
