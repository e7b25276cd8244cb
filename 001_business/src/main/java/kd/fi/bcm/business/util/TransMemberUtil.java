package kd.fi.bcm.business.util;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Where a cell of an org really lives for a process: processes that relate an org to its parent
 * store it on the "parent_org" entity, and the currency members EC, PC and DC stand for the org's
 * or the parent's currency.
 */
public class TransMemberUtil {

    private static final String EC = "EC";
    private static final String PC = "PC";
    private static final String DC = "DC";

    private TransMemberUtil() {
    }

    public static boolean isSpecialEntity(String process) {
        return OrgRelaProcessMembPool.isRelaProcess(process);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(String modelNum, Long orgId, String process, String currency, long scenarioId, long yearId) {
        return getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberById(modelNum, orgId), null, process, currency);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(Long modelId, Long orgId, String process, String currency, long scenarioId, long yearId) {
        return transOrgAndCurbyOrgId(MemberReader.findModelNumberById(modelId), orgId, process, currency, scenarioId, yearId);
    }

    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode orgNode, Long modelId, String process, String currency) {
        // orgNode must not be null. A parent that is null or the not-found node counts as no
        // parent.
        IDNumberTreeNode parent = orgNode.getParent();
        boolean hasParent = parent != null && parent != IDNumberTreeNode.NotFoundTreeNode;
        boolean rela = isSpecialEntity(process) && hasParent;
        // E.g. org B under A with process PC gives "A_B"; a root org keeps its own number even for
        // a relation process.
        String orgNum = rela ? parent.getNumber() + "_" + orgNode.getNumber() : orgNode.getNumber();
        String cur = currency;
        if (EC.equals(currency)) {
            cur = orgNode.getCurrency();
        } else if (PC.equals(currency) || DC.equals(currency) && rela) {
            cur = hasParent ? parent.getCurrency() : orgNode.getCurrency();
        } else if (DC.equals(currency)) {
            cur = orgNode.getCurrency();
        }
        return Pair.onePair(orgNum, cur);
    }
}
