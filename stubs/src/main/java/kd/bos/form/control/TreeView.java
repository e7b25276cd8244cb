// Stand-in for the host platform's kd.bos.form.control.TreeView: a tree control that keeps its nodes, focused node and
// checked nodes, and tells its node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNode = null;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", node.getId());
        m.put("parentid", node.getParentid());
        m.put("text", node.getText());
        treeState.focusNode = m;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicks the node {@code nodeId}: it gets the focus and the selection, and the listeners are told. */
    public void clickNode(String nodeId) {
        treeState.selectedNodeId.clear();
        treeState.selectedNodeId.add(nodeId);
        TreeNode node = null;
        for (TreeNode root : nodes) {
            node = node != null ? node : root.find(nodeId);
        }
        if (node != null) {
            focusNode(node);
        }
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }

    public static class TreeState {
        private Map<String, Object> focusNode;
        private final List<String> selectedNodeId = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }
}
