/*
 * Fills the list's left tree with the entity members of the chosen model and tracks the selected
 * node. When the model field changes, the tree is rebuilt from the member cache and its first root
 * is selected. Each click on a node selects that member. Selecting puts the member id and its
 * range of non-leaf descendants into the page cache.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The ownership list (bcm_invrelation_search): its tree holds the entity members of the chosen model. The node chosen
 * (the top member once the model is set) and the org range under it, the node and the merge nodes below it, stay in
 * the page cache ("nodeSelected", "delOrgMenberPerm"), where the list's static ratio import
 * (InvRelationSearchImportNewPlugin) reads them.
 */
public class InvRelationSearchListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private static final String ORG_TREE = "orgtree";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, treeNodeClick is never called and clicks would not change the
        // cached selection.
        TreeView tree = getControl(ORG_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change of the model field rebuilds the tree. Other fields leave the tree and the
        // cached selection as they are.
        if ("model".equals(e.getProperty().getName())) {
            buildTree();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Node ids are member ids as text, so a clicked id is parsed back to Long to find the
        // member. Clicks are ignored while no model is chosen.
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model != null) {
            selectNode(MemberReader.findEntityMemberById(model.getString("number"), Long.valueOf(e.getNodeId().toString())));
        }
    }

    private void buildTree() {
        TreeView tree = getControl(ORG_TREE);
        // Old nodes are removed first so members of a previous model do not stay. With the model
        // cleared, the tree is left empty and the cached selection keeps its old values.
        tree.deleteAllNodes();
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model == null) {
            return;
        }
        for (IDNumberTreeNode member : MemberReader.getAllNodeFromCache("bcm_entitymembertree", model.getString("number")).values()) {
            // Only members without a parent become top nodes. Their descendants are attached by
            // treeNode itself.
            if (member.getParent() == IDNumberTreeNode.NotFoundTreeNode) {
                TreeNode root = treeNode(member);
                tree.addNode(root);
                // Only the first root added is focused and selected, so a later root never
                // replaces the selection.
                if (tree.getNodes().size() == 1) {
                    tree.focusNode(root);
                    selectNode(member);
                }
            }
        }
    }

    private static TreeNode treeNode(IDNumberTreeNode member) {
        TreeNode node = new TreeNode();
        node.setId(String.valueOf(member.getId()));
        node.setParentid(member.getParent() == IDNumberTreeNode.NotFoundTreeNode ? "" : String.valueOf(member.getParent().getId()));
        node.setText(member.getNumber() + " " + member.getName());
        // Recursion builds the member's whole subtree, so each root node carries all its
        // descendants.
        member.getChildren().forEach(child -> node.addChild(treeNode(child)));
        return node;
    }

    private void selectNode(IDNumberTreeNode member) {
        // An unknown member leaves the previous selection in the cache unchanged.
        if (member == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        List<String> range = new ArrayList<>();
        addMergeNodes(member, range);
        getPageCache().put("nodeSelected", String.valueOf(member.getId()));
        getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(range));
    }

    /**
     * Collects ids depth-first, starting with the member, and descends only into children that are
     * not leaves. For example, member A with non-leaf child B (whose only child C is a leaf) and
     * leaf child D gives [A, B].
     */
    private static void addMergeNodes(IDNumberTreeNode member, List<String> range) {
        range.add(String.valueOf(member.getId()));
        member.getChildren().stream().filter(child -> !child.isLeaf()).forEach(child -> addMergeNodes(child, range));
    }
}
