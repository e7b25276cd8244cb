// Stand-in for the host platform's kd.bos.list.ListColumn: a list column showing one field of the entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.column.ColumnDesc;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private ListColumnContext context;

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public ListColumnContext getContext() {
        return context;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    /** The description handed to package-data listeners for this column's cells. */
    public ColumnDesc createColumnDesc() {
        return new ColumnDesc(listFieldKey);
    }
}
