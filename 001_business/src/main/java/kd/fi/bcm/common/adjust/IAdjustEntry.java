package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/** One entry (line) of an adjustment being built, kept as a bcm_rptadjustdata row. */
public interface IAdjustEntry {
    /**
     * Sets any field of the entry row by name. The typed setters below each set one field.
     */
    void set(String field, Object value);

    /** The entry group the entry belongs to ("groupnum"). */
    String getGroupNum();

    void setEntity(Long entityId);

    Long getEntity();

    void setMerge(Long mergeId);

    void setAccountId(Long accountId);

    void setChangeTypeId(Long changeTypeId);

    void setAudittrailId(Long audittrailId);

    void setCurrencyId(Long currencyId);

    Long getCurrencyId();

    /** The entry's process; that of its adjustment when it has none of its own. */
    Long getProcessId();

    void setMultigaapId(Long multigaapId);

    void setDataSort(Long dataSortId);

    void setMyCompanyId(Long myCompanyId);

    void setInternalCompanyId(Long internalCompanyId);

    void setDim1(Long memberId);

    void setDim2(Long memberId);

    void setDim3(Long memberId);

    void setDim4(Long memberId);

    void setDim5(Long memberId);

    void setDim6(Long memberId);

    void setDebit(BigDecimal debit);

    /**
     * In AdjustHeadDyn, setting debit or credit also updates the entry's sum, debit minus credit.
     */
    void setCredit(BigDecimal credit);

    void setDescription(String description);

    void setEntrySource(EntrySourceEnum source);

    /**
     * In AdjustHeadDyn this is the entry's own row, not a copy.
     */
    DynamicObject genDynamic();
}
