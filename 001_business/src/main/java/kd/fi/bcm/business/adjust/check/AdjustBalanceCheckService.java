package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Checks that an adjustment's entries balance: by group number ("groupnum") for BALANCE, by
 * organization number for BALANCEWITHORG, not at all for UNBALANCE. A group whose debit and credit
 * differ is handed to the caller, which may post the difference to a balance line.
 */
public class AdjustBalanceCheckService {

    private final long modelId;

    public AdjustBalanceCheckService(long modelId) {
        this.modelId = modelId;
    }

    /** The entries of one group and their debit minus credit. */
    public static class BalanceGroup {
        private final String groupKey;
        private final List<DynamicObject> rows = new ArrayList<>();

        BalanceGroup(String groupKey) {
            this.groupKey = groupKey;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public List<DynamicObject> getRows() {
            return rows;
        }

        /**
         * Recomputed on every call, so it reflects rows the caller has added or changed. A null
         * amount counts as zero; debit 100 and credit 60 give 40.
         */
        public BigDecimal getDiffSum() {
            BigDecimal diff = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                diff = diff.add(amount(row, "debit")).subtract(amount(row, "credit"));
            }
            return diff;
        }
    }

    /**
     * Calls onNoBalance for each group that does not balance; true when every group balances
     * afterwards.
     */
    public boolean computeIfNoBalance(BalanceTypeEnum balanceType, DynamicObject adjust, Collection<DynamicObject> entries,
            Consumer<BalanceGroup> onNoBalance) {
        if (balanceType == BalanceTypeEnum.UNBALANCE) {
            return true;
        }
        Map<String, BalanceGroup> groups = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            // BALANCEWITHORG groups by the number of the entry's entity member. Otherwise entries
            // group by groupnum as text, so those without one share the group "null".
            String key = balanceType == BalanceTypeEnum.BALANCEWITHORG
                    ? MemberReader.findEntityMemberById(modelId, DynUtils.getBaseId(entry, "entity")).getNumber()
                    : String.valueOf(entry.get("groupnum"));
            // Groups keep first-seen order, which is the order onNoBalance is called in.
            groups.computeIfAbsent(key, BalanceGroup::new).rows.add(entry);
        }
        groups.values().stream().filter(g -> g.getDiffSum().signum() != 0).forEach(onNoBalance);
        // The check runs again after the callbacks, which may have added balance lines. No entries
        // gives true.
        return groups.values().stream().allMatch(g -> g.getDiffSum().signum() == 0);
    }

    /**
     * Keeps amounts positive: a negative debit moves to the credit side and back, before and after
     * conversion, and the sum (debit minus credit) is set again.
     */
    public void resetAdjustDataMoneyRedirect(DynamicObject entry) {
        redirect(entry, "debit", "credit", "summoney");
        // Converted amounts are redirected only on entries that have those fields.
        if (entry.containsProperty("cvtbeforedebit")) {
            redirect(entry, "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney");
        }
    }

    private static void redirect(DynamicObject entry, String debitField, String creditField, String sumField) {
        BigDecimal debit = amount(entry, debitField);
        BigDecimal credit = amount(entry, creditField);
        // Only a negative side triggers the swap. Debit -30 and credit 20 give a net of -50, so
        // debit becomes 0 and credit 50. Debit 50 and credit -10 give debit 60 and credit 0.
        if (debit.signum() < 0 || credit.signum() < 0) {
            BigDecimal net = debit.subtract(credit);
            debit = net.signum() >= 0 ? net : BigDecimal.ZERO;
            credit = net.signum() < 0 ? net.negate() : BigDecimal.ZERO;
            entry.set(debitField, debit);
            entry.set(creditField, credit);
        }
        // The sum is set every time, even when nothing moved.
        entry.set(sumField, debit.subtract(credit));
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal v = row.getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }
}
