// Stand-in for the host platform's kd.bos.list.ListColumnContext: what a list column is bound to (an entity type, or none
// for a column made in code); nothing in the module reads it back.
package kd.bos.list;

public class ListColumnContext {
    public ListColumnContext(Object entityType, boolean bound) {
    }
}
