// Stand-in for the host platform's kd.bos.list.ListColumnContext: what a list column is bound to (an entity type, or none
// for a column made in code).
package kd.bos.list;

public class ListColumnContext {
    private final Object entityType;
    private final boolean bound;

    public ListColumnContext(Object entityType, boolean bound) {
        this.entityType = entityType;
        this.bound = bound;
    }

    public Object getEntityType() {
        return entityType;
    }

    public boolean isBound() {
        return bound;
    }
}
