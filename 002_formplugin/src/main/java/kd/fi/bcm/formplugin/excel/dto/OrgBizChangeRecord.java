/*
 * Business change of an entity member, adding the change type read from bizchangerds.changetype.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 组织业务变动记录
 */
public class OrgBizChangeRecord extends OrgChangeRecord {

    private String changeType;

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
