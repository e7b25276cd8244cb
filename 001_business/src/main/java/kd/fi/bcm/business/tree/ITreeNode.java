package kd.fi.bcm.business.tree;

import java.util.List;

/**
 * A node of a tree shown to users.
 */
public interface ITreeNode<T> {

    String getId();

    List<ITreeNode<T>> getChildren();

    /**
     * A null child list counts as a leaf, the same as an empty one.
     */
    default boolean isLeaf() {
        return getChildren() == null || getChildren().isEmpty();
    }
}
