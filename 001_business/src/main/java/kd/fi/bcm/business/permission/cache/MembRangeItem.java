/*
 * Expands a member-plus-range setting into the concrete members it covers. anchors finds the
 * starting members: the member itself, or for a custom item every member whose property value
 * equals the id. collect then applies the range code to each anchor. matchItems streams the
 * deduplicated result to a consumer, and buildFilterByScope turns the same result into an id
 * filter. Each call queries again; nothing is cached.
 */
package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member with a range (10 itself, 20 children, 30 itself and children, 40 descendants, 50 itself
 * and descendants, 90 base members), resolved to the members it covers. A custom item is a defined
 * property value: it covers the members carrying that value (with their ranges applied to each).
 */
public class MembRangeItem {

    private final String entityName;
    private final Long id;
    private final String number;
    private final int range;
    private final boolean isCustom;
    private final Long modelId;

    public MembRangeItem(String entityName, Long id, String number, RangeEnum range, boolean isCustom, Long modelId) {
        // A null RangeEnum falls back to 10, so only the member itself is covered.
        this(entityName, id, number, range == null ? 10 : range.getValue(), isCustom, modelId);
    }

    public MembRangeItem(String entityName, Long id, String number, int range, boolean isCustom, Long modelId) {
        this.entityName = entityName;
        this.id = id;
        this.number = number;
        this.range = range;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    /**
     * For a custom item, the id is the property value, not a member id; it is matched against
     * dpentry.propertyvalue.
     */
    private List<IDNumberTreeNode> anchors() {
        List<IDNumberTreeNode> anchors = new ArrayList<>(4);
        if (isCustom) {
            QFilter qf = new QFilter("model", "=", modelId).and("dpentry.propertyvalue", "=", id);
            for (DynamicObject row : QueryServiceHelper.query(entityName, "id", qf.toArray())) {
                anchors.add(MemberReader.findMemberById(modelId, entityName, row.getLong("id")));
            }
        } else {
            anchors.add(MemberReader.findMemberById(modelId, entityName, id));
        }
        // Ids the member cache cannot find are dropped, so an item that resolves to nothing yields
        // no members.
        anchors.removeIf(n -> n == null || n == IDNumberTreeNode.NotFoundTreeNode);
        return anchors;
    }

    private static void collect(IDNumberTreeNode node, int range, Set<IDNumberTreeNode> result) {
        // Codes 10, 30 and 50 always include the anchor. Codes 90 and 110 include it only when it
        // is a leaf, so range 90 on a leaf returns just that leaf.
        boolean self = range == 10 || range == 30 || range == 50 || (range == 90 || range == 110) && node.isLeaf();
        if (self) {
            result.add(node);
        }
        // Codes 90 and 110 add the leaf descendants. For example, a parent with children X, a
        // leaf, and Y, which has leaf Z, yields X and Z. Code 10 and any unlisted code add nothing
        // here.
        if (range == 20 || range == 30) {
            result.addAll(node.getChildren());
        } else if (range == 40 || range == 50) {
            result.addAll(node.getAllChildren());
        } else if (range == 90 || range == 110) {
            for (IDNumberTreeNode child : node.getAllChildren()) {
                if (child.isLeaf()) {
                    result.add(child);
                }
            }
        }
    }

    /** Calls the consumer with each member in range. */
    public void matchItems(Consumer<SimpleItem> consumer) {
        // A LinkedHashSet removes members reached from several anchors and keeps the order in
        // which they were found.
        Set<IDNumberTreeNode> nodes = new LinkedHashSet<>(16);
        for (IDNumberTreeNode anchor : anchors()) {
            collect(anchor, range, nodes);
        }
        nodes.forEach(n -> consumer.accept(SimpleItem.newOne(n.getId(), n.getNumber())));
    }

    /** A filter on the member entity keeping the members in range. */
    public QFilter buildFilterByScope() {
        List<Long> ids = new ArrayList<>(16);
        matchItems(e -> ids.add(e.getId()));
        // If nothing is in range, the id list is empty and the filter matches no rows.
        return new QFilter("id", "in", ids);
    }

    @Override
    public String toString() {
        // Prints the number and range code, e.g. "A01@50".
        return number + "@" + range;
    }
}
