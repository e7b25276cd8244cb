package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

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
 * Intercompany reconciliation of an organisation: its balances with each counterparty must offset
 * the counterparty's balances with it (in the currency checked).
 */
public class CheckServiceHelper {

    public static CheckResult check(Pair<Long, String> model, Pair<Long, String> scenario, Pair<Long, String> fy, Pair<Long, String> period,
                                    Pair<Object, Object> org, Pair<Object, Object> currency) {
        CheckResult result = new CheckResult();
        String orgNum = String.valueOf(org.p2);
        Map<String, BigDecimal> mine = sums(model.p2, scenario.p2, fy.p2, period.p2, String.valueOf(currency.p2), DimTypesEnum.ENTITY.getNumber(), orgNum, DimTypesEnum.INTERCOMPANY.getNumber());
        Map<String, BigDecimal> theirs = sums(model.p2, scenario.p2, fy.p2, period.p2, String.valueOf(currency.p2), DimTypesEnum.INTERCOMPANY.getNumber(), orgNum, DimTypesEnum.ENTITY.getNumber());
        mine.forEach((counterparty, amount) -> {
            // Only organisations are counterparties: members such as ICNone are no intercompany trade.
            if (MemberReader.findEntityMemberByNum(model.p2, counterparty) == IDNumberTreeNode.NotFoundTreeNode) {
                return;
            }
            BigDecimal diff = amount.add(theirs.getOrDefault(counterparty, BigDecimal.ZERO));
            if (diff.signum() != 0) {
                result.addMessage(String.format(ResManager.loadKDString("与%1$s对账差额%2$s", "CheckServiceHelper_0", "fi-bcm-business"), counterparty, diff.toPlainString()));
            }
        });
        return result;
    }

    /** Amounts by the members of groupDim, for the cells whose fixDim is the given member. */
    private static Map<String, BigDecimal> sums(String cube, String scenario, String fy, String period, String currency, String fixDim, String member, String groupDim) {
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addSelectField(groupDim);
        sql.addMeasures(measure);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), scenario);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), fy);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), period);
        sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
        sql.addFilter(fixDim, member);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, BigDecimal> map = new HashMap<>();
        while (rs != null && rs.next()) {
            String key = rs.getString(groupDim);
            BigDecimal v = rs.getBigDecimal(measure);
            if (key != null && v != null && !key.equals(member)) {
                map.merge(key, v, BigDecimal::add);
            }
        }
        return map;
    }
}
