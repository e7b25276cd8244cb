package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Intercompany reconciliation: an organisation's balance with a counterparty must offset the
 * counterparty's balance with it (in the currency checked). A merge node checks the pairs of the
 * organisations below it (its trade with the outside is checked higher up).
 */
public class CheckServiceHelper {

    public static CheckResult check(Pair<Long, String> model, Pair<Long, String> scenario, Pair<Long, String> fy, Pair<Long, String> period,
                                    Pair<Object, Object> org, Pair<Object, Object> currency) {
        CheckResult result = new CheckResult();
        String orgNum = String.valueOf(org.p2);
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(model.p2, orgNum);
        Set<String> members = new LinkedHashSet<>();
        // A leaf checks its own pairs. A merge node checks pairs between the members of
        // node.getAllChildren(0).
        if (node.isLeaf()) {
            members.add(orgNum);
        } else {
            node.getAllChildren(0).forEach(c -> members.add(c.getNumber()));
        }
        Map<String, BigDecimal> balances = balances(model.p2, scenario.p2, fy.p2, period.p2, String.valueOf(currency.p2));
        Set<String> done = new HashSet<>();
        balances.forEach((pair, amount) -> {
            String[] ab = pair.split("\\|");
            // For a leaf, a pair in which it is the counterparty is turned round, so ab[0] is
            // always the organisation checked. For example, "B|A" checked for A becomes A with
            // counterparty B.
            if (node.isLeaf() && orgNum.equals(ab[1])) {
                ab = new String[] {ab[1], ab[0]};
            }
            // Only organisations are counterparties: members such as ICNone are no intercompany trade.
            if (!members.contains(ab[0]) || !node.isLeaf() && !members.contains(ab[1]) || ab[0].equals(ab[1])
                    || MemberReader.findEntityMemberByNum(model.p2, ab[1]) == IDNumberTreeNode.NotFoundTreeNode
                    || !done.add(ab[1] + "|" + ab[0])) {
                return;
            }
            // Both orders of the pair are now recorded (the reversed one by the test above), so
            // A|B and B|A give one message, not two.
            done.add(pair);
            // A side with no amount counts as zero. Offsetting balances sum to zero: 100 and -100
            // give 0, while 100 and -90 give a difference of 10.
            BigDecimal diff = balances.getOrDefault(ab[0] + "|" + ab[1], BigDecimal.ZERO)
                    .add(balances.getOrDefault(ab[1] + "|" + ab[0], BigDecimal.ZERO));
            if (diff.signum() != 0) {
                // A merge node lists pairs of many organisations, so each message is prefixed with
                // the organisation number. A leaf's messages are all about itself.
                result.addMessage((node.isLeaf() ? "" : ab[0]) + String.format(ResManager.loadKDString("与%1$s对账差额%2$s",
                        "CheckServiceHelper_0", "fi-bcm-business"), ab[1], diff.toPlainString()));
            }
        });
        return result;
    }

    /** Amounts by "entity|counterparty" of the scenario, year, period and currency. */
    private static Map<String, BigDecimal> balances(String cube, String scenario, String fy, String period, String currency) {
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addSelectField(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber());
        sql.addMeasures(measure);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), scenario);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), fy);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), period);
        sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, BigDecimal> map = new HashMap<>();
        // A null result set gives an empty map, so no pair is checked and the result succeeds.
        while (rs != null && rs.next()) {
            String entity = rs.getString(DimTypesEnum.ENTITY.getNumber());
            String counterparty = rs.getString(DimTypesEnum.INTERCOMPANY.getNumber());
            BigDecimal v = rs.getBigDecimal(measure);
            // Rows missing an entity, counterparty or amount are dropped. Repeated rows of one
            // pair are summed.
            if (entity != null && counterparty != null && v != null) {
                map.merge(entity + "|" + counterparty, v, BigDecimal::add);
            }
        }
        return map;
    }
}
