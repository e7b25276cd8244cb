/*
 * Builds one adjustment in memory. The head row is created with a fresh global id, and page and
 * spread dimensions are added to its sub-collections. Each newEntry makes an entry row that links
 * back to the head and copies the page members present at that moment. genDynamic then returns the
 * head row with the entry rows.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * An adjustment kept as a bcm_rptadjust row, its entries as bcm_rptadjustdata rows pointing at it
 * ("adjust"). The members common to all entries (page dimensions) are kept in "commembentry" and
 * also written to the adjustment's and each entry's field of that dimension.
 */
public class AdjustHeadDyn implements IAdjustHead {
    private static final String HEAD = "bcm_rptadjust";
    private static final String ENTRY = "bcm_rptadjustdata";
    /**
     * The head row exists from construction and its id is set at once, so getId works before any
     * other call; AdjustBuilder uses that id as the entry map key and in the fallback number "ADJ"
     * + id.
     */
    private final DynamicObject data = BusinessDataServiceHelper.newDynamicObject(HEAD);
    private final List<IAdjustEntry> entries = new ArrayList<>();

    public AdjustHeadDyn() {
        data.set("id", GlobalIdUtil.genGlobalLongId());
    }

    @Override
    public Long getId() {
        return data.getLong("id");
    }

    @Override
    public void set(String field, Object value) {
        data.set(field, value);
    }

    @Override
    public void setName(String name) {
        data.set("name", name);
    }

    @Override
    public void setDescription(String description) {
        data.set("description", description);
    }

    @Override
    public void setEntity(Long entityId) {
        data.set("entity", entityId);
    }

    @Override
    public void setStatus(RptAdjustStatusEnum status) {
        // Each enum setter stores the enum's code (status, index, name, key or value), not the
        // enum object.
        data.set("status", status.status());
    }

    @Override
    public void setBalancetype(BalanceTypeEnum balanceType) {
        data.set("balancetype", balanceType.getIndex());
    }

    @Override
    public void setBussnesstype(BusinessTypeEnum businessType) {
        data.set("bussnesstype", businessType.getName());
    }

    @Override
    public void setLinkcreatetype(AdjustLinkCreateEnum linkCreateType) {
        data.set("linkcreatetype", linkCreateType.getStatus());
    }

    @Override
    public void setSourceType(ElimRptAdjSourceTypeEnum sourceType) {
        data.set("sourcetype", sourceType.getValue());
    }

    @Override
    public void setJournaltype(JournalTypeEnum journalType) {
        data.set("journaltype", journalType.getKey());
    }

    @Override
    public void setCvtBeforeCurrency(Long currencyId) {
        data.set("cvtbeforecurrency", currencyId);
    }

    @Override
    public void isMultiplecurrency(boolean multipleCurrency) {
        data.set("multiplecurrency", multipleCurrency);
    }

    private static String fieldOf(Long dimensionId) {
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        // The head or entry field that holds members of the dimension ("fieldmapped"); null when
        // the dimension id is not found.
        return dim == null ? null : dim.getString("fieldmapped");
    }

    @Override
    public void addCommonPageMemberDim(Long dimensionId, Long memberId, int seq) {
        // commembentry keeps dimension, member and order together for every page dimension,
        // whether or not a head field matches.
        DynamicObject row = data.getDynamicObjectCollection("commembentry").addNew();
        row.set("comdimension", dimensionId);
        row.set("commembid", memberId);
        row.set("seq", seq);
        String field = fieldOf(dimensionId);
        // The member is copied to the head only when the head has that field, so a page dimension
        // with no matching head field is kept in commembentry alone. Entries made before this call
        // do not get it, because the Entry constructor copies common members only once.
        if (field != null && data.containsProperty(field)) {
            data.set(field, memberId);
        }
    }

    @Override
    public void addSpreadMemberDim(Long dimensionId, int seq) {
        DynamicObject row = data.getDynamicObjectCollection("spreadmembentry").addNew();
        row.set("spreaddimension", dimensionId);
        // Only the dimension and its order are recorded; no member is stored on the head for it.
        row.set("seq", seq);
    }

    @Override
    public IAdjustEntry newEntry(String groupNum) {
        Entry entry = new Entry();
        entry.row.set("groupnum", groupNum);
        // The entry goes into the live list that getEntrys returns; AdjustBuilder keeps only heads
        // whose list is not empty.
        entries.add(entry);
        return entry;
    }

    @Override
    public List<IAdjustEntry> getEntrys() {
        return entries;
    }

    @Override
    public DynamicObject getData() {
        return data;
    }

