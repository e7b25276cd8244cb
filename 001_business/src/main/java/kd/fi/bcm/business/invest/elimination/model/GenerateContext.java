/*
 * Holds the period context of one elimination run, plus the merge unit and csl id, together with
 * lookups that are resolved on demand. The unit currency is the one given by setCurrencyInfo, or
 * else is derived from the merge unit on every call. Intercompany and my-company member ids are
 * cached per company number by initMyOrICCompany; the id getters return 0 for numbers that were
 * never initialised. The control-holding scheme is built on its first request. The detail entity,
 * its currency and the invest-company map are only what callers set, and stay null otherwise.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.InvPeriodContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Model, scenario, year, period and merge unit an investment elimination run works in, with the
 * unit currency and the intercompany / my-company members of the companies involved.
 */
public class GenerateContext extends InvPeriodContext {

    private static final long serialVersionUID = 1L;

    private final long orgUnitId;
    private final long cslId;
    private String unitCurrency;
    private long unitCurrencyId;
    /** company number -> [intercompany member id, my-company member id] */
    private final Map<String, long[]> myOrICCompany = new HashMap<>(16);
    /**
     * Marked transient, so it is left out of serialization and rebuilt on the next
     * getCtrlHoldingCompanyScheme call after deserialization.
     */
    private transient CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme;

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, long cslId) {
        super(modelId, scenarioId, fyId, periodId);
        this.orgUnitId = orgUnitId;
        this.cslId = cslId;
    }

    /**
     * Looks the scenario number up in the member cache on every call instead of storing it.
     */
    public String getScenariodNum() {
        return MemberReader.findScenaMemberById(getModelNum(), getScenarioId()).getNumber();
    }

    public long getOrgUnitId() {
        return orgUnitId;
    }

    public String getOrgUnitNumber() {
        return MemberReader.findEntityMemberById(getModelNum(), orgUnitId).getNumber();
    }

    public long getCslId() {
        return cslId;
    }

    /**
     * Sets the currency number and its id together; passing id 0 makes getUnitCurrencyId fall back
     * to looking up the number.
     */
    public void setCurrencyInfo(String number, long id) {
        this.unitCurrency = number;
        this.unitCurrencyId = id;
    }

    /** The currency given by setCurrencyInfo, else the merge unit's own currency. */
    public String getUnitCurrency() {
        return unitCurrency != null ? unitCurrency : MemberReader.findEntityMemberById(getModelNum(), orgUnitId).getCurrency();
    }

    public long getUnitCurrencyId() {
        // An id of 0 is treated as unset. The currency number is resolved to a member id, and the
        // result is not stored, so each call repeats the lookup and returns 0 if no member is
        // found.
        if (unitCurrencyId == 0L) {
            IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(getModelNum(), getUnitCurrency());
            return cur == null ? 0L : cur.getId();
        }
        return unitCurrencyId;
    }

    /** Looks up the intercompany and my-company members of the given companies. */
    public void initMyOrICCompany(Set<String> companyNums) {
        for (String num : companyNums) {
            // computeIfAbsent keeps the first lookup, so a number that repeats, or is passed again
            // in a later call, is not queried twice; slot 0 holds the intercompany id and slot 1
            // the my-company id.
            myOrICCompany.computeIfAbsent(num, k -> new long[]{memberId("InternalCompany", k), memberId("MyCompany", k)});
        }
    }

    private long memberId(String dim, String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNum(), dim, number);
        // A missing node and NotFoundTreeNode both give 0, so callers see 0 as "no such member".
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    public long getICCompanyId(String companyNum) {
        long[] ids = myOrICCompany.get(companyNum);
        return ids == null ? 0L : ids[0];
    }

    public long getMyCompanyId(String companyNum) {
        long[] ids = myOrICCompany.get(companyNum);
        return ids == null ? 0L : ids[1];
    }

    public CtrlHoldingCompanyScheme getCtrlHoldingCompanyScheme() {
        if (ctrlHoldingCompanyScheme == null) {
            // Built once from the model, csl id, scenario, year and period, then reused for the
            // rest of the run.
            ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(getModelId(), cslId, getScenarioId(), getFyId(), getPeriodId());
        }
        return ctrlHoldingCompanyScheme;
    }

    private Pair<Long,String> detailEntity;
    private Pair<Long,String> detailEntityCurrency;
    /**
     * Maps a company number to the entity id written on generated entries; it stays null until it
     * is set.
     */
    private Map<String,Long> investCompanyMap;

    public Pair<Long,String> getDetailEntity() {
        return detailEntity;
    }

    public void setDetailEntity(Pair<Long,String> detailEntity) {
        this.detailEntity = detailEntity;
    }

    public Pair<Long,String> getDetailEntityCurrency() {
        return detailEntityCurrency;
    }

    public void setDetailEntityCurrency(Pair<Long,String> detailEntityCurrency) {
        this.detailEntityCurrency = detailEntityCurrency;
    }

    public Map<String,Long> getInvestCompanyMap() {
        return investCompanyMap;
    }

    public void setInvestCompanyMap(Map<String,Long> investCompanyMap) {
        this.investCompanyMap = investCompanyMap;
    }
}
