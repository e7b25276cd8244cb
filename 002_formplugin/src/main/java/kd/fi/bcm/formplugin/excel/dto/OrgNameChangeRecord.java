/*
 * Name change of an entity member, giving the full and short names between the inherited effect
 * and expiry dates.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 组织名称变动记录
 */
public class OrgNameChangeRecord extends OrgChangeRecord {

    private String name;
    private String simpleName;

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
}