    @Override
    public Pair<DynamicObject, Collection<DynamicObject>> genDynamic() {
        List<DynamicObject> rows = new ArrayList<>(entries.size());
        // Entry rows come back in creation order, and the head row and entry rows are the live
        // objects, so changes made after this call still show in them.
        entries.forEach(e -> rows.add(e.genDynamic()));
        return Pair.onePair(data, rows);
    }

    /** An entry: the page members of the adjustment, then what is set on it. */
    private final class Entry implements IAdjustEntry {
        private final DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTRY);

        Entry() {
            row.set("id", GlobalIdUtil.genGlobalLongId());
            // The entry holds the head row object itself as its "adjust" reference, not only its
            // id.
            row.set("adjust", data);
            for (DynamicObject common : data.getDynamicObjectCollection("commembentry")) {
                String field = fieldOf(DynUtils.getBaseId(common, "comdimension"));
                // Same rule as on the head: a common member is written only when the entry row has
                // the dimension's mapped field.
                if (field != null && row.containsProperty(field)) {
                    row.set(field, common.getLong("commembid"));
                }
            }
        }

        @Override
        public void set(String field, Object value) {
            row.set(field, value);
        }

        @Override
        public String getGroupNum() {
            return row.getString("groupnum");
        }

        @Override
        public void setEntity(Long entityId) {
            row.set("entity", entityId);
        }

        @Override
        public Long getEntity() {
            return DynUtils.getBaseId(row, "entity");
        }

        @Override
        public void setMerge(Long mergeId) {
            row.set("merge", mergeId);
        }

        @Override
        public void setAccountId(Long accountId) {
            row.set("account", accountId);
        }

        @Override
        public void setChangeTypeId(Long changeTypeId) {
            row.set("changetype", changeTypeId);
        }

        @Override
        public void setAudittrailId(Long audittrailId) {
            row.set("audittrail", audittrailId);
        }

        @Override
        public void setCurrencyId(Long currencyId) {
            row.set("currency", currencyId);
        }

        @Override
        public Long getCurrencyId() {
            return DynUtils.getBaseId(row, "currency");
        }

        @Override
        public Long getProcessId() {
            long process = DynUtils.getBaseId(row, "process");
            // A process id of 0 on the entry means none was set, and the head's process is used
            // instead; example: entry 0 and head 77 gives 77.
            return process != 0L ? process : DynUtils.getBaseId(data, "process");
        }

        @Override
        public void setMultigaapId(Long multigaapId) {
            row.set("multigaap", multigaapId);
        }

        @Override
        public void setDataSort(Long dataSortId) {
            row.set("datasort", dataSortId);
        }

        @Override
        public void setMyCompanyId(Long myCompanyId) {
            row.set("mycompany", myCompanyId);
        }

        @Override
        public void setInternalCompanyId(Long internalCompanyId) {
            row.set("internalcompany", internalCompanyId);
        }

        @Override
        public void setDim1(Long memberId) {
            row.set("dim1", memberId);
        }

        @Override
        public void setDim2(Long memberId) {
            row.set("dim2", memberId);
        }

        @Override
        public void setDim3(Long memberId) {
            row.set("dim3", memberId);
        }

        @Override
        public void setDim4(Long memberId) {
            row.set("dim4", memberId);
        }

        @Override
        public void setDim5(Long memberId) {
            row.set("dim5", memberId);
        }

        @Override
        public void setDim6(Long memberId) {
            row.set("dim6", memberId);
        }

        @Override
        public void setDebit(BigDecimal debit) {
            row.set("debit", debit);
            // summoney is recomputed after each debit or credit change, so setting them in either
            // order ends with the same sum.
            setSum();
        }

        @Override
        public void setCredit(BigDecimal credit) {
            row.set("credit", credit);
            setSum();
        }

        /** The entry's sum (debit minus credit), the amount the entry writes to the cube. */
        private void setSum() {
            BigDecimal debit = row.getBigDecimal("debit");
            BigDecimal credit = row.getBigDecimal("credit");
            // A missing side counts as zero: debit 100 and credit 30 give 70, while only a credit
            // of 30 gives -30.
            row.set("summoney", (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit));
        }

        @Override
        public void setDescription(String description) {
            row.set("description", description);
        }

        @Override
        public void setEntrySource(EntrySourceEnum source) {
            row.set("entrysource", source.getValue());
        }

        @Override
        public DynamicObject genDynamic() {
            // Returns the row itself, so later set calls on this entry still change what was
            // handed out.
            return row;
        }
    }
}
