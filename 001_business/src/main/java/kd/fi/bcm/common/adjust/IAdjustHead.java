package kd.fi.bcm.common.adjust;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

/** An adjustment (bcm_rptadjust) being built, with its entries. */
public interface IAdjustHead {
    /**
     * Fixed at creation. AdjustBuilder uses it for the default number and as the key of the
     * entries.
     */
    Long getId();

    /**
     * Sets a field of the adjustment row by name. AdjustBuilder sets model, scenario, year, period
     * and number this way.
     */
    void set(String field, Object value);

    void setName(String name);

    void setDescription(String description);

    void setEntity(Long entityId);

    void setStatus(RptAdjustStatusEnum status);

    void setBalancetype(BalanceTypeEnum balanceType);

    void setBussnesstype(BusinessTypeEnum businessType);

    void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType);

    void setSourceType(ElimRptAdjSourceTypeEnum sourceType);

    void setJournaltype(JournalTypeEnum journalType);

    void setCvtBeforeCurrency(Long currencyId);

    void isMultiplecurrency(boolean multipleCurrency);

    /** A member every entry of the adjustment has in the dimension (page dimension). */
    void addCommonPageMemberDim(Long dimensionId, Long memberId, int seq);

    /** A dimension whose member each entry names itself. */
    void addSpreadMemberDim(Long dimensionId, int seq);

    /** A new entry of this adjustment, in the given entry group. */
    IAdjustEntry newEntry(String groupNum);

    /**
     * AdjustBuilder drops adjustments whose list is empty when it builds them.
     */
    List<IAdjustEntry> getEntrys();

    DynamicObject getData();

    /** The adjustment row and its entry rows. */
    Pair<DynamicObject, Collection<DynamicObject>> genDynamic();
}
