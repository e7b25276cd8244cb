/*
 * Immutable pair of a member number and id that works as a value key. Equality and hash use both
 * number and id, so the same number with two ids gives two distinct keys. The factory methods copy
 * number and id from a tree node or a SimpleItem.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A member by number and id.
 */
public class SimpleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String number;
    public final Long id;

    public SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    public static SimpleVo newOne(IDNumberTreeNode node) {
        return new SimpleVo(node.getNumber(), node.getId());
    }

    public static SimpleVo newOne(SimpleItem item) {
        return new SimpleVo(item.getNumber(), item.getId());
    }

    @Override
    public boolean equals(Object o) {
        // Either field may be null; two nulls compare equal.
        return o instanceof SimpleVo && Objects.equals(number, ((SimpleVo) o).number) && Objects.equals(id, ((SimpleVo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, id);
    }

    @Override
    public String toString() {
        // Renders, e.g., number "A1" with id 5 as "A1(5)"; a null id prints as "null".
        return number + "(" + id + ")";
    }
}
