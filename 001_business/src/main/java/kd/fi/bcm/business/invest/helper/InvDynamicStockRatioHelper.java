package kd.fi.bcm.business.invest.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reading and building dynamic shareholding ratios (bcm_dynamicstockratio).
 */
public class InvDynamicStockRatioHelper {

    private InvDynamicStockRatioHelper() {
    }

    /** Key of a ratio row: merge node, holder, investee and change type. */
    public static String packKey(String merge, String shareHolder, String investCompany, String changeType) {
        // Example: ("M1", "H1", "I1", "C1") gives "M1|H1|I1|C1"; a null part is joined as "null".
        return String.join("|", merge, shareHolder, investCompany, changeType);
    }

    /** Fields equity changes (bcm_invsharerela) are read with; a new set the caller may extend. */
    public static Set<String> getInvShareRelaSelectField() {
        // LinkedHashSet keeps the listed order; a new set each call, so one caller's additions
        // never reach another.
        return new LinkedHashSet<>(Arrays.asList("id", "shareholder.number", "investeecompany.number",
                "invchangetype.number", "invchangetype.change", "investdate", "sharescale", "changescale", "investamount"));
    }

    /** Fields organisation change records (entries of bcm_entitymembertree) are read with. */
    public static Set<String> getChangeTypeBizSelectField() {
        return new LinkedHashSet<>(Arrays.asList("id", "number", "bizchangerds.changetype as changetype",
                "bizchangerds.bizeffdate as bizeffdate"));
    }

    /** The deepest nodes (longest long number) of the list. */
    public static List<IDNumberTreeNode> findHighLevel(Collection<IDNumberTreeNode> nodes) {
        // An empty collection gives max 0 and an empty list; nodes without a long number count as
        // level 0.
        int max = nodes.stream().mapToInt(InvDynamicStockRatioHelper::level).max().orElse(0);
        return nodes.stream().filter(n -> level(n) == max).collect(Collectors.toList());
    }

    private static int level(IDNumberTreeNode node) {
        // Level is the count of "!"-separated parts, e.g. "01!0101!010101" is 3.
        return node.getLongNumber() == null ? 0 : node.getLongNumber().split("!").length;
    }

    /** Passes each row of the node with its change type number. */
    public static void iteratorDynamicStockNode(DynamicStockNode node, BiConsumer<String, DynamicObject> consumer) {
        node.forEach(consumer);
    }

    /** Change-type rows of a merge node in the given statuses. */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
                                                                      List<String> statuses, Long mergeId, String selectFields) {
        QFBuilder qf = new QFBuilder("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("merge", "=", mergeId);
        qf.add("status", "in", statuses);
        // Only rows at the group change-type level; rows of other levels of the same node are left
        // out.
        qf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_dynamicstockratio", selectFields, qf.toArray());
        // Wraps the loaded entities so callers get a collection rather than an array.
        return new DynamicObjectCollection(null, null, Arrays.asList(rows));
    }
}
