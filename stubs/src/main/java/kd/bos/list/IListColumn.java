// Stand-in for the host platform's kd.bos.list.IListColumn: a column of a list (its field key and context).
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    ListColumnContext getContext();
}
