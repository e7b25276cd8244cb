package kd.fi.bcm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/** Tree controls built from flat rows ("id", "name", "parentid"). */
public class BCMTreeUtils {
    private BCMTreeUtils() {
    }

    /** Hangs the rows whose parent is parentId under the node, and their children under them. */
    public static void setEntryNode(TreeNode node, List<Map<String, String>> rows, String parentId) {
        for (Map<String, String> row : rows) {
            if (parentId != null && parentId.equals(row.get("parentid")) && !parentId.equals(row.get("id"))) {
                TreeNode child = new TreeNode();
                child.setId(row.get("id"));
                child.setParentid(parentId);
                child.setText(row.get("name"));
                node.addChild(child);
                setEntryNode(child, rows, child.getId());
            }
        }
    }

    /** Opens the node and everything below it. */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            node.getChildren().forEach(BCMTreeUtils::spreadAllNode);
        }
    }
}
