package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node holding a key, its data and its children in order.
 */
public class DimensionTree<K, V> {

    private final K key;
    private final V data;
    /**
     * Callers fill this list through getChildren, and it keeps insertion order.
     */
    private final List<DimensionTree<K, V>> children = new ArrayList<>(8);

    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
    }

    public K getKey() {
        return key;
    }

    public V getData() {
        return data;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }
}
