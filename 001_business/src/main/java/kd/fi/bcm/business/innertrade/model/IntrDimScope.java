/*
 * Describes how one dimension is scoped in a template as a serializable bean of seven strings and
 * one flag. It has get/set pairs only, with no logic or checks.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

public class IntrDimScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNum;
    /**
     * Stored as a string here; IntrTplDimScope holds its display mode as an IntrDimDisplayModeEnum
     * instead.
     */
    private String displaymode;
    private String extFieldNum;
    private String fixvalueNum;
    /**
     * A primitive boolean, so it reads false when never set, while the string fields read null.
     */
    private boolean isfix;
    private String memberNum;
    private String propertyNum;
    /**
     * A free string, stored without any check on its value.
     */
    private String scope;

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getDisplaymode() {
        return displaymode;
    }

    public void setDisplaymode(String displaymode) {
        this.displaymode = displaymode;
    }

    public String getExtFieldNum() {
        return extFieldNum;
    }

    public void setExtFieldNum(String extFieldNum) {
        this.extFieldNum = extFieldNum;
    }

    public String getFixvalueNum() {
        return fixvalueNum;
    }

    public void setFixvalueNum(String fixvalueNum) {
        this.fixvalueNum = fixvalueNum;
    }

    public boolean getIsfix() {
        return isfix;
    }

    public void setIsfix(boolean isfix) {
        this.isfix = isfix;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getPropertyNum() {
        return propertyNum;
    }

    public void setPropertyNum(String propertyNum) {
        this.propertyNum = propertyNum;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
