/*
 * Carries the input for adding one dimension member as a serializable bean. It holds the
 * change-scheme number, the member's number, name, short name and parent number, its aggregation
 * setting and organisation flags, plus the reporting unit, currency, description, effective date,
 * change type and applicant. Every field is private and reached only through a plain getter and
 * setter with no checks, so all validation is left to whatever code consumes the object.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>Description: 新增维度成员<p/>
 */
public class CreateEntityDTO implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay compatible while the field layout does
     * not change.
     */
    private static final long serialVersionUID = 8258255246887683060L;
    /**变更方案编号*/
    private String schemeNum;
    /**成员编号*/
    private String number;
    /**成员名称*/
    private String name;
    /**成员简称*/
    private String simpleName;
    /**父成员编号*/
    private String parentNum;
    /**汇总方式*/
    private String aggoprt;

    /**是否独立编制单元（法人），默认false*/
    private boolean independentOrg;
    /**汇报主体（控制单位）*/
    private String ctrlOrg;
    /**货币*/
    private String currency;
    /**是否内部单位，默认false*/
    private boolean innerOrg;
    /**是否外部单位，默认false*/
    private boolean outerOrg;
    /**冲销单位，默认false*/
    private boolean clearOrg;
    /**描述*/
    private String description;
    /**生效日期*/
    private Date effectDate;
    /**变更类型*/
    private String changeType;
    /**申请人*/
    private Long applicantId;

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

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    /**
     * The four organisation flags are primitive booleans, so an instance whose setters were never
     * called reports false, which matches the defaults the field comments state.
     */
    public boolean isIndependentOrg() {
        return independentOrg;
    }

    public void setIndependentOrg(boolean independentOrg) {
        this.independentOrg = independentOrg;
    }

    public String getCtrlOrg() {
        return ctrlOrg;
    }

    public void setCtrlOrg(String ctrlOrg) {
        this.ctrlOrg = ctrlOrg;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isInnerOrg() {
        return innerOrg;
    }

    public void setInnerOrg(boolean innerOrg) {
        this.innerOrg = innerOrg;
    }

    public boolean isOuterOrg() {
        return outerOrg;
    }

    public void setOuterOrg(boolean outerOrg) {
        this.outerOrg = outerOrg;
    }

    public boolean isClearOrg() {
        return clearOrg;
    }

    public void setClearOrg(boolean clearOrg) {
        this.clearOrg = clearOrg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Hands back the stored Date reference itself, so a caller that mutates it also changes this
     * object's effective date.
     */
    public Date getEffectDate() {
        return effectDate;
    }

    /**
     * Stores the caller's Date reference as given, with no copy and no null check.
     */
    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * Returns null when no applicant was set, because the field is a boxed Long rather than a
     * primitive.
     */
    public Long getApplicantId() {
        return applicantId;
    }

    public void setApplicantId(Long applicantId) {
        this.applicantId = applicantId;
    }

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
    }
}
