package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * One organization of a merge run, read from the entity tree of the model: its currencies (EC its
 * own, PC its parent's), its relation member under the parent ("parent_org") and its children.
 */
public class OrgNode implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String SKIP_AGG = "~";

    private final IDNumberTreeNode node;
    private final MergeDataSourceEnum mergeType;

    public OrgNode(IDNumberTreeNode node, MergeDataSourceEnum mergeType) {
        this.node = node;
        // A null merge type defaults to SIRpt.
        this.mergeType = mergeType == null ? MergeDataSourceEnum.SIRpt : mergeType;
    }

    public long getId() {
        return node.getId();
    }

    public String getNumber() {
        return node.getNumber();
    }

    public boolean isLeaf() {
        return node.isLeaf();
    }

    /** Depth in the entity tree: the dimension root is 1, a top organization 2. */
    public int getLevel() {
        String longNumber = node.getLongNumber();
        // The number of "!"-separated parts of the long number, e.g. "Root!A01!B02" gives 3. A
        // node without a long number counts as 1.
        return longNumber == null ? 1 : longNumber.split("!").length;
    }

    public String getEC() {
        return node.getCurrency();
    }

    public String getPC() {
        return node.getParent().getCurrency();
    }

    /** The currency the organization's data is consolidated in: the parent's, or its own at the top. */
    public String getCslCurrency() {
        // Falls back to the EC when the parent has no currency.
        return getPC() == null ? getEC() : getPC();
    }

    public MergeDataSourceEnum getMergeType() {
        return mergeType;
    }

    /** An organization that does not aggregate into its parent. */
    public boolean isSkipMerge() {
        // The aggregation operator "~" marks an organization that is left out of its parent's
        // aggregation.
        return SKIP_AGG.equals(node.getAggOprt());
    }

    public String getRelaWithParent() {
        return node.getParent_SonNumber();
    }

    public String[] getChildrenRelaWithParent() {
        // Includes children that skip aggregation, unlike the two methods below.
        return node.getChildren().stream().map(IDNumberTreeNode::getParent_SonNumber).toArray(String[]::new);
    }

    public String[] getNoSkipAggOprtChildrenNums() {
        return aggChildren().stream().map(IDNumberTreeNode::getNumber).toArray(String[]::new);
    }

    public String[] getNoSkipAggOprtChildrenRelaWithParent() {
        return aggChildren().stream().map(IDNumberTreeNode::getParent_SonNumber).toArray(String[]::new);
    }

    public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
        return node.getMergeChildrenRelaWithParentPair();
    }

    private List<IDNumberTreeNode> aggChildren() {
        // Keeps only children whose aggregation operator is not "~".
        return node.getChildren().stream().filter(c -> !SKIP_AGG.equals(c.getAggOprt())).collect(Collectors.toList());
    }
}
