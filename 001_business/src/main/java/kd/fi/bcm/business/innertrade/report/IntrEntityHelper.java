package kd.fi.bcm.business.innertrade.report;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

public class IntrEntityHelper {

    private IntrEntityHelper() {
    }

    /**
     * The orgs effective under the merge org (number, long number) in the period, by change type.
     */
    public static Map<String, List<Long>> getSortEntity(Long modelId, Long sceneId, Long yearId, Long periodId, Pair<String, String> mergeOrg) {
        // The org map is queried by id, so the merge org's number (p1) is first resolved to an
        // entity member in the model's cube.
        Long mergeOrgId = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), mergeOrg.p1).getId();
        return InvestServiceHelper.queryEffectiveOrgMapCache(modelId, sceneId, yearId, periodId, mergeOrgId);
    }

    /** Whether the seller's and buyer's nearest common parent is the merge org. */
    public static boolean checkCommonParentEntity(String mergeLongNumber, String sellerLongNumber, String buyerLongNumber) {
        // Returns false when the merge long number is null. equals is called on the merge side, so
        // a null common parent also gives false.
        return mergeLongNumber != null && mergeLongNumber.equals(CheckingDataHandler.getTheSameParentLongNum(sellerLongNumber, buyerLongNumber));
    }
}
