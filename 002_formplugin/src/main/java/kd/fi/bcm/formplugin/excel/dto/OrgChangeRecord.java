/*
 * Shared part of entity member change records, holding the member's id and number with the
 * change's effect and expiry dates; the business and name subclasses add what changed.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 组织变动记录(成员与生效区间)
 */
public class OrgChangeRecord {

    private long memberId;
    private String number;
    /**
     * Nothing here checks that effectDate comes before expireDate; both are stored as given.
     */
    private Date effectDate;
    private Date expireDate;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }
}
