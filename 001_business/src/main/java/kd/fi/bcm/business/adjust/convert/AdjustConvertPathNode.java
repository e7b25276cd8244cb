package kd.fi.bcm.business.adjust.convert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The conversion path of one entry row: the organization converting, the currency before and
 * after conversion, and the member id of every dimension.
 */
public class AdjustConvertPathNode {

    private long cvtOrg;
    private long srcCurrency;
    private long tarCurrency;
    /**
     * Insertion order sets the order of dimensions in the message. Setting a dimension again
     * replaces its member in place.
     */
    private final Map<String, Long> dimComb = new LinkedHashMap<>(16);

    public long getCvtOrg() {
        return cvtOrg;
    }

    public void setCvtOrg(long cvtOrg) {
        this.cvtOrg = cvtOrg;
    }

    public long getSrcCurrency() {
        return srcCurrency;
    }

    public void setSrcCurrency(long srcCurrency) {
        this.srcCurrency = srcCurrency;
    }

    public long getTarCurrency() {
        return tarCurrency;
    }

    public void setTarCurrency(long tarCurrency) {
        this.tarCurrency = tarCurrency;
    }

    public void setDimComb(String dimNumber, long memberId) {
        dimComb.put(dimNumber, memberId);
    }

    /** The member of the dimension on the path; NotFoundTreeNode when it has none. */
    public IDNumberTreeNode queryDimMemNode(Long modelId, String dimNumber) {
        // The model number is looked up on each call, which means once per dimension in
        // getShowMsg.
        String modelNum = MemberReader.findModelNumberById(modelId);
        return MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber), dimComb.get(dimNumber));
    }

    /** The path as a message: organization, currencies and every dimension's member number. */
    public String getShowMsg(Long modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        StringBuilder msg = new StringBuilder();
        // E.g. organization E1 converting C1 to C2 with Account member M1 gives
        // "<label>:E1,C1->C2,Account:M1".
        msg.append(ResManager.loadKDString("组织", "AdjustConvertPathNode_0", "fi-bcm-business")).append(':')
                .append(MemberReader.findEntityMemberById(modelNum, cvtOrg).getNumber())
                .append(',').append(MemberReader.findCurrencyMemberById(modelNum, srcCurrency).getNumber())
                .append("->").append(MemberReader.findCurrencyMemberById(modelNum, tarCurrency).getNumber());
        // Only dimensions set on the path are listed.
        dimComb.keySet().forEach(dim -> msg.append(',').append(dim).append(':').append(queryDimMemNode(modelId, dim).getNumber()));
        return msg.toString();
    }
}
